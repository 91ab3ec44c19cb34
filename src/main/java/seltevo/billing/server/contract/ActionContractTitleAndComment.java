/*
 * Emits a contract's title and comment as attributes of one contract element. If no row is found,
 * the element is left empty.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractTitleAndComment extends ActionBase {
  public void doAction() throws SQLException {
    int cid = getIntParameter( "cid", -1 );
    if( cid < 0 ) return;

    Element contract = createElement( rootNode, "contract" );

    query = "SELECT title, comment FROM contract WHERE id=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    ResultSet rs = ps.executeQuery();
    while( rs.next() ) {
      contract.setAttribute( "title", rs.getString( 1 ) );
      contract.setAttribute( "comment", rs.getString( 2 ) );
    }
    rs.close();
  }
}
