/*
 * Marks a destination. It runs its children when its data is a positive number, and records that
 * number as "dest" in the response only if the children raised the request's relevance.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

/**
 * 
 * Для определения Направления
 */
public class DestTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        int dest = CommonUtils.parseIntString(_data, -1);
        
        if ( dest > 0 ) {

            int relBefore = request.getRelevance();

            processForChilds(request);

            int relAfter = request.getRelevance();

            // Raised relevance means a descendant found a better match than any earlier node, so
            // this destination wins over earlier ones.
            if (relAfter > relBefore) {
                request.setResponseParam("dest", new Integer(dest));
            }
        }
    }
}
