package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionUpdateContractPayment extends ActionBase {

	public void doAction() throws SQLException {

		// Shares the helper with ActionUpdateContractCharge, which passes 2 instead of 1.
		updateContractChargeOrPayment(1);

	}
}
