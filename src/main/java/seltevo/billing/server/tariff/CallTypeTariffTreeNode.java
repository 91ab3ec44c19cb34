/*
 * Gate node that passes a request to its children only when the request's call_type equals the
 * call type stored in the node's data, and only while no node has accepted the request yet.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

/**
 * 
 * Промежуточный узел дерева, подключающий ноды по типа вызова. 
 */
public class CallTypeTariffTreeNode extends DefaultTariffTreeNode {

    @Override
    public void processRequest(TariffRequest request) {
        
        if ( !request.wasAccepted() ) {
            
            Integer callType = (Integer)request.getRequestParam("call_type");
            
            // Non-numeric data parses to -1. Together with the nodeCallType > 0 test below, this
            // means a node with bad or zero data never opens its subtree.
            int nodeCallType = CommonUtils.parseIntString( _data, -1 );
            
            if ( callType != null && nodeCallType > 0 && callType.intValue() == nodeCallType ) {
                processForChilds( request );
            }
        }
    }   

}
