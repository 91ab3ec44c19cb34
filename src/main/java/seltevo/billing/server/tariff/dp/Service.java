package seltevo.billing.server.tariff.dp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * Класс хранит информацию об услуге за весь расчетный период. Кроме этого, содержит
 * метод для подсчета суммы которую необходимо списать с счета контракта,
 * за указанный период
 */

public class Service{

	public long up_limit = 0;
	public long down_limit = 0;
	private Vector periods = new Vector();
	private Connection con = null;

	public Service(Connection con, TempService temp_serv) throws
			SQLException {
		this.con = con;
		up_limit = temp_serv.up_limit;
		down_limit = temp_serv.down_limit;
		// This holds the same Vector as the TempService, so periods merged into that TempService
		// are seen here.
		periods = temp_serv.periods;
	}

	/**
	 * Подсчитывает сумму по каждому интервалу указанному в метками(тарифами) разделения
	 * @param from_date определяет начало периода за которой нужно составлять квитанцию
	 * @param to_date                          конец
	 * @param cid                          id контракта за которую составляется квитанция
	 * @param select_stat подготовленное выражение для выборки данных из таблицы cdr
	 * @return хэш-таблица вида <период для которого составлена квитанция, сумма на этот период>
	 */
	public Hashtable countServForPeriods(Calendar from_date, Calendar to_date, int cid,
										 PreparedStatement select_stat) throws
			SQLException {
		long sum = 0;
		Hashtable sum_for_per = new Hashtable();
		Calendar date1, date2;
		Period per, pr;
		for (int i = 0; i < periods.size(); i++) {
			per = (Period)periods.elementAt(i);
			// Skips periods that lie wholly outside [from_date, to_date]. A null bound counts as
			// open on that side.
			if ( (per.date2 == null || !per.date2.before(from_date)) &&
					(per.date1 == null || !to_date.before(per.date1))) {
				// Clips the period to the requested range. For example, a period from day 5 to
				// open, billed for days 1–20, becomes 5–20.
				date1 = per.date1 != null && !per.date1.before(from_date) ?
						per.date1 : from_date;
				date2 = per.date2 != null && !to_date.before(per.date2) ? per.date2 : to_date;
				pr = new Period(date1, date2, per.cost);
				select_stat.setDate(1, new java.sql.Date(date1.getTime().getTime()));
				select_stat.setDate(2, new java.sql.Date(date2.getTime().getTime()));
				select_stat.setInt(3, cid);
				// Parameters are bound in the order start, end, contract, which matches the
				// statement built in TempService.loadService.
				ResultSet rs = select_stat.executeQuery();
				sum = 0;
				if (rs.next()) {
					sum = rs.getLong(1);
				}
				// Period has no equals or hashCode, so every clipped period gets its own entry
				// even when the dates repeat.
				sum_for_per.put(pr, new Long(sum));
			}
		}
		return sum_for_per;
	}
}
