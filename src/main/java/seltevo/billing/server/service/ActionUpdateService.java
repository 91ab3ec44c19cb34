/*
 * Inserts a service row when id is "new", or otherwise updates the row with that id, setting its
 * title and its module id mid.
 */
package seltevo.billing.server.service;

import java.sql.SQLException;

public class ActionUpdateService extends ActionBase {

	public void doAction() throws SQLException {
		String id = getParameter("id");
		String title = getParameter("title");
		int mid = getIntParameter("mid", -1);

		if (id != null && title != null && mid >= 0) {
			// A blank or whitespace-only title is stored as a fixed placeholder text; any other
			// title is stored trimmed.
			title = title.trim().length() == 0 ? "не определенно" : title.trim();

			if ("new".equals(id)) {
				query = "INSERT INTO service ( title, mid ) VALUES ( ?, ? )";
				ps = getPreparedStatement(query);
				ps.setString(1, title);
				ps.setInt(2, mid);
				ps.executeUpdate();
			} else {
				query = "UPDATE service set title=?, mid=? WHERE id=?";
				ps = getPreparedStatement(query);
				ps.setString(1, title);
				ps.setInt(2, mid);
				ps.setString(3, id);
				ps.executeUpdate();
			}
		}
	}
}
