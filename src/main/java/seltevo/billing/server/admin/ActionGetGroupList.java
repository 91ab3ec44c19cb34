/*
 * Lists all user groups, sorted by name, as "row" elements under a "table"/"data" pair.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetGroupList
	extends ActionBase
{
	public ActionGetGroupList()
		{}

	public void doAction()
		throws SQLException
	{
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");

		query = "SELECT gr_code, gr_name FROM user_group ORDER BY gr_name";

		ResultSet rs =  executeQuery(query);

		while(rs.next())
		{
			Element element = createElement(data,"row");
			element.setAttribute("f0",rs.getString(1));
			element.setAttribute("f1",rs.getString(2));

			// Each row carries the code and the name twice: as positional f0/f1 and as named
			// id/title. Both attribute styles hold the same values.
			element.setAttribute("id",rs.getString(1));
			element.setAttribute("title",rs.getString(2));
		}
		rs.close();
	}
}
