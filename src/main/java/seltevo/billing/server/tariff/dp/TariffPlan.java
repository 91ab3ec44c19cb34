package seltevo.billing.server.tariff.dp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * Класс хранит информацию о тарифном плане, его услугах и
 * осуществляет открытие квитанций для контрактов, которое используют
 * данный тарифный план.
 */

public class TariffPlan{
	private boolean debug = false;
	private int tpid;
	private String query;
	private Connection con;

	private Vector service_groups = new Vector();
	private PreparedStatement selectActiveServ = null;

	public TariffPlan(int id, Connection con, Calendar c1) throws SQLException {
		tpid = id;
		this.con = con;
		createPS();
		if (debug) {
			System.out.println("\tTariffPlan id:" + id + " loading services... ");
		}
		loadServices(c1);
	}

	/**
	 * Формирование стечементов для выборки данных из базы
	 * @exception java.sql.SQLException
	 */
	private void createPS() throws SQLException {
		// A contract service counts as active if its date range overlaps the billing range. A NULL
		// date is treated as open on that side.
		query = "SELECT sid FROM contract_service WHERE  cid=? and ( isNUll( date2 ) " +
				"or date2 >= ? ) and ( isNull( date1 ) or date1 <= ? )";
		selectActiveServ = con.prepareStatement(query);
	}

