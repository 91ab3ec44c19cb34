/*
 * Lists a contract's services ordered by start date, optionally limited to one module. When a
 * module is given, it also reports that module's package_client value on a contract element.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractServices extends ActionBase {
  public void doAction() throws SQLException {
    int cid = getIntParameter( "cid", -1 );
    // mid is optional. With the default of -1, there is no module filter and no module lookup.
    int mid = getIntParameter( "mid", -1 );
    if( cid < 0 ) return;

    Element table = createElement( rootNode, "table" );
    Element data = createElement( table, "data" );

    query =
        new StringBuffer().
        append( "SELECT t1.id, t2.title, t1.date1, t1.date2, t1.comment " ).
        append( "FROM contract_service as t1, service as t2 WHERE t1.sid=t2.id and t1.cid=? " ).
        append( mid > 0 ? " and t2.mid=? " : "" ).
        append( "ORDER BY t1.date1" ).
        toString();
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    if( mid > 0 ) ps.setInt( 2, mid );
    ResultSet rs = ps.executeQuery();
    while( rs.next() ) {
      Element row = createElement( data, "row" );
      row.setAttribute( "f0", rs.getString( 1 ) );
      row.setAttribute( "f1", rs.getString( 2 ) );
      row.setAttribute( "f2", period( rs.getDate( 3 ), rs.getDate( 4 ) ) );
      row.setAttribute( "f3", rs.getString( 5 ) );
    }
    rs.close();


    Element contract = createElement( rootNode, "contract" );
    
    // This check is mid > -1, not > 0. So mid=0 skips the service filter but still queries the
    // module with id 0.
    if( mid > -1 ) {
      query =
          "SELECT package_client "
          + "FROM module WHERE id=?";
      ps = getPreparedStatement( query );
      ps.setInt( 1, mid );
      rs = ps.executeQuery();
      while( rs.next() ) {
        contract.setAttribute( "package", rs.getString( 1 ) );
      }
      rs.close();
    }

  }
}
