/*
 * Gate node for a date period. Its data holds date1 and date2 in dd.MM.yyyy form. While the
 * request is not accepted, the node runs its children for "reset", or when the request's time lies
 * within the period.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.util.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;

public class PeriodTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        if (!request.wasAccepted()) {

            Calendar date = (Calendar) request.getRequestParam("time");

            HashMap map = getDataInHash();

            // A missing or unparsed bound is handled as null below, which leaves that side of the
            // period open.
            Calendar date1 = TimeUtils.parseCalendar((String) map.get("date1"), "dd.MM.yyyy");

            Calendar date2 = TimeUtils.parseCalendar((String) map.get("date2"), "dd.MM.yyyy");
            
            String action = (String)request.getRequestParam( "action" );
            
            // Reset skips the date test so the children see it whatever the time is.
            if ( action != null && action.equals( "reset" ) ) {
                processForChilds( request );
            }
            else if (date != null && 
                     ( date1 == null || !date1.after( date ) ) &&
                     ( date2 == null || TimeUtils.onOrBeforeDay( date, date2 ) ) ) {
    
                // Both bounds are inclusive: a date from date1 on to any hour of date2 passes.
                processForChilds(request);
            }
        }
    }
    
}
