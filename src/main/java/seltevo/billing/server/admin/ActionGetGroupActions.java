/*
 * Collects the module action ids granted to group gid in user_group_access and hands them to the
 * inherited getModulesActions. Without a positive gid nothing is produced.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class ActionGetGroupActions
	extends ActionBase
{
	public ActionGetGroupActions()
		{}

	public void doAction()
		throws SQLException
	{
		int gid = getIntParameter("gid", -1);

		if (gid>0)
		{
			query = "SELECT ma_id FROM user_group_access WHERE gr_code=?";
                        ps = getPreparedStatement(query);
                        ps.setInt(1, gid);

			// Ids are read with getString, so getModulesActions receives String values.
			Vector groupActions = new Vector();
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				groupActions.add(rs.getString(1));

			getModulesActions(groupActions);
		}
	}
}
