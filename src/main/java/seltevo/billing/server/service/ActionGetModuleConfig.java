/*
 * Returns one module configuration as a "config" element holding its title and one "row" child per
 * line of config text.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionGetModuleConfig extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {

	int mid = getIntParameter("mid", -1);
	// A missing config_id falls back to 0 rather than -1, so it passes the check below and is
	// queried as id 0.
	int config_id = getIntParameter("config_id", 0);
	if (mid < 0 || config_id < 0)
	    return;

	Element config = createElement(rootNode, "config");

	query = "SELECT title, config FROM module_config WHERE id=? ";
	ps = getPreparedStatement(query);
	ps.setInt(1, config_id);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	{
	    config.setAttribute("title", rs.getString(1));

	    // Only LF splits lines, so a CR before each LF stays at the end of the row text. Empty
	    // lines are dropped.
	    StringTokenizer st = new StringTokenizer(rs.getString(2), "\n");
	    while (st.hasMoreTokens())
	    {
		Element row = createElement(config, "row");
		createTextNode(row, st.nextToken());
	    }  
	}
	rs.close();
    }
}
