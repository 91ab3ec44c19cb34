/*
 * Lists every contract_group in id order as "row" elements. f0 is "true" when enable is 1 and
 * "false" otherwise, and f1 is the title. The statement runs through the inherited executeQuery,
 * not a prepared statement.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetGroupInfo
	extends ActionBase
{
	public ActionGetGroupInfo()
		{}

	public void doAction()
		throws SQLException
	{
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");

		query = "SELECT enable, title FROM contract_group ORDER BY id";

		ResultSet rs = executeQuery(query);

		while(rs.next())
		{
			Element element = createElement(data,"row");
			element.setAttribute("f0",(rs.getInt(1)==1)?"true":"false");
			element.setAttribute("f1",rs.getString(2));
		}
		rs.close();
	}
}
