/*
 * Describes the configurations of one module. It returns the id of the active configuration and a
 * table of all its configurations, newest first, with each author's login. This class extends the
 * general action base directly instead of the service package one.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionModuleInfo extends seltevo.billing.server.ActionBase
{

    @Override
    public void doAction () throws SQLException
    {

	int mid = getIntParameter("mid", -1);

	if (mid < 0)
	    return;

	// The full user id-to-login map is loaded once, so the rows below are resolved without a query
	// per row.
	Hashtable<String, String> users = new Hashtable<String, String>();

	query = "SELECT id, login FROM user";
	ps = getPreparedStatement(query);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	    users.put(rs.getString(1), rs.getString(2));
	rs.close();

	Element config = createElement(rootNode, "config");

	Element table = createElement(rootNode, "table");
	Element data = createElement(table, "data");

	query = "SELECT id FROM module_config WHERE mid=? and active=1";
	ps = getPreparedStatement(query);
	ps.setInt(1, mid);
	rs = ps.executeQuery();
	String config_id = "";
	// Only the first active row is taken. With no active configuration, config_id is sent as an
	// empty string.
	if (rs.next())
	    config_id = rs.getString(1);
	rs.close();
	config.setAttribute("config_id", config_id);

	query = "SELECT id, dt, title, uid FROM module_config  WHERE mid=? ORDER BY dt desc";
	ps = getPreparedStatement(query);
	ps.setInt(1, mid);
	rs = ps.executeQuery();
	while (rs.next())
	{
	    Element row = createElement(data, "row");
	    row.setAttribute("f0", rs.getString(1));
	    // Column f1 is always sent empty.
	    row.setAttribute("f1", "");

	    row.setAttribute("f2", formatFullDate(rs.getTimestamp(2)));
	    row.setAttribute("f3", rs.getString(3));
	    String userName = users.get(rs.getString(4));
	    // A uid with no matching user shows as "???".
	    row.setAttribute("f4", userName == null ? "???" : userName);
	}
	rs.close();

    }
}
