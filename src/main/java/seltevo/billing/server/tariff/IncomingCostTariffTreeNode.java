/*
 * Cost leaf that matches requests whose call_type is 2.
 */
package seltevo.billing.server.tariff;

/**
 * 
 * Определение стоимости входящей минуты.
 */
public class IncomingCostTariffTreeNode extends CallTypeCostTariffTreeNode {

    protected int getCallType() {
        
        return 2;
    }
}
