/*
 * Price leaf for a service. Its data holds cost, col and type. It turns col and type into a
 * divisor with getServiceAmount and sets "divisor" and "cost" in the response, then accepts the
 * request. For example, cost&2%col&1%type&2 gives divisor 1048576, meaning a cost of 2 per
 * megabyte.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.HashMap;

/**
 * 
 * Узел для обозначения услуги и ее стоимости. 
 */
public class ServiceCostTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        HashMap data = getDataInHash();

        String cost = (String)data.get("cost");
        String col = (String)data.get("col");
        String type = (String)data.get("type");

        if ( cost != null && col != null && type != null ) {

            int colInt = CommonUtils.parseIntString(col, 0);
            int typeInt = CommonUtils.parseIntString(type, 0);
            float costF = CommonUtils.parseFloatString(cost, -1);

            // A negative cost is rejected here. A col of 0 passes this test but yields a divisor
            // of 0, which the next check rejects.
            if ( colInt >=0 && costF >= 0 ) { // обязательно >=0
                long divisor = getServiceAmount(typeInt, colInt);
            
                if (divisor > 0) {
                    request.setResponseParam("divisor", new Long(divisor));
                    // The cost is parsed again from the original string, not taken from costF.
                    request.setResponseParam("cost", new Float(cost));
                    request.setAccepted();
                }
            }
        }
    }
}
