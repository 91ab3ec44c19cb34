/*
 * Delegates to the shared deleteContractChargeOrPayment helper with selector 2; the payment
 * variant passes 1.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteContractCharge extends ActionBase {
  public void doAction() throws SQLException {
    deleteContractChargeOrPayment( 2 );
  }
}
