package seltevo.billing.server.tariff;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Тип узла фильтр времени. Передает запрос дочерним узлам, если время запроса
 * попадает хотя бы в одно из ограничений, заданных в данных узла.
 */
public class TimeFilterTariffTreeNode extends DefaultTariffTreeNode
{
    private Vector _timeLimits = new Vector();

    /**
     * Инициализирует узел
     */
    public void init(String data, int deep, int nodeID)
    {
        super.init(data, deep, nodeID);

        // извлекает значения из данных
        HashMap values = getDataInHash();
        // The map keys are ignored. Each value is parsed as one TimeLimits string.
        Iterator iter = values.values().iterator();

        while (iter.hasNext()) {
            String limitStr = (String) iter.next();
            _timeLimits.add(new TimeLimits(limitStr));
        }
    }

    /**
     * Проверяет попадает ли указанное время в дозволенный диапазон
     *
     * @param time время для проверки
     * @return true если попадает в диаппазон
     */
    private boolean checkTime(Calendar time){
        boolean result=false;
        int size =_timeLimits.size();
        // если нет ограничений по времени - то попадает
        if(size==0){
            return true;
        }

        // Limits are combined with OR: one matching limit is enough.
        for(int i=0;i<size;i++)
        {
            TimeLimits tl = (TimeLimits)_timeLimits.get(i);
            result = tl.checkDate(time);
            if(result){
                return result;
            }
        }

        return result;
    }

    /**
     * Выполняет обработку запроса.
     */
    public void processRequest(TariffRequest request)
    {
        String action = (String) request.getRequestParam("action");
        // A reset request is passed to the children without any time check.
        if (action != null && action.equals("reset")) {
            processForChilds(request);
        } else {

            // An already accepted request is not passed on. A request without a time parameter is
            // also filtered out.
            if(!request.wasAccepted()){
                // фильтруем по времени
                Calendar time = (Calendar)request.getRequestParam("time");
                if(time!=null && checkTime(time)){
                    processForChilds(request);
                }
            }
        }
    }


}
