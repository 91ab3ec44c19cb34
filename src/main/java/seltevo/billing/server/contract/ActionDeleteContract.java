/*
 * Removes a single contract by handing its id to ContractRemover. Any error text the remover
 * returns becomes the request's error status.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;
import java.util.Vector;

public class ActionDeleteContract extends ActionBase {
  public void doAction() throws SQLException {
    int cid = getIntParameter( "cid", -1 );
    // The flag passed on is true when the save parameter is absent or 0, and false for any other
    // value.
    boolean save = getIntParameter( "save", 0 ) == 0;
    if( cid < 0 ) return;

    // The single id is wrapped in a Vector because removeContracts takes a collection of ids.
    Vector CID = new Vector();
    CID.addElement( new Integer( cid ) );
    
    ContractRemover cr = new ContractRemover( setup, con );
    String error = cr.removeContracts( CID, save );

    if( error != null && error.length() > 0 ) {
      setErrorStatus( error );
    }
  }
}
