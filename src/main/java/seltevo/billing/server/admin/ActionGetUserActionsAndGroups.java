/*
 * For a positive uid, passes the module action ids granted directly to that user to the inherited
 * getModulesActions. It then lists every user group as an "item", marked selected="1" when the
 * user is a member. The membership list is read before the group list, so each group can be
 * checked as it is emitted.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionGetUserActionsAndGroups
	extends ActionBase
{
	public ActionGetUserActionsAndGroups()
		{}

	public void doAction()
		throws SQLException
	{
		int uid = getIntParameter("uid", -1);

		if (uid > 0)
		{
			query = "SELECT ma_id FROM user_user_access WHERE user_id=?";
                        ps = getPreparedStatement(query);                        
                        ps.setInt(1, uid);

			Vector userActions = new Vector();
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				userActions.add( rs.getString(1) );

			getModulesActions(userActions);

			query = "SELECT gr_code FROM user_group_member WHERE user_id=?";
                        ps = getPreparedStatement(query);
                        ps.setInt(1, uid);
			rs = ps.executeQuery();

			Vector userGroups = new Vector();
			while (rs.next())
				userGroups.add( rs.getString(1) );

			Element groups = createElement(rootNode, "groups");

			query = "SELECT gr_code, gr_name FROM user_group";
                        ps = getPreparedStatement(query);
                        rs = ps.executeQuery();

			while(rs.next())
			{
				Element item = createElement(groups, "item");
				String groupID = rs.getString(1);
				item.setAttribute("id", groupID);
				item.setAttribute("title", rs.getString(2));
				// Both sides are compared as strings because gr_code is read with getString in
				// both queries, so Vector.contains matches equal text such as "12".
				if (userGroups.contains(groupID))
					item.setAttribute("selected", "1");
			}
		}
	}
}
