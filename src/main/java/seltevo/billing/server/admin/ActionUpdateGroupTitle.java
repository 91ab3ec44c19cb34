/*
 * Adds a user_group row when id is absent or negative, otherwise renames the group whose gr_code
 * equals id; a missing title changes nothing.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

/**
 *  Action - updateGroupTitle
 */

public class ActionUpdateGroupTitle extends ActionBase
{
	public void doAction() throws SQLException
	{
		int id = getIntParameter("id", -1);
		String title = getParameter("title", null);

		if (title == null) return;

		// The fallback of -1 means an omitted id takes the insert path.
		if (id < 0)
		{
			query = "INSERT INTO user_group ( gr_name ) VALUES ( ? )";
			ps = getPreparedStatement(query);
			ps.setString(1, title);
			ps.executeUpdate();
		}
		else
		{
			query = "UPDATE user_group SET gr_name=? WHERE gr_code=?";
			ps = getPreparedStatement(query);
			ps.setString(1, title);
			ps.setInt(2, id);
			ps.executeUpdate();

		}
	}
}
