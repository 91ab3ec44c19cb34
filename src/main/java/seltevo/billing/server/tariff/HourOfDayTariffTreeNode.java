/*
 * Gate node that runs its children only when the hour of the request's time is set in the bit mask
 * held in its data. A mask of 0 passes every hour, and a request without a time never passes.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.Calendar;

/**
 * 
 * Узел дерева для определения время суток.
 */
public class HourOfDayTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        Calendar time = (Calendar)request.getRequestParam("time");

        long hourMask = CommonUtils.parseLongString( _data, 0 );
        
        if ( time != null ) {
                
            // For example, 9:30 gives bit 1L << 9 = 512, so the mask needs bit 512 set.
            long curTime = 1L << time.get(Calendar.HOUR_OF_DAY);

            if ( hourMask == 0 || ( hourMask & curTime ) > 0 ) {
                processForChilds(request);
            }
        }
    }
}
