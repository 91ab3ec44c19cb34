/*
 * Lists every installed_modules entry of type 'module' as an item. When "id" is given, it also
 * adds a "module" element with that module's title and the name of its installed entry.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetModuleInfo extends ActionBase
{
    
    @Override
    public void doAction() throws SQLException
    {
	query = "select name, title FROM installed_modules where type='module'";
	Element installed_modules=createElement(rootNode,"installed_modules");

	ps = getPreparedStatement(query);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	{
	    Element item=createElement(installed_modules, "item");
	    item.setAttribute("id", rs.getString(1));
	    item.setAttribute("title", rs.getString(2));
	}

	// A missing id defaults to "new", which skips the module lookup and returns only the installed
	// list.
	String id = getParameter("id","new");

	if (!id.equals("new"))
	{
	    // The module is matched to its installed entry on both package_server and package_client.
	    // If either differs, no module element is produced.
	    query="SELECT t1.title, t2.name FROM module as t1, installed_modules as t2 WHERE t1.package_server = t2.pack_server and t1.package_client = t2.pack_client and t1.id = ?";
	    ps = getPreparedStatement(query);
	    ps.setString(1, id);
	    rs = ps.executeQuery();


	    while(rs.next())
	    {
		Element module = createElement(rootNode, "module");
		module.setAttribute("title", rs.getString(1));
		module.setAttribute("base_name", rs.getString(2));
	    }
	}

    }
}
