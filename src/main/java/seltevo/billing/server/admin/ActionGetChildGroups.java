/*
 * Lists the user groups that may be shown as children of group gid, marking with selected="1"
 * those already linked to it in user_group_entry. The group itself and every ancestor that
 * getParents finds are left out of the list. Nothing is written when gid is missing or not
 * positive.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.w3c.dom.Element;

public class ActionGetChildGroups
	extends ActionBase
{
	public ActionGetChildGroups()
		{}

	public void doAction()
		throws SQLException
	{
		ResultSet rs;

		int gid = getIntParameter("gid", -1);

		if (gid > 0)
		{
			query = "SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?";
                        ps = getPreparedStatement(query);
                        ps.setInt(1, gid);

			HashSet<Integer> childs = new HashSet<Integer>();
			rs = ps.executeQuery();
			while(rs.next())
				childs.add(Integer.valueOf(rs.getInt(1)));

			// The set is seeded with gid so the group never lists itself. getParents then adds
			// each ancestor to the same set.
			HashSet<Integer> inadmChilds = new HashSet<Integer>();
			inadmChilds.add(Integer.valueOf(gid));
			inadmChilds = getParents(inadmChilds,gid);

			Element groups = createElement(rootNode, "groups");
			query = "SELECT gr_code, gr_name FROM user_group";
                        ps = getPreparedStatement(query);
                        rs = ps.executeQuery();
			while(rs.next())
			{
				int code = rs.getInt(1);
				Integer icode = Integer.valueOf(code);
				String title = rs.getString(2);

				if (!inadmChilds.contains(icode))
				{
					Element item = createElement(groups, "item");
					item.setAttribute("id", String.valueOf(code));
					item.setAttribute("title", title);
					 if (childs.contains(icode))
					 	item.setAttribute("selected","1");
				}
			}
		}
	}

	/**
	 * Walks up the parent chain one link at a time. It reads the first parent row of gid, adds
	 * that parent to the set and recurses from it. A parent code of 0 or less ends the walk, and a
	 * code already in the set stops the recursion, so a chain that loops still terminates.
	 * Example: seeded with 5, with links 5→3, 3→1 and 1→0, the result is {5,3,1}. The passed set
	 * itself is filled and returned.
	 */
	protected HashSet getParents(HashSet parents, int gid)
		throws SQLException
	{
		query = "SELECT parent_gr_code FROM user_group_entry WHERE gr_code=? LIMIT 1";
                ps = getPreparedStatement(query);
                ps.setInt(1, gid);
		ResultSet rs = ps.executeQuery();

		while(rs.next())
		{
			int parent_code = rs.getInt(1);

			if (parent_code > 0)
			{
				Integer pcode = Integer.valueOf(parent_code);
				if (!parents.contains(pcode))
				{
					parents.add(pcode);
					parents = getParents(parents, parent_code);
				}
			}
		}

		return parents;
	}
}
