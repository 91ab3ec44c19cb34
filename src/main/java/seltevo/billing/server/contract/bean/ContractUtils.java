/*
 * Reads and writes a contract's billing records over one JDBC connection given at construction.
 * These records are hourly usage totals in per-month tables, monthly balance rows, per-service
 * account rows, the tariff plan, the contract row, and its linked services and modules. Monthly
 * rows are keyed by year and a one-based month taken from a Calendar. setBalanceFromAccount sums
 * account rows into the month's summa3, then calls transitBalance month by month; transitBalance
 * reads getBalance and writes the result as the next month's summa1. Each query block catches and
 * prints its exceptions, so failures show up as default return values rather than thrown errors.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.Service;
import seltevo.billing.server.util.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Набор функций для работы с контрактом
 */
public class ContractUtils
{
	/**
	 * Shared by every method. Opening and closing it is left to whoever constructs the object; no
	 * method here commits or closes it.
	 */
	private Connection con = null;

	public ContractUtils(Connection con)
	{
		this.con = con;
	}

	/**
	 * обновляет информацию о разном по контракту
	 *
	 * @param cid    - id контракта
	 * @param sid    - id услуги
	 * @param amount - трафик или время или уное указанное в часах использовние услуги
	 * @param time   - за какое время
	 */
	public void updateContractData(
		int cid,
		int sid,
		int amount,
		Calendar time)
	{
		try
		{
			//получим суффикс таблши
			int mm = time.get(Calendar.MONTH) + 1;
			// Builds the per-month table name. Calendar.MONTH is zero-based, so index 2 becomes 3
			// and is padded to 03, giving contract_data_ followed by the four-digit year and 03.
			StringBuffer table_name = new StringBuffer("contract_data_");
			table_name.append(time.get(Calendar.YEAR));
			table_name.append(mm < 10 ? "0" + mm : "" + mm);

			//создадим таблицу если ее нет
			String query = new StringBuffer()
				.append("CREATE TABLE IF NOT EXISTS ").append(table_name.toString()).append(" ( ")
				.append("ymdh datetime, ")
				.append("cid int(11) NOT NULL default '0', ")
				.append("sid int(11) NOT NULL default '0', ")
				.append("amount bigint(20) NOT NULL default '0', ")
				.append("KEY ymdh (ymdh), KEY cid (cid), KEY sid (sid) ) ENGINE=MyISAM")
				.toString();

			// The table is created on first use in each month, so usage for a new month needs no
			// preparation. The DDL uses MySQL syntax and the MyISAM engine.
			PreparedStatement ps = con.prepareStatement(query);
			ps.executeUpdate();
			ps.close();

			// The row key is the exact timestamp of time. Amounts only add up in one row when
			// callers pass the same instant, for example a time already cut to the hour.
			Timestamp hour_time = new Timestamp(time.getTime().getTime());

			//обновим запись
			query = new StringBuffer()
				.append("UPDATE ").append(table_name.toString()).append(" SET amount = amount + ? ")
				.append(" where ymdh = ? and cid = ? and sid = ?")
				.toString();
			// Parameters are bound out of order to match the placeholders: amount first, then
			// ymdh, cid and sid.
			ps = con.prepareStatement(query);
			ps.setTimestamp(2, hour_time);
			ps.setInt(3, cid);
			ps.setInt(1, amount);
			ps.setInt(4, sid);
			// The update runs first. A zero row count means no row exists yet for this hour,
			// contract and service, so one is inserted with amount as its starting value.
			if(ps.executeUpdate() == 0)
			{//если нет добавим
				ps.close();
				query = new StringBuffer()
					.append("INSERT INTO ").append(table_name.toString()).append(" ( ymdh, sid, cid, amount ) VALUES ( ?, ?, ?, ? )")
					.toString();

				ps = con.prepareStatement(query);
				ps.setTimestamp(1, hour_time);
				ps.setInt(2, sid);
				ps.setInt(3, cid);
				ps.setInt(4, amount);
				ps.executeUpdate();
			}
			ps.close();
		}
		catch(Exception ex)
		{
			// Any failure, including one in CREATE TABLE, is only printed; the method gives the
			// caller no sign of it.
			ex.printStackTrace();
		}
	}


