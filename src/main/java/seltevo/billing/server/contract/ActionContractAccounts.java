/*
 * Lists a contract's monthly accounts per service as table rows with a month label, the service
 * title and the sum formatted to two decimals, optionally bounded by date1 and date2. Service
 * titles are loaded once into a map keyed by service id and looked up for each account row.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractAccounts extends ActionBase {

	@Override
	public void doAction() throws SQLException {

		Calendar date1 = TimeUtils.convertStringToCalendar(getParameter("date1"));
		Calendar date2 = TimeUtils.convertStringToCalendar(getParameter("date2"));

		balance(cid, date1, date2);
	}

	public void balance(final int cid, Calendar date1, Calendar date2)
			throws SQLException {
		DecimalFormat df = new DecimalFormat("########0.00");
		Hashtable service = new Hashtable();
		Hashtable serviceModuleID = new Hashtable();

		query = "SELECT id, title, mid FROM service";
		ps = getPreparedStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			service.put(rs.getString(1), rs.getString(2));
			serviceModuleID.put(rs.getString(1), rs.getString(3));
		}
		rs.close();

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		String where = "";
		String dd = "";

		// A month counts when it lies between the bounds' months. E.g. with date1 on the 31st of
		// January, January and February rows qualify and December rows do not.
		if (date1 != null) {
			dd = TimeUtils.convertCalendarToDateString(date1);
			where += " and yy*12+mm>=year('" + dd + "')*12+month('" + dd + "')";
		}

		if (date2 != null) {
			dd = TimeUtils.convertCalendarToDateString(date2);
			where += " and yy*12+mm<=year('" + dd + "')*12+month('" + dd + "')";
		}

		// yy*12+mm turns a month into one ordinal, so year boundaries compare correctly: December
		// of one year is exactly 12 less than December of the next.
		query = "SELECT yy, mm, sid, summa FROM contract_account WHERE cid="
				+ cid + where + " ORDER BY sid, yy, mm";
		ps = getPreparedStatement(query);
		rs = ps.executeQuery();
		// Rows are ordered by service, then year and month, so each service's months come
		// together.
		while (rs.next()) {
			String sid = rs.getString(3);

			String title = (String) service.get(sid);
			// An account for a service missing from the service table gets an empty title.
			title = title == null ? "" : title;

			String mid = (String) serviceModuleID.get(sid);
			mid = mid == null ? "-1" : mid;

			// The label is the year followed by the month name, with mm taken as a 1-based index
			// into Utils.monthNames.
			String date = rs.getString(1) + " " + Utils.monthNames[rs.getInt(2) - 1];

			Element row = createElement(data, "row");
			row.setAttribute("f0", date);
			row.setAttribute("f1", title);
			row.setAttribute("f2", df.format(rs.getFloat(4)));
		}
		rs.close();
	}

}
