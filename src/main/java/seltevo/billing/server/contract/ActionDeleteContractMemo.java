/*
 * Deletes one contract_comment row by id.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteContractMemo extends ActionBase {
  public void doAction() throws SQLException {
    int id = getIntParameter( "id", -1 );

    // No guard is applied, so with no id the delete runs with -1.
    query = "DELETE FROM contract_comment WHERE id=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, id );
    ps.executeUpdate();
  }
}
