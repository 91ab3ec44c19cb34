/*
 * Replaces a user's directly granted actions and group memberships together: for user_user_access
 * and then user_group_member, it deletes all rows for uid and inserts one row per comma-separated
 * id in actions or groups.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Action - updateUserActionsAndGroups
 */

public class ActionUpdateUserActionsAndGroups extends ActionBase {
	public void doAction() throws SQLException {
		int uid = getIntParameter("uid", -1);
		String actions = getParameter("actions", null);
		String groups = getParameter("groups", null);

		// Both lists must be present. An empty string clears that set, while a missing one aborts
		// before any delete.
		if (uid <= 0 || actions == null || groups == null)
			return;

		query = "DELETE FROM user_user_access WHERE user_id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, uid);
		ps.executeUpdate();

		// One prepared statement serves every insert, with uid bound once and only the second
		// value changing. Tokens are trimmed, so "3, 7" inserts 3 and 7.
		query = "INSERT INTO user_user_access VALUES ( ?, ? )";
		ps = getPreparedStatement(query);
		ps.setInt(1, uid);

		StringTokenizer st = new StringTokenizer(actions, ",");
		while (st.hasMoreTokens()) {
			String actionId = st.nextToken().trim();

			ps.setString(2, actionId);
			ps.executeUpdate();
		}

		query = "DELETE FROM user_group_member WHERE user_id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, uid);
		ps.executeUpdate();

		query = "INSERT INTO user_group_member VALUES ( ?, ? )";
		ps = getPreparedStatement(query);
		ps.setInt(1, uid);

		st = new StringTokenizer(groups, ",");
		while (st.hasMoreTokens()) {
			String groupId = st.nextToken().trim();

			ps.setString(2, groupId);
			ps.executeUpdate();
		}
	}
}
