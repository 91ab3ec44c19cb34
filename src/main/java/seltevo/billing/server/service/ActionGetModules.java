/*
 * Builds a generic table of modules, with each row holding the module id, the module title and the
 * installed module's title as f0, f1 and f2.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetModules extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	Element table = createElement(rootNode, "table");
	Element data = createElement(table, "data");


	// Inner join on both package columns, so a module without a matching installed_modules row is
	// left out of the table.
	query = "SELECT t1.id, t1.title, t2.title FROM module as t1, installed_modules as t2 WHERE t1.package_client=t2.pack_client AND t1.package_server=t2.pack_server";
	ps = getPreparedStatement(query);
	ResultSet rs = ps.executeQuery();

	while (rs.next())
	{
	    Element row = createElement(data, "row");
	    row.setAttribute("f0", rs.getString(1));
	    row.setAttribute("f1", rs.getString(2));
	    row.setAttribute("f2", rs.getString(3));
	}

    }
}
