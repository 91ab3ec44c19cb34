/*
 * Quota node that charges part of a request's amount against a per-contract limit. Each
 * "calculate" asks the children for a price, takes as much of the remaining amount as the
 * contract's unused quota allows and adds its cost to costAmount. It then writes the leftover
 * amount back for nodes processed later. "reset" clears one contract's usage and "init" is
 * ignored; any other action, or a missing action, is recorded as an error.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.HashMap;

/**
 * 
 * Узел, определет введеные лимиты на трафик, которые потом раскидываются по всем другим нодам.
 */
public class ServiceRangeTariffTreeNode extends DefaultTariffTreeNode {

    // Количество для этого узла
    long nodeAmount = 0;

    // Количество затраченное один каждому договору
    private HashMap contractAmounts = new HashMap(100, 20);

    /**
     * A missing type or col leaves nodeAmount at 0, which means no limit. A col of 0 has the same
     * effect.
     */
    public void init(String dataStr, int deep, int nodeID) {

        super.init(dataStr, deep, nodeID);

        HashMap data = getDataInHash();
        int type = CommonUtils.parseIntString((String)data.get("type"),
                        -1);
        int col = CommonUtils.parseIntString((String)data.get("col"),
                        -1);
        if (type >= 0 && col >= 0) {
            nodeAmount = getServiceAmount(type, col);
        }
    }

    public void processRequest(TariffRequest request) {

        String action = (String)request.getRequestParam("action");
        Long amount = (Long)request.getRequestParam("amount");
        Integer cid = (Integer)request.getRequestParam("cid");

        if (action != null) {

            if (action.equals("calculate") && cid != null && amount != null) {

                if (enableNodeForContract(cid)) {

                    // Acceptance, cost and divisor are cleared first so that values from earlier
                    // nodes are not taken as this subtree's price.
                    request.setNoAccepted();
                    request.setResponseParam("cost", null);
                    request.setResponseParam("divisor", null);

                    processForChilds(request);

                    Float cost = (Float)request.getResponseParam("cost");
                    Long divisor = (Long)request.getResponseParam("divisor");

                    if (request.wasAccepted() && cost != null
                                    && divisor != null
                                    && divisor.longValue() != 0) {

                        // Field "Amount" that take contract
                        Long contractAmount = (Long)contractAmounts.get(cid);

                        if ( contractAmount == null ) {
                            contractAmount = new Long( 0 );
                        }

                        // Worked example: nodeAmount 1000, 700 already used and amount 500 gives
                        // amountRest 300. Since 300 <= 500, the node takes 300, the contract
                        // reaches 1000 and the amount becomes 200.
                        long amountRest = nodeAmount - contractAmount;

                        // With nodeAmount 0 (no limit), the node always takes the whole amount.
                        long takedAmount = amountRest <= amount.longValue()
                                        && nodeAmount != 0 ? amountRest
                                        : amount.longValue();

                        contractAmount = new Long(contractAmount.longValue() + takedAmount);
                        amount = new Long(amount.longValue() - takedAmount);

                        contractAmounts.put(cid, contractAmount);
                        
                        // The reduced amount is written back to the request, so a node processed
                        // after this one charges only the rest.
                        request.setRequestParam("amount", amount);

                        Float costAmount = (Float)request.getResponseParam("costAmount");

                        if (costAmount == null) {
                            costAmount = new Float(0);
                        }

                        // Cost is units taken times cost per divisor. For example, 300 units at
                        // cost 1.5 with divisor 60 adds 7.5 to costAmount.
                        costAmount = new Float(costAmount.floatValue()
                                        + takedAmount * cost.floatValue()
                                        / divisor.longValue());
                        request.setResponseParam("costAmount", costAmount);

                        request.setAccepted();
                    }
                }
            }
            else if (action.equals("reset") && cid != null ) {
                // Removing the entry restarts this contract's usage at 0 on the next calculate.
                contractAmounts.remove( cid );
            }
            else if ( !action.equals( "init" ) ) {
                request.addError("Params error! ServiceRangeTariffTreeNode");
            }
        }
        else {
            request.addError("Params error! ServiceRangeTariffTreeNode ( action = NULL )");
        }
    }

    /**
     * A node without a limit is always enabled. Otherwise the node is disabled for a contract once
     * its recorded usage reaches nodeAmount.
     */
    private boolean enableNodeForContract(Integer cid) {

        boolean result = true;

        if (nodeAmount != 0) {

            Long contractAmount = (Long)contractAmounts.get(cid);

            if ( contractAmount != null && contractAmount >= nodeAmount ) {
                result = false;
            }
        }

        return result;
    }

}