	/**
	 * Получение текущего баланса для контракта
	 *
	 * @param time - указание какого числа текущего месяца
	 * @param cid  - id контракта
	 */
	public float getBalance(
		Calendar time,
		int cid)
	{
		// Stays 0 when no balance row exists at all, or when a query fails before a value is read.
		float summa = 0;
		try
		{
			String query = null;
			// Balance is summa1 plus summa2 minus summa3 and summa4. For example, summa1=100,
			// summa2=50, summa3=30 and summa4=0 give 120.
			query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND yy=? AND mm=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, time.get(Calendar.YEAR));
			ps.setInt(3, time.get(Calendar.MONTH) + 1);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				summa = rs.getFloat(1);
				ps.close();
			}
			else
			{
				// With no row for the requested month, the newest month on record (year, then
				// month, descending) supplies the value, whether it lies before or after the
				// requested month.
				ps.close();
				query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE  cid=? ORDER BY yy DESC, mm DESC";
				ps = con.prepareStatement(query);
				ps.setInt(1, cid);
				rs = ps.executeQuery();
				if(rs.next())
				{
					summa = rs.getFloat(1);
				}
				ps.close();

				// A row for the requested month is created with that value as its summa1, so
				// reading a balance can write to the table. Continuing the example, the new row
				// holds summa1=120 and getBalance returns 120.
				query = "INSERT INTO contract_balance ( yy, mm, cid, summa1 ) VALUES ( ?, ?, ?, ? )";
				ps = con.prepareStatement(query);
				ps.setInt(1, time.get(Calendar.YEAR));
				ps.setInt(2, time.get(Calendar.MONTH) + 1);
				ps.setInt(3, cid);
				ps.setFloat(4, summa);
				ps.executeUpdate();
				ps.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return summa;
	}

