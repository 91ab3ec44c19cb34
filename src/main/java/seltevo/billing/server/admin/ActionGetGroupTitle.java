/*
 * Looks up the name of the user group given by the "id" parameter and sets it as the title
 * attribute of a "group" element. The element is always created, and it stays without a title when
 * no row matches.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetGroupTitle
	extends ActionBase
{
	public ActionGetGroupTitle()
		{}

	public void doAction()
		throws SQLException
	{
		int id = getIntParameter("id", -1);

		Element group = createElement(rootNode, "group");
		query = "SELECT gr_name FROM user_group WHERE gr_code=?";
                ps = getPreparedStatement(query);
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();

		while(rs.next())
			group.setAttribute("title",rs.getString(1));
		rs.close();
	}
}
