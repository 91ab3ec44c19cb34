/*
 * Lists module actions from user_module_action as item elements under an actions node, sorted by
 * description. It returns either all of them or only those of the one module named by the mod
 * parameter.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionModuleAct extends ActionBase {
    public void doAction() throws SQLException {
        //mod==NULL, то возвращает существующие пары (мод,разделитель+действие)
        //mod=="..." возвращает действия для данного модуля
        String mod = getParameter("mod");
        Element actions = createElement(rootNode, "actions");

        if (mod==null)
            query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
        else
            query = "SELECT id, description, module, action FROM user_module_action WHERE module=? ORDER BY description";

        ps = getPreparedStatement(query);
        // Only the filtered query has a placeholder, so binding must follow the same null test
        // that chose the query.
        if (mod!=null)
            ps.setString(1, mod);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Element element = createElement(actions, "item");
            element.setAttribute("id", rs.getString(1));
            // The title joins module and action, e.g. module "contract" and action "view" give
            // "contract + view".
            element.setAttribute("title", rs.getString(3) + " + " + rs.getString(4));
            element.setAttribute("mod", rs.getString(3));
            element.setAttribute("act", rs.getString(4));
            element.setAttribute("des", rs.getString(2));
        }
        rs.close();
    }
}
