package seltevo.billing.server.tariff.dp;

import java.util.Calendar;

/**
 * <p/>
 * Класс определяет ключ хэш-таблицы используемой в ТП для хранения информации о
 * сумме накопленой услугой за указанный период по каждому контракту
 */

public class ContrAccountKey{
    /**
     * Keys are per calendar month: the day is dropped, so every date in a month maps to the same
     * key.
     */
    public int year = 0;
    public int month = 0;
    public int cid = 0;
    public int sid = 0;

    public ContrAccountKey(Calendar date, int cid, int sid) {
		year = date.get(Calendar.YEAR);
		// Calendar months start at 0, so this stores them starting at 1.
		month = date.get(Calendar.MONTH) + 1;
		this.cid = cid;
		this.sid = sid;
    }

    /**
     * This overloads equals rather than overriding equals(Object), and hashCode is not defined.
     * Hashtable lookups therefore match only the same instance.
     */
    public boolean equals(ContrAccountKey obj) {
		return obj.year == year && obj.month == month && obj.cid == cid && obj.sid == sid;
    }
}