	/**
	 * Загрузка всех услуг относящихся к данному тарифному плану
	 * @param d1 время создания квитанции
	 * @exception java.sql.SQLException
	 */
	private void loadServices(Calendar d1) throws SQLException {
		Hashtable temp_services = new Hashtable();
		Calendar d2 = (Calendar)d1.clone();
		// Tariff rows are loaded if they overlap the month that starts at d1, that is [d1, d1 + 1
		// month).
		d2.add(Calendar.MONTH, 1);
		query =
				"SELECT date1, date2, cost, amount1, amount2, for_time, unit, id, sid " +
				"FROM tariff_service where tpid=? and ( isNull( date1 ) or date1<? ) " +
				"and ( isNull( date2 ) or date2>=? )";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, tpid);
		ps.setDate(2, new java.sql.Date(d2.getTime().getTime()));
		ps.setDate(3, new java.sql.Date(d1.getTime().getTime()));
		ResultSet rs = ps.executeQuery();
		int id;
		while (rs.next()) {
			id = rs.getInt("id");
			if (debug) {
				System.out.println("\t\t TariffPlan => loading service id: " + id);
			}
			Period per = new Period(rs.getDate(1), rs.getDate(2), rs.getFloat("cost"),
									rs.getLong("unit"));
			TempService srv = new TempService(con, id, rs.getInt("sid"), per,
											  rs.getLong("amount1"),
											  rs.getLong("amount2"),
											  rs.getInt("for_time"), d1);
			// Rows are keyed by tariff_service id, so each row becomes a separate TempService
			// until duplicates are merged.
			temp_services.put(new Integer(id), srv);
		}
		rs.close();
		ps.close();
		// Duplicates must be merged and parents linked before groups are built, because
		// ServiceGroup follows the up_serv chains.
		unionAndFindUp(temp_services);
		createGroups(temp_services);
	}

	/**
	 * Используется для обьеденения дублиуемых TempService в одну,
	 * указывает все другие TempService которые находятся timesize-ом выше
	 * @param temp_serv хэш-таблица, которая содержит все услуги которые
	 * относятся к данному ТП
	 */
	private void unionAndFindUp(Hashtable temp_serv) {
		TempService srv;
		Enumeration en = temp_serv.keys();
		while (en.hasMoreElements()) {
			srv = (TempService) temp_serv.get(en.nextElement());
			// A service merged into another one is already removed, though the enumeration may
			// still give its key.
			if (srv == null)
				continue;
			srv.addPeriods(temp_serv);
			srv.findUpServ(temp_serv);
		}
	}

	/**
	 * Создает все группы услуг в данном ТП
	 * @param temp_serv хэш-таблица, которая содержит все услуги которые
	 * относятся к данному ТП
	 * @exception java.sql.SQLException
	 */
	private void createGroups(Hashtable temp_serv) throws SQLException {
		Hashtable roots = findRoots(temp_serv);
		Enumeration en=roots.keys();
		ServiceGroup sg = null;
		TempService temp = null;
		while(en.hasMoreElements()){
			temp=(TempService)roots.get(en.nextElement());
			sg=new ServiceGroup(con,temp,temp_serv);
			service_groups.addElement(sg);
		}

		// Parent groups are searched only after every group exists, because findUpperSG scans the
		// whole vector.
		for (int i = 0; i < service_groups.size(); i++) {
			if(debug)
				System.out.println("TariffPlan => createGroups()");
			sg = (ServiceGroup) service_groups.elementAt(i);
			sg.findUpperSG(service_groups);
		}
	}

	/**
	 * Поиск корней-групп-услуг
	 * @param temp_serv хэщ-таблича сожержащая все временные услуги для данного ТП
	 * @return хэш-таблица
	 */
	private Hashtable findRoots(Hashtable temp_serv) {
		Hashtable roots=new Hashtable(5,5);
		TempService serv;
		Enumeration en=temp_serv.keys();
		while(en.hasMoreElements()){
			serv=(TempService)temp_serv.get(en.nextElement());
			// A lower limit of 0 marks the bottom tier, and each such tier starts a group.
			if(serv.down_limit==0){
				roots.put(new Integer(serv.id),serv);
				if(debug)System.out.println("TariffPlan => findRoots() tpid: "+serv.id);
			}
		}
		return roots;
	}

	/**
	 * Подсчитывает сумму, которую нужно внести на контракт cid
	 * @param date1 начало расчетного периода
	 * @param date2 конец расчетного периода
	 * @param cid id контракта для которого выполняются действия
	 * @param contract_account хэш-таблица содержащая так-же как и данные
	 * для каждого контракта, информацию о сумме списанной со счета оного
	 * @return сумму списанной со счета
	 * @exception java.sql.SQLException
	 */
	public float countSumForContract_by_Time(Calendar date1, Calendar date2,
											 int cid, Hashtable contract_account) throws
			SQLException {
		float sum = 0;
		float serv_sum = 0;
		Vector act_services = getActiveServices(cid, date1, date2);
		ServiceGroup sg;
		for (int i = 0; i < service_groups.size(); i++) {
			sg = (ServiceGroup)service_groups.elementAt(i);
			// Groups marked as a higher group of another group are skipped here. Their amounts
			// come only through escalation from that lower group.
			if (sg.dont_close &&
				act_services.contains(new Integer(sg.sid))) {
				serv_sum = sg.countServiceForUser_forTime(date1, date2,
						cid);
				sum += serv_sum;
				ContrAccountKey key = new ContrAccountKey(date1, cid, sg.sid);
				// Finds an existing key with the same year, month, contract and service, and
				// reuses that instance. The Hashtable matches keys by identity, so a new key would
				// add a second entry.
				Enumeration en = contract_account.keys();
				ContrAccountKey key1 = null;
				while (en.hasMoreElements()) {
					key1 = (ContrAccountKey)en.nextElement();
					if (key1.equals(key)) {
						key = key1;
						break;
					}
				}
				Float hash_sum = (Float)contract_account.get(key);
				if (hash_sum == null) {
					hash_sum = new Float(0);
				}
				// Adds this amount to the running total per contract, service and month in the
				// shared table.
				hash_sum = new Float(hash_sum.floatValue() + serv_sum);
				contract_account.put(key, hash_sum);
			}
		}
		return sum;
	}

	/**
	 * Возъращает вектор, который содержит все услуги актив для указаного контракта
	 * @param cid id контракта
	 * @param date1 начало периода
	 * @param date2 конец периода
	 * @return вектор id активных услуг
	 * @exception java.sql.SQLException
	 */
	private Vector getActiveServices(int cid, Calendar date1, Calendar date2) throws SQLException {

		Vector result = new Vector();
		selectActiveServ.setInt(1, cid);
		selectActiveServ.setDate(2, new java.sql.Date(date1.getTime().getTime()));
		selectActiveServ.setDate(3, new java.sql.Date(date2.getTime().getTime()));
		ResultSet rs = selectActiveServ.executeQuery();
		while (rs.next()) {
			result.addElement(new Integer(rs.getInt(1)));
		}
		rs.close();

		return result;
	}
}
