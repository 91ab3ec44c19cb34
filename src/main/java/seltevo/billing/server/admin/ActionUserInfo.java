/*
 * Adds a user element under the response root, carrying login, name, descr and laf from the user
 * row with the given id.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionUserInfo extends ActionBase {
	

	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);
		// Without id the action sets an error status and creates no element.
		if (id == -1) {
			setErrorStatus("Не достаточно параметров для выполнения запроса");
			return;
		}
		Element user = createElement(rootNode, "user");

		query = "SELECT login, name, descr, laf FROM user WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		// If no row matches, the user element stays in the response with no attributes.
		while (rs.next()) {
		    user.setAttribute( "login", rs.getString(1) );
		    user.setAttribute( "name", rs.getString(2) );
		    user.setAttribute( "descr", rs.getString(3) );
		    user.setAttribute( "laf", rs.getString(4) );
		}
		rs.close();
	}
	
}
