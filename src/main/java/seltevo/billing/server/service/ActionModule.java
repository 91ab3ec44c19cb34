/*
 * Returns one module record's id, title, package names and name as attributes of a "module"
 * element. An id of "new" or a missing id adds nothing.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionModule extends ActionBase
{

    @Override
    public void doAction() throws SQLException
    {
	String id = getParameter("id");
	if (id == null)
	    return;

	if (!"new".equals(id))
	{

	    query = "SELECT id, title, package_client, package_server, name FROM module WHERE id=?";
	    ps = getPreparedStatement(query);
	    // The id is bound as a string, so a non-numeric value is passed to the database as it is.
	    ps.setString(1, id);

	    ResultSet rs = ps.executeQuery();
	    while (rs.next())
	    {
		Element module = createElement(rootNode, "module");
		module.setAttribute("id", rs.getString(1));
		module.setAttribute("title", rs.getString(2));
		module.setAttribute("package_client", rs.getString(3));
		module.setAttribute("package_server", rs.getString(4));
		module.setAttribute("name", rs.getString(5));
	    }

	    rs.close();
	}
    }
}
