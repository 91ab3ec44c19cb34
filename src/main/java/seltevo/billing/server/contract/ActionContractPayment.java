package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractPayment extends ActionBase {
  /**
   * Returns one contract payment for editing. The payment-type list is always emitted before the
   * id check, so a request without an id still gets that list.
   */
  public void doAction() throws SQLException {
    listPaymentTypes( null, 1 );

    int id = getIntParameter( "id", -1 );
    if( id < 0 ) return;

    Element payment = createElement( rootNode, "payment" );

    // MySQL format gives two decimals with thousands commas, and replace removes the commas. For
    // example, 1234.5 becomes "1234.50".
    query = "SELECT pt, comment, dt, replace( format( summa, 2 ), ',', '' ) as s FROM contract_payment WHERE id=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, id );
    ResultSet rs = ps.executeQuery();
    while( rs.next() ) {
      payment.setAttribute( "date", formatDate( rs.getDate( "dt" ) ) );
      payment.setAttribute( "pt", rs.getString( "pt" ) );
      payment.setAttribute( "summa", rs.getString( "s" ) );
      payment.setAttribute( "comment", rs.getString( "comment" ) );
    }
    rs.close();
  }
}
