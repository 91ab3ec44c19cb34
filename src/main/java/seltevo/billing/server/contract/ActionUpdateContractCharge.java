/*
 * Calls the inherited updateContractChargeOrPayment with code 2; the payment action passes 1.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionUpdateContractCharge extends ActionBase {

	public void doAction() throws SQLException {

		updateContractChargeOrPayment(2);

	}
}
