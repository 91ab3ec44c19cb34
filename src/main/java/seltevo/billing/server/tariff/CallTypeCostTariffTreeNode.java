package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

/**
 * 
 * Вычисление стоимости минуты вредапции.
 * В зависимости от типа мы указываем входяющий или исходящий.
 */
public abstract class CallTypeCostTariffTreeNode extends DefaultTariffTreeNode {

    /**
     * Sets min_cost only when the call type matches the subclass. It never checks wasAccepted and
     * never visits children.
     */
    @Override
    public void processRequest(TariffRequest request) {
        
        Integer callType = (Integer)request.getRequestParam( "call_type" );
        
        // Unparsable data gives -1, which the check below treats as no price; zero is a valid
        // price.
        float cost = CommonUtils.parseFloatString(_data, -1);

        if ( callType != null && callType.intValue() == getCallType() && cost >= 0 ) { // обязательно >=0
            request.setAccepted();
            request.setResponseParam( "min_cost", new Float( cost ) );
        }
    }
    
    /**
     * Метод, опеределяющий тип вызова для проверки истинности в запросе
     * 
     * @return тип вызова
     */
    protected abstract int getCallType();
}
