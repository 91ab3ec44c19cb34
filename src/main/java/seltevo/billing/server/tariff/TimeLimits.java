/*
 * Parses an underscore-separated key/value filter string into four integer masks and tests a
 * calendar against them with TimeUtils.checkMasks.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.util.TimeUtils;

import java.util.Calendar;
import java.util.StringTokenizer;

public class TimeLimits
{
    /**
     * Each mask stays 0 when its key is absent from the data string.
     */
    private int _hour=0;
    private int _month=0;
    private int _dayOfMonth=0;
    private int _dayOfWeek=0;

    /**
     * Строка предоставляется в виде пар ключ_значение, разделенных "_":
     * hour_0_month_0_dayOfMonth_0_dayOfWeek_0
     */
    public TimeLimits(String data)
    {
        // Tokens are consumed in key/value pairs, so "hour_5_month_3" sets _hour=5 and _month=3;
        // unknown keys are skipped and a trailing key without a value is dropped.
        StringTokenizer st = new StringTokenizer(data,"_");

        while(st.hasMoreTokens()){
            String key = st.nextToken();
            if(st.hasMoreTokens()){
                String value = st.nextToken();
                if(key.equals("hour")){
                    _hour=CommonUtils.parseIntString(value, 0);
                }else if(key.equals("month")){
                    _month=CommonUtils.parseIntString(value, 0);
                }else if(key.equals("dayOfMonth")){
                    _dayOfMonth=CommonUtils.parseIntString(value, 0);
                }else if(key.equals("dayOfWeek")){
                    _dayOfWeek=CommonUtils.parseIntString(value, 0);
                }
            }
        }
    }

    /**
     * Проверяет попадает ли указанное время в дозволенный диапазон
     *
     * @param date дата для проверки
     * @return true если попадает в диаппазон
     */
    public boolean checkDate(Calendar date)
    {
        // The mask arguments go in the order hour, dayOfWeek, month, dayOfMonth, which differs
        // from the field declaration order.
        return TimeUtils.checkMasks(date, _hour, _dayOfWeek, _month, _dayOfMonth);
    }

}
