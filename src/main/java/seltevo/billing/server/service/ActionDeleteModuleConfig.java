/*
 * Deletes one module configuration by config_id. Both config_id and mid must be non-negative, but
 * only config_id picks the row.
 */
package seltevo.billing.server.service;

import java.sql.SQLException;

public class ActionDeleteModuleConfig extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	int config_id = getIntParameter("config_id", -1);
	int mid = getIntParameter("mid", -1);
	if (mid < 0 || config_id < 0)
	    return;

	query = "DELETE FROM module_config WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, config_id);
	ps.executeUpdate();
    }
}
