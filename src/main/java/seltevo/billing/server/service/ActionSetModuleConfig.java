/*
 * Makes one configuration the active one for a module by clearing every active flag for that mid
 * and then setting the flag on config_id.
 */
package seltevo.billing.server.service;

import java.sql.SQLException;

public class ActionSetModuleConfig extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	// A missing config_id defaults to 0 and still passes the check, so id 0 is activated.
	int config_id = getIntParameter("config_id", 0);
	int mid = getIntParameter("mid", -1);
	if (config_id < 0 || mid <0)
	    return;

	// Clearing first keeps at most one active configuration per module. ActionModuleInfo reads
	// only one active row.
	query = "UPDATE module_config SET active=0 WHERE active=1 and mid=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, mid);
	ps.executeUpdate();

	query = "UPDATE module_config SET active=1 WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, config_id);
	ps.executeUpdate();
    }
}
