/*
 * Gate node for one service. While the request is not yet accepted, it runs its children when the
 * request's sid equals the positive service id in its data.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

/**
 * 
 * Узел обработка конкретных услуг.
 */
public class ModuleServiceTariffTreeNode extends DefaultTariffTreeNode {

    public void processRequest(TariffRequest request) {

        if ( !request.wasAccepted() ) {
            Integer sid = (Integer)request.getRequestParam("sid");
            
            int nodeSid = CommonUtils.parseIntString( _data, -1 );
            
            String action = (String)request.getRequestParam( "action" );
            
            // A "reset" passes down regardless of sid, but only if the request is not accepted.
            // The base node, by contrast, lets reset through even after acceptance.
            if ( action != null && action.equals( "reset" ) ) {
                processForChilds( request );
            }
            else if ( sid != null && nodeSid > 0 && sid.intValue() == nodeSid ) {
                processForChilds( request );
            }
        }
    }   
}
