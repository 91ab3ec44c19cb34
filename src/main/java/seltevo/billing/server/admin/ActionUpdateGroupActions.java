/*
 * Replaces the whole set of action ids granted to a user group: it deletes every user_group_access
 * row for gid, then inserts one row per comma-separated entry in actions.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 *  Action - updateGroupActions
*/

public class ActionUpdateGroupActions extends ActionBase
{
	public void doAction() throws SQLException
	{
		int gid = getIntParameter("gid", -1);
		String actions = getParameter("actions", null);

		// A non-positive gid or a missing actions list leaves the rows untouched and sets no
		// error.
		if (gid <= 0 || actions == null) return;

		query = "DELETE FROM user_group_access WHERE gr_code=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, gid);
		ps.executeUpdate();

		query = "INSERT INTO user_group_access VALUES(?, ?)";
		ps = getPreparedStatement(query);
		ps.setInt(1, gid);

		// An empty actions string yields no tokens, which leaves the group with no access rows.
		StringTokenizer st = new StringTokenizer(actions, ",");
		while(st.hasMoreTokens())
		{
			String actionId = st.nextToken().trim();

			ps.setString(2, actionId);
			ps.executeUpdate();
		}
	}
}
