package seltevo.billing.server.tariff.dp;

import seltevo.billing.server.util.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * Класс хранит информацию об одной группе связных между собой услуг
 */

public class ServiceGroup{
	private boolean debug = false;
	private Connection con = null;
	public long up_limit = 0;
	public int for_time = 0;

	// содержит ссылку на вышестоящую группу услуг
	private ServiceGroup upper_group = null;

	// содержит все услуги(Service) соответствующие данной группе услуг(ServiceGroup)
	private Vector services = new Vector(5, 5);
	public int sid = 0;
	public boolean dont_close = true;
	PreparedStatement selectSumPs = null;
	public String where_exp = "";

	public ServiceGroup(Connection con, TempService root_serv, Hashtable temp_services) throws
			SQLException {
		this.con = con;
		makeGroup(root_serv);
	}

	/**
	 * Метод вызывается конструктором(ServiceGroup) данного класса.
	 * Его задачей является отпределение всех услуг которые относятся к
	 * данной группе. Для данной группы устанавливается строка запроса,
	 * с помощью которой осуществляется выборка данных для подсчета
	 * суммы соответствующим этой услуге за указанный период.
	 * @param root_serv корень группы
	 * @exception java.sql.SQLException
	 */
	private void makeGroup(TempService root_serv) throws SQLException {
		// A group takes its condition query and time mode from its root. All members share them,
		// because members are linked only when where_exp and for_time match.
		for_time = root_serv.for_time;
		sid = root_serv.sid;
		where_exp = root_serv.where_exp;
		selectSumPs = con.prepareStatement(root_serv.where_exp);
		addUpForService(root_serv);
		findUpLimit();
		if (debug) {
			System.out.println("ServiceGroup => makeGroup() root:" +
							   root_serv.id);
		}

	}

	/**
	 * Метод добавляет к данной группе все услуги которые находятся выше uplevel
	 * определяя встречи с другими родительскиеми группами
	 * @param serv_t uplevel услуга(TempService)
	 * @exception java.sql.SQLException
	 */
	private void addUpForService(TempService serv_t) throws SQLException {

		// Walks the up_serv chain from the root, adding each higher tier until a service has no
		// parent.
		Service srv = new Service(con, serv_t);
		services.addElement(srv);
		TempService up_srv = serv_t.up_serv;
		if (up_srv == null)
			return;
		addUpForService(up_srv);

	}

	/**
	 * Определяет курайнее значение uplevel для данной группы услуг
	 */
	private void findUpLimit() {
		// An up_limit of 0 means unbounded. If any member has 0, the whole group is unbounded.
		up_limit = -1;
		Service srv = null;
		for (int i = 0; i < services.size(); i++) {
			srv = (Service)services.elementAt(i);
			if (srv.up_limit == 0) {
				up_limit = 0;
				break;
			}
			if (srv.up_limit > up_limit) {
				up_limit = srv.up_limit;
			}

		}
	}

	/**
	 * Определяет вышестоящую для данной группы услуг
	 * @param service_groups вектор, который содержит все группы услуг
	 */
	public void findUpperSG(Vector service_groups) {
		// An unbounded group never has a higher group to move to.
		if (up_limit == 0)
			return;
		ServiceGroup sg = null;
		long up_limit_min = 0;
		for (int i = 0; i < service_groups.size(); i++) {
			sg = (ServiceGroup)service_groups.elementAt(i);
			// Only groups with the same conditions and time mode can take over this one's billing.
			if (sg.where_exp.equals(where_exp) && sg.for_time == for_time) {
				if ( (sg.up_limit > up_limit || sg.up_limit == 0) &&
						( (sg.up_limit != 0 && sg.up_limit < up_limit_min) ||
						 up_limit_min == 0)) {
					up_limit_min = sg.up_limit;
					upper_group = sg;
				}
			}
		}
		if (upper_group != null) {
			// The chosen higher group is no longer billed directly by TariffPlan. It is reached
			// only through escalation from the lower group.
			upper_group.dont_close = false;
		}
		if (debug) {
			System.out.println("ServiceGroup => findUpperSG() up_limit:" +
							   up_limit + " upper:" + upper_group.up_limit);
		}
	}

	/**
	 * Метод производит подсчет суммы за указанный период: целиком (for_time == 0)
	 * или по дням (for_time == 1)
	 * @param from_date определяет начало периода за которой нужно составлять квитанцию
	 * @param to_date                          конец
	 * @param cid                          id контракта за которую составляется квитанция
	 * @return сумму которую нужно списать
	 * @exception java.sql.SQLException
	 */
	public float countServiceForUser_forTime(Calendar from_date, Calendar to_date, int cid) throws SQLException {

		// Values of for_time other than 0 and 1 bill nothing.
		if (for_time == 0) {
			return countPeriodAsMonth(from_date, to_date, cid);
		} else if (for_time == 1) {
			return countPeriodForDays(from_date, to_date, cid);
		}

		return 0;
	}

