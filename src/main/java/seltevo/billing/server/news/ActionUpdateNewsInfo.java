/*
 * Creates or updates a news entry from the nid, date, title and txt parameters. The literal nid
 * "new" inserts a row, and a numeric nid updates that row. The date string goes through
 * convertDate and is stored as a SQL date.
 */
package seltevo.billing.server.news;

import seltevo.billing.server.ActionBase;

import java.sql.Date;
import java.sql.SQLException;

public class ActionUpdateNewsInfo extends ActionBase
{
    @Override
    public void doAction () throws SQLException
    {
	String nid = getParameter("nid");
	String date = getParameter("date");
	String title = getParameter("title");
	String txt = getParameter("txt");

	// All four parameters are required, and if any one is missing nothing is written.
	if (nid == null || date == null || title == null || txt == null) return;
	if ("new".equals(nid))
	{
	    query = "INSERT INTO news ( dt, title, txt ) values ( ?, ?, ? )";
	    ps = getPreparedStatement(query);
	    ps.setDate(1, new Date(convertDate(date).getTime()));
	    ps.setString(2, title);
	    ps.setString(3, txt);
	    ps.executeUpdate();
	}
	else
	{
	    // A nid that is neither "new" nor an integer ends in a NumberFormatException, which is
	    // swallowed, so the request does nothing.
	    try
	    {
		int id = Integer.parseInt(nid);
		query = "UPDATE news set dt=?, title=?, txt=? where id=?";
		ps = getPreparedStatement(query);
		ps.setDate(1, new Date(convertDate(date).getTime()));
		ps.setString(2, title);
		ps.setString(3, txt);
		ps.setInt(4, id);
		ps.executeUpdate();
	    }
	    catch (NumberFormatException e)
	    {
	    }

	}
    }
}
