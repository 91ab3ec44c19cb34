/*
 * Delegates to the shared deleteContractChargeOrPayment helper with selector 1; the charge variant
 * passes 2.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteContractPayment extends ActionBase {
  public void doAction() throws SQLException {
    deleteContractChargeOrPayment( 1 );
  }
}
