/*
 * Shows a contract's balance for each month between date1 and date2 as five table rows per month:
 * opening balance, income, accrual, expense and closing balance. Missing bounds default to the
 * current date, and the months in range become an OR list of year/month pairs in the query.
 * Accrual and expense are stored positive and shown negated, and the closing value is computed in
 * SQL as summa1 + summa2 - summa3 - summa4.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class ActionContractBalance extends ActionBase {

	@Override
	public void doAction() throws SQLException {
		Calendar d1 = TimeUtils.convertStringToCalendar(getParameter("date1"));
		Calendar d2 = TimeUtils.convertStringToCalendar(getParameter("date2"));

		balance(cid, d1, d2);
	}

	public void balance(int cid, Calendar d1, Calendar d2)
			throws SQLException {

		DecimalFormat df = new DecimalFormat("########0.00");

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		String where = "";
		Calendar d0 = new GregorianCalendar();
		// Both bounds are cloned, so moving them below leaves the caller's calendars unchanged.
		if (d1 == null)
			d1 = (Calendar) d0.clone();
		else
			d1 = (Calendar) d1.clone();

		if (d2 == null)
			d2 = (Calendar) d0.clone();
		else
			d2 = (Calendar) d2.clone();

		// Setting d1 to day 1 and d2 to day 2 puts d2's month inside the loop: from 15 January to
		// 10 March, d1 runs 1 Jan, 1 Feb, 1 Mar, then 1 Apr is not before 2 Mar, giving three
		// months.
		d1.set(Calendar.DAY_OF_MONTH, 1);
		d2.set(Calendar.DAY_OF_MONTH, 2);
		String mmyy = "";

		// This branch runs when d1's month lies after d2's month; only d1's month is then queried.
		if (d1.equals(d2) || d1.after(d2)) {
			mmyy += mmyy.equals("") ? "" : " or ";
			mmyy += " ( yy=" + d1.get(Calendar.YEAR) + " and mm="
					+ (d1.get(Calendar.MONTH) + 1) + " ) ";
		} else
			while (d1.before(d2)) {
				mmyy += mmyy.equals("") ? "" : " or ";
				mmyy += " ( yy=" + d1.get(Calendar.YEAR) + " and mm="
						+ (d1.get(Calendar.MONTH) + 1) + " ) ";
				d1.add(Calendar.MONTH, 1);
			}

		if (!"".equals(mmyy))
			where = " and ( " + mmyy + " )";

		query = "SELECT mm, yy, summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4 FROM contract_balance where cid=?"
				+ where;
		ps = getPreparedStatement(query);
		ps.setInt(1, cid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// These attributes are overwritten for every row, so they end up holding the last row
			// read.
			table.setAttribute("summa1", rs.getString(3));
			table.setAttribute("summa2", rs.getString(4));
			table.setAttribute("summa3", rs.getString(5));
			table.setAttribute("summa4", rs.getString(6));
			table.setAttribute("summa5", rs.getString(7));
			
			Element row;

			int mm = rs.getInt(1) - 1;
			String date = (mm >= 0 && mm < Utils.monthNames.length ? Utils.monthNames[mm]
					: "-")
					+ " " + rs.getInt(2);

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Входящий остаток на начало месяца");
			row.setAttribute("f2", df.format(rs.getFloat(3)));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Приход за месяц");
			row.setAttribute("f2", df.format(rs.getFloat(4)));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Наработка за месяц");
			row.setAttribute("f2", df.format(-rs.getFloat(5)));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Расход за месяц");
			row.setAttribute("f2", df.format(-rs.getFloat(6)));

			row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", "Исходящий остаток на конец месяца");
			row.setAttribute("f2", df.format(rs.getFloat(7)));
		}
		rs.close();
	}

}
