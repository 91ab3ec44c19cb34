/*
 * Serves the error log viewer in two modes. With mid -1 it lists the logs to choose from.
 * Otherwise it returns one page of error entries from a log table, along with the paging
 * attributes. The page size comes from the "query.show.on.page" setting, which defaults to 50. The
 * count query and the page query share the same WHERE clause and bind its parameters in the same
 * order.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

public class ActionErrorLogList extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {

	int mid = getIntParameter("mid", -1);
	int page = getIntParameter("page", 1);

	Date date1 = getDateParameter("date1", null);
	Date date2 = getDateParameter("date2", null);

	int show_on_page = setup.getIntValue("query.show.on.page", 50);

	// The list starts with -1 for "choose a log" and 0 for the general log, followed by one entry
	// per module id.
	if (mid == -1)
	{

	    Element services = createElement(rootNode, "services");
	    addListItem(services, "service", "-1", "Выберите журнал");
	    addListItem(services, "service", "0", "Общий журнал");

	    query = "SELECT id, title FROM module ORDER BY title";
	    ResultSet rs = executeQuery(query);
	    while (rs.next())
		addListItem(services, "service", rs.getString(1), rs.getString(2));
	    rs.close();
	    
	}
	else
	{

	    // The data log has one table per month, chosen by date1 or by the current month. A date2 in
	    // a later month is still searched only in date1's table.
	    String yyyymm = YYYYMM.format(date1 == null ? new Date() : date1);

	    // Log 0 reads the single contract_error table, which has no monthly suffix. Every other
	    // mid reads that month's data_log_error table.
	    String tableName = mid == 0 ? "contract_error" : "data_log_error_" + yyyymm;

	    query = "SELECT count(*) FROM " + tableName;
	    // "1=1" lets each optional filter be appended with AND. The placeholders appear in the
	    // order mid, date1, date2, and the binding code below must follow that same order.
	    String where = " WHERE 1=1";
	    // The mid filter applies only to positive ids. Log 0 is never filtered by module.
	    if (mid > 0)
		where += " AND mid=?";
	    if (date1 != null)
		where += " AND dt>=?";
	    if (date2 != null)
		where += " AND dt<=?";
	    ResultSet rs;
	    int all = 0;
	    // If the log table does not exist, all stays 0 and no error rows are produced.
	    if (tableExists(tableName)) {
		int index = 1;
		ps = getPreparedStatement(query + where);
		if (mid > 0)
		    ps.setInt(index++, mid);
		if (date1 != null)
		    ps.setDate(index++, convertDateToSQL(date1));
		if (date2 != null)
		    ps.setDate(index++, convertDateToSQL(date2));
		rs = ps.executeQuery();

		while (rs.next())
		{
		    all = rs.getInt(1);
		}
	    }
	    // For example, with 50 per page, 120 rows and page 2, start is 50 and end is 100. On page
	    // 3, end is capped at 120.
	    int start = (page - 1) * show_on_page;
	    int end = start + show_on_page < all ? start + show_on_page : all;

	    Element errorMessages = createElement(rootNode, "errorMessages");
	    errorMessages.setAttribute("all", "" + all);
	    errorMessages.setAttribute("page", "" + page);
	    errorMessages.setAttribute("start", "" + start);
	    errorMessages.setAttribute("end", "" + end);
	    // This rounds up, so 120 rows at 50 per page gives 3 pages. With no rows the result is 0,
	    // which is then raised to 1.
	    int maxPage = all % show_on_page > 0 ? (all / show_on_page + 1) : (all / show_on_page);
	    if (maxPage == 0)
		maxPage = 1;
	    errorMessages.setAttribute("currentPage", String.valueOf(page));
	    errorMessages.setAttribute("maxPage", String.valueOf(maxPage));



	    query = "SELECT id, dt, hh, msg_title FROM " + tableName;
	    if (tableExists(tableName)) {
		int index = 1;
		// LIMIT takes the offset (start) and then the row count. Both are bound after the filter
		// parameters.
		ps = getPreparedStatement(query + where + " LIMIT ?, ?");
		if (mid > 0)
		    ps.setInt(index++, mid);
		if (date1 != null)
		    ps.setDate(index++, convertDateToSQL(date1));
		if (date2 != null)
		    ps.setDate(index++, convertDateToSQL(date2));
		ps.setInt(index++, start);
		ps.setInt(index++, show_on_page);
		rs = ps.executeQuery();

		while (rs.next())
		{
		    Element error = createElement(errorMessages, "error");
		    error.setAttribute("id", rs.getString(1));
		    error.setAttribute("dt", rs.getString(2));
		    error.setAttribute("hh", rs.getString(3));
		    error.setAttribute("title", rs.getString(4));
		}
		rs.close();
	    }
	}

    }
}
