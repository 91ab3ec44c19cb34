/*
 * Calls TariffTreeBuilder.addMTreeItems for tree_id and mid under rootNode, passing true and 0,
 * only when both ids are positive.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionGetMtree extends ActionBase {

	public void doAction() throws SQLException {

		int tree_id = getIntParameter("tree_id", -1);
		int mid = getIntParameter("mid", -1);
		if (tree_id > 0 && mid > 0) {
			new TariffTreeBuilder(con).addMTreeItems(tree_id, mid, rootNode, true, 0);
		}
	}
}
