/*
 * Deletes a contract pattern and its linked service rows, both keyed by the same pid.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteContractPattern extends ActionBase {
  public void doAction() throws SQLException {
    int pid = getIntParameter( "pid", -1 );

    // Only positive ids trigger any delete; otherwise the request does nothing.
    if( pid > 0 ) {
      query = "DELETE FROM contract_pattern WHERE id=?";
      ps = getPreparedStatement( query );
      ps.setInt( 1, pid );
      ps.executeUpdate();

      query = "DELETE FROM contract_pattern_services WHERE pid=?";
      ps = getPreparedStatement( query );
      ps.setInt( 1, pid );
      ps.executeUpdate();
    }
  }
}
