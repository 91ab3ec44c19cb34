package seltevo.billing.server.tariff;

/**
 * 
 * Определение стоимости исходящей минуты.
 */
public class OutgoingCostTariffTreeNode extends CallTypeCostTariffTreeNode {

    protected int getCallType() {
        
        return 1;
    }
}
