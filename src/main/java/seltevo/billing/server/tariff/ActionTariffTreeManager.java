/*
 * Dispatches tariff tree commands to TariffTreeBuilder. get looks up the tree id for a mode and
 * param; new creates a tree from the module ids of getMidsList and links it to mode and param;
 * info describes a tree; delete removes one. Results go back as an id attribute on rootNode, or,
 * for delete, as an error status when the returned report is not empty.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;
import java.util.Vector;

public class ActionTariffTreeManager extends ActionBase {
    
    public void doAction() throws SQLException {

        String command = getParameter("command");

        int mode = getIntParameter("mode", -1);
        int param = getIntParameter("param", -1);
        int parent = getIntParameter("parent", -1);
        int tree_id = getIntParameter("tree_id", -1);
        TariffTreeBuilder ttb = new TariffTreeBuilder(con);

        if (command.equals("get") && mode > 0 && param > 0) {
            int tree_code = ttb.getTree(mode, param);
            rootNode.setAttribute("id", String.valueOf(tree_code));

        } else if (command.equals("new") && mode > 0 && param > 0 && parent >= 0) {
            Vector mids = getMidsList();
            tree_id = ttb.createTree(parent, mids);

            if (tree_id > 0) {
                ttb.linkTree(tree_id, mode, param);
                rootNode.setAttribute("id", String.valueOf(tree_id));
            }
        } else if (command.equals("info") && tree_id > 0) {
            ttb.getTreeInfo(tree_id, rootNode);

        } else if (command.equals("delete") && tree_id > 0) {
            String report = ttb.deleteTree(tree_id);
            if (report.length() != 0) {
                setErrorStatus(report);
            }
        }
    }
}
