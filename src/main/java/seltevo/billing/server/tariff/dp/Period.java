/*
 * Holds the unit price of one pricing interval and its optional start and end dates, where a null
 * date leaves that side open.
 */
package seltevo.billing.server.tariff.dp;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p/>
 * Класс хранит информацию о предоставлении услуги в указаное время
 */

public class Period{
	public float cost = 0;
	public Calendar date1 = null;
	public Calendar date2 = null;

	/**
	 * The copy shares the two Calendar objects with per, so changing one's dates changes the
	 * other's.
	 */
	public Period(Period per) {
		cost = per.cost;
		date1 = per.date1;
		date2 = per.date2;
	}

    public Period(Date date1, Date date2, float fcost, long unit) {
		// Float division: fcost 10 with unit 100 gives 0.1.
		cost = fcost / unit;
		// A null date or a time at or before the epoch leaves this side null, meaning open.
		if (date1 != null && date1.getTime() > 0) {
			this.date1 = new GregorianCalendar();
			this.date1.setTime(date1);
		}
		if (date2 != null && date2.getTime() > 0) {
			this.date2 = new GregorianCalendar();
			this.date2.setTime(date2);
		}
    }

    public Period(Calendar d1, Calendar d2, float fcost) {
		cost = fcost;
		date1 = d1;
		date2 = d2;
    }
}