	/**
	 * получение текущего тарифного плана
	 *
	 * @param cid  - id контракта
	 * @param time - время на которое определяем тарифный план
	 */
	public int getTpId(
		Calendar time,
		int cid)
	{
		// -1 means no tariff plan is in force; it is also returned when the query fails.
		int result = -1;
		try
		{
			// A null date1 or date2 leaves that end of the period open; both bounds are inclusive.
			String query =
				"SELECT tpid FROM contract_tariff WHERE cid=? AND ( date1 is null OR date1<=? ) AND ( date2 is null OR date2>=? )";
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, cid);
			ps.setDate(2, new Date(time.getTime().getTime()));
			ps.setDate(3, new Date(time.getTime().getTime()));

			ResultSet tariff_plan = ps.executeQuery();
			// When several plans match, only the first row returned is used.
			if(tariff_plan.next())
			{
				result = tariff_plan.getInt(1);
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}


	/**
	 * получение наименовние контракта в виде "title[comment]"
	 *
	 * @param cid         - id контракта
	 * @param withComment - не используется
	 */
	public String getContractTitle(
		int cid,
		boolean withComment)
	{
		// Returned as is when no contract row matches or reading fails.
		String result = "TITLE_NOT_FOUND";
		// getContractRow leaves its statement open, so this method closes it through
		// rs.getStatement() after reading. If rs is null, the exception is caught and the default
		// title is kept.
		ResultSet rs = getContractRow(cid);
		try
		{
			if(rs.next())
			{
				// A null title or comment is rendered as the text null by string concatenation.
				result = rs.getString("title") + "[" + rs.getString("comment") + "]";
			}
			rs.getStatement().close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}


	/**
	 * получение строки контракта по его id
	 *
	 * @param id  - id контракта
	 * @return ResultSet указатель на строку с описанием контракта из табилцы contract
	 */
	public ResultSet getContractRow(int id)
	{
		// Null is returned when preparing or running the query fails.
		ResultSet result = null;
		try
		{
			String query =
				"SELECT * FROM contract WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			// The statement stays open: the caller owns it and must close it through the
			// ResultSet's getStatement(), as getContractTitle does.
			result = ps.executeQuery();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Устанавливает значение счета для заданного контракта, услуги на опред. время
	 */
	public void setContractAccount(int cid, java.util.Calendar time, int sid, float summa)
	{
		String query = null;
		PreparedStatement ps = null;
		try
		{
			// The update runs first. A row is inserted only when none exists for this contract,
			// service, year and one-based month.
			query = "UPDATE contract_account SET summa=? WHERE  cid=? and sid=? and yy=? and mm=?";
			ps = con.prepareStatement(query);
			ps.setFloat(1, summa);
			ps.setInt(2, cid);
			ps.setInt(3, sid);
			ps.setInt(4, time.get(time.YEAR));
			ps.setInt(5, time.get(time.MONTH) + 1);
			if(ps.executeUpdate() == 0)
			{
				ps.close();

				// The positional INSERT relies on the table's column order being year, month, cid,
				// sid, summa.
				query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? )";
				ps = con.prepareStatement(query);
				ps.setInt(1, time.get(time.YEAR));
				ps.setInt(2, time.get(time.MONTH) + 1);
				ps.setInt(3, cid);
				ps.setInt(4, sid);
				ps.setFloat(5, summa);
				ps.executeUpdate();
				ps.close();
			}
			else
				ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Добавляет суммы к значению счета для заданного контракта, услуги на определенное время
	 */
	public void addContractAccount(int cid, java.util.Calendar time, int sid, float summa_to_add)
	{
		String query = null;
		PreparedStatement ps = null;
		try
		{
			// Adds to the existing row. When none exists, setContractAccount is called with the
			// increment; it repeats the update, which matches nothing, and inserts a row whose
			// summa equals the increment.
			query = "UPDATE contract_account SET summa=summa+? WHERE  cid=? and sid=? and yy=? and mm=?";
			ps = con.prepareStatement(query);
			ps.setFloat(1, summa_to_add);
			ps.setInt(2, cid);
			ps.setInt(3, sid);
			ps.setInt(4, time.get(time.YEAR));
			ps.setInt(5, time.get(time.MONTH) + 1);
			if(ps.executeUpdate() == 0)
			{
				setContractAccount(cid, time, sid, summa_to_add);
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Устанавливает баланс из счетов для заданного контракта на определенное время
	 */
	public void setBalanceFromAccount(int cid, java.util.Calendar time)
	{
		String query = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// SUM over no rows yields SQL NULL, which getFloat reads as 0, so a month without
			// accounts gets summa3 = 0.
			query = "SELECT SUM(summa) FROM contract_account WHERE yy=? AND mm=? AND cid=?";
			ps = con.prepareStatement(query);
			ps.setInt(1, time.get(time.YEAR));
			ps.setInt(2, time.get(time.MONTH) + 1);
			ps.setInt(3, cid);
			rs = ps.executeQuery();
			float sum = 0;
			if(rs.next())
				sum = rs.getFloat(1);
			ps.close();
			// Only an existing balance row is updated; if the month has none, the sum is not
			// stored.
			query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
			ps = con.prepareStatement(query);
			ps.setFloat(1, sum);
			ps.setInt(2, time.get(time.YEAR));
			ps.setInt(3, time.get(time.MONTH) + 1);
			ps.setInt(4, cid);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// This part runs even after a failure above. time is cloned first so the caller's Calendar
		// is untouched, then both calendars are set to midnight on day 1.
		Calendar now = new GregorianCalendar();
		time = (Calendar) time.clone();
		TimeUtils.clear_MIN_MIL_SEC(now);
		TimeUtils.clear_MIN_MIL_SEC(time);
		time.set(time.HOUR_OF_DAY, 0);
		now.set(now.HOUR_OF_DAY, 0);
		time.set(time.DATE, 1);
		now.set(now.DATE, 1);
		// Carries balances forward one month at a time up to the current month. With time two
		// months back, the loop moves that month into the next, then the next into the current
		// one, and stops. Nothing is carried when time is in the current month or later.
		while(time.before(now))
		{
			transitBalance(cid, time);
			time.add(time.MONTH, 1);
		}
	}

	/**
	 * Переносит значение баланса из одной даты в начального значения другой даты
	 */
	public void transitBalance(int cid, Calendar t)
	{
		// Cloned so the month advance below leaves the caller's calendar alone. getBalance on the
		// source month may itself insert that month's row.
		Calendar time = (Calendar) t.clone();
		float summa = getBalance(time, cid);
		try
		{
			// The target is the following month; Calendar rolls the year, so the last month of a
			// year moves to month 1 of the next.
			time.add(time.MONTH, 1);
			int yy = time.get(time.YEAR);
			int mm = time.get(time.MONTH) + 1;
			String query = "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setFloat(1, summa);
			ps.setInt(2, cid);
			ps.setInt(3, yy);
			ps.setInt(4, mm);
			// Overwrites only the target month's opening summa1 and keeps its other sums. If no
			// row exists, one is inserted.
			if(ps.executeUpdate() == 0)
			{
				ps.close();
				// The seven positional values rely on the column order yy, mm, cid, summa1, then
				// the three other sums, which start at 0.
				query = "INSERT INTO contract_balance VALUES ( ?, ?, ?, ?, 0, 0, 0 )";
				ps = con.prepareStatement(query);
				ps.setInt(1, yy);
				ps.setInt(2, mm);
				ps.setInt(3, cid);
				ps.setFloat(4, summa);
				ps.executeUpdate();
				ps.close();
			}
			else
				ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * проверяет проводились ли уже операции по счетам на время time
	 */
	public boolean wasMoveByAccount(Calendar time, int cid)
	{
		boolean result = false;
		try
		{
			// True only when this month's row exists and at least one of summa2, summa3 or summa4
			// is positive. A missing row, sums that are all zero or negative, or a query failure
			// give false.
			String query =
				"SELECT * FROM contract_balance WHERE cid=? AND yy=? AND mm=? " +
					" AND ( summa2>0 OR summa3>0 OR summa4>0 )";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, time.get(Calendar.YEAR));
			ps.setInt(3, time.get(Calendar.MONTH) + 1);
			result = ps.executeQuery().next();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * конструирует строку с перечислением id контрактов которые относятся к
	 * переданной группе групп контрактов
	 */
	public String getCids(
		long groups)
	{
		// Starts with -1 so the list is never empty. Matches follow as ", id", giving for example
		// "-1, 5, 9"; on failure it holds the ids read so far.
		StringBuffer result = new StringBuffer("-1");
		PreparedStatement ps = null;
		String query = null;
		ResultSet rs = null;
		try
		{
			// With groups 0 the first condition matches every contract. Otherwise a contract
			// matches when its gr bitmask shares any bit with groups: groups 6 matches gr 2, 4 or
			// 6 but not 1.
			query = "SELECT id FROM contract WHERE ?=0 OR ?&gr>0";
			ps = con.prepareStatement(query);
			ps.setLong(1, groups);
			ps.setLong(2, groups);
			rs = ps.executeQuery();
			while(rs.next())
			{
				result.append(", ");
				result.append(rs.getString(1));
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * получение вектора Service для указанного контракта и модуля
	 */
	public Vector getContractService(int cid, int mid)
	{
		PreparedStatement ps = null;
		String query = null;
		ResultSet rs = null;
		// Empty rather than null when the contract has no services of this module or the query
		// fails.
		Vector result = new Vector();
		try
		{
			// DISTINCT collapses repeated contract_service rows for one service. Only services of
			// module mid are kept, sorted by service title.
			query =
				"SELECT distinct t1.sid, t2.title " +
					"FROM contract_service as t1, service as t2 " +
					"WHERE  t1.cid=? and t1.sid=t2.id and t2.mid=? " +
					"order by t2.title";
			ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, mid);
			rs = ps.executeQuery();
			while(rs.next())
			{
				Service srv = new Service();
				srv.setId(rs.getInt(1));
				srv.setTitle(rs.getString(2));
				// Taken from the argument, which the join already ties to the service's mid.
				srv.setModuleId(mid);

				result.add(srv);
			}
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * получение вектора модулей для указанного контракта
	 */
	public Vector getContractModules(int cid)
	{
		// Empty when the contract has no services or the query fails.
		Vector result = new Vector();
		PreparedStatement ps = null;
		String query = null;
		try
		{
			// Modules are reached through the contract's services; GROUP BY folds the services of
			// one module into a single entry.
			query =
				"SELECT t3.id, t3.title " +
					"FROM contract_service as t1, service as t2, module as t3 " +
					"WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=t3.id " +
					"GROUP BY t3.id";

			ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ResultSet rs = ps.executeQuery();

			while(rs.next())
			{
				BGModule m = new BGModule();
				// Added before its fields are set; the vector holds the same object that is filled
				// in next.
				result.add(m);

				m.setID(rs.getInt(1));
				m.setTitle(rs.getString(2));
			}

			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
}
