/*
 * Price leaf keyed by hour of day. Its data holds mask (one bit per hour) and cost. When the
 * request's time falls in the mask, it sets min_cost and accepts the request, without checking
 * whether the request was already accepted.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 
 * Стоимость вызова звонка в зависимости от времени суток.
 */
public class HourOfDayCostTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        Calendar time = (Calendar)request.getRequestParam("time");
        
        HashMap data = this.getDataInHash();
        
        // A missing or unparsable mask becomes 0, which matches every hour.
        long hourMask = CommonUtils.parseLongString((String)data.get("mask"), 0);
        
        float cost = CommonUtils.parseFloatString((String)data.get("cost"), 0);

        if ( time != null ) {

            // The hour is turned into a single bit. For example, 14:00 gives 1L << 14 = 16384,
            // which matches a mask containing the bit 16384.
            long curTime = 1L << time.get(Calendar.HOUR_OF_DAY);

            if ( hourMask == 0 || ( hourMask & curTime ) > 0 ) {
                request.setResponseParam("min_cost", new Float(cost));
                request.setAccepted();
            }
        }
    }
}
