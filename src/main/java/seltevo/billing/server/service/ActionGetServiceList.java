/*
 * Checks that mid is non-negative and passes it, with the optional title parameter, to
 * buildServiceList, which writes the result under the root node.
 */
package seltevo.billing.server.service;

import java.sql.SQLException;

public class ActionGetServiceList extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	String title = getParameter("title");
	int mid = getIntParameter("mid", -1);
	if (mid < 0)
	    return;

	buildServiceList(rootNode, mid, title);
    }
}
