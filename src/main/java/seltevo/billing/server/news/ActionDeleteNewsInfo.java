/*
 * Deletes one news entry by the id in the "nid" parameter. A negative id, including the -1
 * fallback, stops the action before any SQL runs.
 */
package seltevo.billing.server.news;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionDeleteNewsInfo extends ActionBase
{
    @Override
    public void doAction () throws SQLException
    {
	int nid = getIntParameter("nid", -1);
	if (nid < 0) return;
	query = "DELETE FROM news WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, nid);
	ps.executeUpdate();
    }
}
