/*
 * Only reads data: lists the contract_delete rules for the requested type_con as service elements
 * under a single rule element. Both dates pass through formatDate.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionDeleteRule extends ActionBase
{

	public void doAction() throws SQLException {
		String type = getParameter("type");

		// Without a type, no rule element is created at all.
		if (type == null) 
		{
			return;
		}
		
		Element rule = createElement(rootNode, "rule");

		query =
			new StringBuffer()
				.append("SELECT id, name, date1, date2, param1, param2, comment ")
				.append("FROM contract_delete WHERE type_con=?").toString();

		ps = getPreparedStatement(query);
		ps.setString(1, type);

		ResultSet rs = ps.executeQuery();

		// Each matching row becomes one service child; if no rows match, the rule element is left
		// empty.
		while (rs.next()) 
		{
			Element service = createElement(rule, "service");

			service.setAttribute("id", rs.getString(1));
			service.setAttribute("name", rs.getString(2));
			service.setAttribute("date1", formatDate(rs.getDate(3)));
			service.setAttribute("date2", formatDate(rs.getDate(4)));
			service.setAttribute("param1", rs.getString(5));
			service.setAttribute("param2", rs.getString(6));
			service.setAttribute("comment", rs.getString(7));
		}
		rs.close();
	}
}
