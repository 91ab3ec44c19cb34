/*
 * Applies one edit to a tariff tree node through TariffTreeBuilder, chosen by command: delete,
 * create, update or setpos. Each command runs only when its own ids and data are present and in
 * range. create reports the new node id on rootNode, and an unknown command or a failed check does
 * nothing.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionModifTariffNode extends ActionBase {

	public void doAction() throws SQLException {

		String command = getParameter("command");

		int id = getIntParameter("id", -1);
		int parent = getIntParameter("parent", -1);
		int mtree_id = getIntParameter("mtree_id", -1);
		String type = getParameter("type");
		String data = getParameter("data");
		
		TariffTreeBuilder ttb = new TariffTreeBuilder(con);
		
		if (command != null) {

			if (command.equals("delete") && id > 0) {
				ttb.deleteMtreeNode(id);

			} else if (command.equals("create") && type != null && parent >= 0 && mtree_id > 0) {
				int node_id = ttb.createMtreeNode(mtree_id, parent, type);
				rootNode.setAttribute("id", String.valueOf(node_id));

			} else if (command.equals("update") && data != null && id > 0) {
				ttb.updateMtreeNode(id, data);

			} else if (command.equals("setpos") && id > 0) {
				int pos = getIntParameter("pos", -1);
				if (pos >= 0) {
					ttb.setNodePos(id, pos);
				}
			}
		}
	}
}
