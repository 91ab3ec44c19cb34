/*
 * Gathers the filter choices for viewing logs: users, modules and module actions, each under its
 * own element of rootNode. The user and module lists each begin with a fixed first entry whose id
 * is "" for users and "-" for modules. The action list carries module and action names, so it can
 * be matched against the module entries.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionLogViewer
	extends ActionBase
{
	public ActionLogViewer()
		{}

	public void doAction()
		throws SQLException
	{
		ResultSet rs;

		Element users = createElement(rootNode, "users");
		addListItem(users, "item", "", "Любой");
		// Each user's label is built in SQL as the login followed by the name in brackets, for
		// example "admin [ Administrator ]". In MySQL, concat yields NULL when login or name is
		// NULL.
		query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user ORDER BY login";
                ps = getPreparedStatement(query);                
                rs = ps.executeQuery();

		while(rs.next())
			addListItem(users, "item", rs.getString(1), rs.getString(2));
		rs.close();

		Element modules = createElement(rootNode, "modules");

		addListItem(modules, "item", "-", "Любой");
		// The four core module names are added by hand before the rows from the module table.
		// DISTINCT removes duplicates only within the query result, not against these fixed
		// entries.
		addListItem(modules, "item", "admin", "admin");
		addListItem(modules, "item", "tariff", "tariff");
		addListItem(modules, "item", "service", "service");
		addListItem(modules, "item", "contract", "contract");
		query = "SELECT DISTINCT name, title FROM module ORDER BY title";
                ps = getPreparedStatement(query);                
                rs = ps.executeQuery();

		while(rs.next())
			addListItem(modules, "item", rs.getString(1), rs.getString(2));
		rs.close();

		query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
                ps = getPreparedStatement(query);                
                rs = ps.executeQuery();

		Element actions = createElement(rootNode, "actions");
		while(rs.next())
		{
			Element item = createElement(actions, "item");
			item.setAttribute("id",rs.getString(1));
			// title joins module and action as "module + action", for example "admin + list". The
			// description and both parts are also kept separately as des, mod and act.
			item.setAttribute("title", rs.getString(3) + " + " + rs.getString(4));
			item.setAttribute("mod", rs.getString(3));
			item.setAttribute("des", rs.getString(2));
			item.setAttribute("act", rs.getString(4));
		}
		rs.close();
	}
}
