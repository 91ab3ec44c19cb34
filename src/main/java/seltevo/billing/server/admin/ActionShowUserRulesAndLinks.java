/*
 * Reads the access tree from the request attribute AccessTree and five text parameters (group,
 * module, action, detail and user name), each defaulting to an empty string when absent.
 */
package seltevo.billing.server.admin;

import seltevo.billing.server.ATree;

import java.sql.SQLException;

public class ActionShowUserRulesAndLinks extends ActionBase{

    public void doAction() throws SQLException {
        ATree accessTree = (ATree)request.getAttribute("AccessTree");
        String group_name = getParameter("group_name", "");
        String module_name = getParameter("module_name", "");
        String action = getParameter("action", "");
        String detail = getParameter("detail", "");
        String user_name = getParameter("user_name", "");
    }
}
