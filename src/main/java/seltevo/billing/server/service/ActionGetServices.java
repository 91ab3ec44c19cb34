/*
 * Builds a table of the services in one module, sorted by title, with the service id as f0 and its
 * title as f1.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetServices extends ActionBase
{

    public void doAction() throws SQLException
    {

	int mid = getIntParameter("mid", -1);
	// Only a positive mid produces output. Otherwise not even the empty table element is created.
	if (mid > 0)
	{
	    Element table = createElement(rootNode, "table");
	    Element data = createElement(table, "data");

	    query = "SELECT id, title FROM service WHERE mid = ? ORDER BY title";
	    ps = getPreparedStatement(query);
	    ps.setInt(1, mid);
	    ResultSet rs = ps.executeQuery();

	    while (rs.next())
	    {
		Element row = createElement(data, "row");
		row.setAttribute("f0", rs.getString(1));
		row.setAttribute("f1", rs.getString(2));
	    }
	}
    }
}
