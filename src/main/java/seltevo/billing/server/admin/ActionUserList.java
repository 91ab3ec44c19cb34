/*
 * Adds a users element under the response root with one user child per user row, ordered by login,
 * each carrying id, login, name and descr.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionUserList extends ActionBase {
	

	public void doAction() throws SQLException {
		Element users = createElement(rootNode, "users");

		query = "SELECT id, login, name, descr FROM user ORDER BY login";
		ResultSet rs = executeQuery(query);
		while (rs.next()) {
			Element user = createElement(users, "user");
			
			user.setAttribute( "id", rs.getString(1) );
			user.setAttribute( "login", rs.getString(2) );
			user.setAttribute( "name", rs.getString(3) );
			user.setAttribute( "descr", rs.getString(4) );
			// title repeats the name column, so name and title always hold the same value.
			user.setAttribute( "title", rs.getString(3) );
		    
		}
		rs.close();
	}
	
}
