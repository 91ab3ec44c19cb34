/*
 * Hands the whole response to the inherited getPackageName, called with 0.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionGetPackageName extends ActionBase{
    public void doAction() throws SQLException{
		getPackageName(0);
	}
}
