/*
 * Passes table contract and column date1 to the inherited updateData helper.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionUpdateContractDate1 extends ActionBase {

  public void doAction() throws SQLException {

	updateData("contract","date1");

  }
}
