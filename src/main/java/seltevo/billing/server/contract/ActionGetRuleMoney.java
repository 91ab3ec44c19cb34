/*
 * Lists every row of contract_delete_money as a service element under rule. The two dates pass
 * through the inherited formatDate; the other columns are copied as strings.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetRuleMoney extends ActionBase {
	public void doAction() throws SQLException {
		Element rule = createElement(rootNode, "rule");

		// No WHERE or ORDER BY, so all rules come back in whatever order the database returns
		// them.
		query = "SELECT id, name, date1, date2, money, gr, time, comment FROM contract_delete_money ";
		ps = getPreparedStatement(query);
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			Element service = createElement(rule, "service");
			service.setAttribute("id", rs.getString(1));
			service.setAttribute("name", rs.getString(2));
			service.setAttribute("date1", formatDate(rs.getDate(3)));
			service.setAttribute("date2", formatDate(rs.getDate(4)));
			service.setAttribute("money", rs.getString(5));
			service.setAttribute("gr", rs.getString(6));
			service.setAttribute("time", rs.getString(7));
			service.setAttribute("comment", rs.getString(8));
		}
		rs.close();
	}
}
