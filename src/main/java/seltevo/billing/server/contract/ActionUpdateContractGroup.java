/*
 * Adds contract id to group number value by setting that bit in its gr bitmask, keeping existing
 * bits.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionUpdateContractGroup extends ActionBase {

  public void doAction() throws SQLException {

	int id = getIntParameter("id", -1);
	int value = getIntParameter("value", -1);

	if ( id < 0 || value < 0) return;
	
	// Example: value 3 ORs in 8, so gr 1 becomes 9.
	query = "UPDATE contract SET gr=gr|(1<<?) WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, value);
	ps.setInt(2, id);
	ps.executeUpdate();

  }
}