	/**
	 * Производит подсчет суммы за указанное время(from_date,to_date) и по указанному
	 * контракту(cid)
	 * @param from_date определяет начало периода за которой нужно составлять квитанцию
	 * @param to_date                          конец
	 * @param cid                          id контракта
	 * @return сумму
	 * @exception java.sql.SQLException
	 */
	private float countPeriodAsMonth(Calendar from_date, Calendar to_date, int cid) throws SQLException {

		selectSumPs.setString(1,TimeUtils.convertCalendarToDateString(from_date));
		selectSumPs.setString(2,TimeUtils.convertCalendarToDateString(to_date));
		selectSumPs.setInt(3, cid);
		ResultSet rs = selectSumPs.executeQuery();
		float full_sum = 0;
		if (rs.next()) {
			full_sum = rs.getFloat(1);
		}

		Service serv = null;
		// If the total for the whole period passes the group limit, the entire period is billed by
		// the higher group instead of this one. This is not split between the two groups.
		if (full_sum > up_limit && up_limit != 0) {
			if (upper_group != null) {
				return upper_group.countServiceForUser_forTime(from_date,
						to_date, cid);
			}
		}
		float sum = 0;
		// Adds up each tier in the group. Each tier charges only the part of usage that falls
		// between its own down_limit and up_limit.
		for (int i = 0; i < services.size(); i++) {
			serv = (Service)services.elementAt(i);

			Hashtable part_sums = serv.countServForPeriods(from_date, to_date,
					cid, selectSumPs);
			float serv_sum = getSum(part_sums, serv);
			sum += serv_sum;
		}
		return sum;
	}

	/**
	 * Производит подсчет суммы по дням
	 * @param from_date определяет начало периода за которой нужно составлять квитанцию
	 * @param to_date                          конец
	 * @exception java.sql.SQLException
	 * @return сумму
	 */
	private float countPeriodForDays(Calendar from_date, Calendar to_date, int cid) throws SQLException {
		float sum = 0;
		// Year and month come from from_date only, and only the day of to_date is used. Both dates
		// are expected to be in the same month. If to_date's day is earlier, nothing is billed.
		int year = from_date.get(Calendar.YEAR);
		int month = from_date.get(Calendar.MONTH);
		int day1 = from_date.get(Calendar.DAY_OF_MONTH);
		int day2 = to_date.get(Calendar.DAY_OF_MONTH);
		Calendar day;
		for (int d = day1; d <= day2; d++) {
			day = new GregorianCalendar(year, month, d);
			// Each day is checked against the limit on its own, so escalation is decided per day.
			sum += countPeriodAsMonth(day, day, cid);
		}
		return sum;
	}

	/**
	 * Вычисляет сумму используя указанные limit-меры и тарифы соответствующие
	 * указанному интервалу времени
	 * @param sums хэш-таблица которая содержит суммы за все части указанного
	 * интервала вида <интервал, сумма за эту часть>
	 * @param serv услуга для которой производится подсчет
	 * @return суммму
	 */
	private float getSum(Hashtable sums, Service serv) {
        float result = 0;
		long potr_sum = 0;
		long up_limit = serv.up_limit;
		long down_limit = serv.down_limit;
		long part_sum = 0;
		Period per = null;
		// Periods are taken in date order, so each limit crossing is priced at the period where it
		// happens. A clipped period always has its date1.
		Vector pers = new Vector(sums.keySet());
		Collections.sort(pers, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Period)o1).date1.getTime().compareTo(((Period)o2).date1.getTime());
			}
		});
		Enumeration en = pers.elements();
		while (en.hasMoreElements()) {
			per = (Period)en.nextElement();
			part_sum = ( (Long)sums.get(per)).longValue();
			// With no upper limit, only usage above down_limit is charged. For example, with
			// down_limit 100 and parts of 60 and 70 at cost 2, the first part is free and the
			// second is charged 30×2 = 60.
			if (up_limit == 0) {
				if (potr_sum <= down_limit && potr_sum + part_sum <= down_limit) {
					potr_sum += part_sum;
				}
				else if (potr_sum <= down_limit &&
						 potr_sum + part_sum > down_limit) {
					potr_sum += part_sum;
					result += per.cost * (potr_sum - down_limit);
				}
				else if (potr_sum >= down_limit) {
					result += per.cost * part_sum;
				}
			}
			else {
				// With an upper limit, at most (up_limit − down_limit) units are charged, at the
				// cost of the period where each crossing happens.
				if (potr_sum <= down_limit) {
					if (potr_sum + part_sum <= down_limit) {
						potr_sum += part_sum;
					}
					else if (potr_sum + part_sum > down_limit &&
							 potr_sum + part_sum <= up_limit) {
						potr_sum += part_sum;
						result += (potr_sum - down_limit) * per.cost;
					}
					else if (potr_sum + part_sum > up_limit) {
						result += (up_limit - down_limit) * per.cost;
						potr_sum += part_sum;
					}
				}
				else if (potr_sum > down_limit && potr_sum <= up_limit) {
					if (potr_sum + part_sum <= up_limit) {
						potr_sum += part_sum;
						result += part_sum * per.cost;
					}
					else if (potr_sum + part_sum > up_limit) {
						result += (up_limit - potr_sum) * per.cost;
						potr_sum = up_limit;
					}
				}
				else if (potr_sum > up_limit) {
					// Once usage is above up_limit, the remaining periods add nothing.
					break;
				}
			}
		}
		return result;
	}
}
