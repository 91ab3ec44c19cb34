/*
 * Deletes one service row by "id". A negative id, including the -1 fallback, does nothing.
 */
package seltevo.billing.server.service;

import java.sql.SQLException;

public class ActionDeleteService extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	int id = getIntParameter("id", -1);
	if (id < 0) return;

	query = "DELETE FROM service WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, id);
	ps.executeUpdate();
    }
}
