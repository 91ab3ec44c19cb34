/*
 * Builds a nested item tree from mail_list, starting at rows whose up is 0 and descending through
 * the rows that name each item as their up.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetEmailTree extends ActionBase {
	@Override
	public void doAction() throws SQLException {
		Element tree = createElement(rootNode, "tree");
		String table = "mail_list";

		addChilds(0, tree, table);
	}

	/**
	 * Works depth-first: each child's subtree is finished before the next sibling, and siblings
	 * come sorted by title.
	 */
	void addChilds(int up, Element mainNode, String table) throws SQLException {
		query = new StringBuffer().append(
				"SELECT id, title, flag, type FROM ").append(table).append(
				" WHERE up=? ORDER BY title").toString();
		Element item;

		ps = getPreparedStatement(query);
		ps.setInt(1, up);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			item = createElement(mainNode, "item");
			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
			item.setAttribute("type", rs.getString(4));

			// Only a nonzero type makes a row a branch; a type-0 row stays a leaf even if other
			// rows name it as up.
			if (rs.getInt(4) != 0) {
				addChilds(rs.getInt(1), item, table);
			}

		}
		rs.close();
	}

}
