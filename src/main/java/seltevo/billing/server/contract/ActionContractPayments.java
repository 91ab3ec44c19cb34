/*
 * Lists a contract's payments between two dates and sums their amounts. doAction parses date1 and
 * date2 from the request and passes them, along with the cid value, to balance. balance joins each
 * payment with its type to get a title and flag. It writes one row per payment and puts the
 * running total on the table element.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

public class ActionContractPayments extends ActionBase {
  public void doAction() throws SQLException {
    Calendar d1 = TimeUtils.convertStringToCalendar( getParameter( "date1" ) );
    Calendar d2 = TimeUtils.convertStringToCalendar( getParameter( "date2" ) );

    balance( cid, d1, d2 );
  }

  /**
   * Both dates are inclusive, and rows are sorted by date, then by payment type. The total is
   * accumulated as a float, so decimal amounts may pick up rounding error.
   */
  public void balance( int cid, Calendar date1, Calendar date2 ) throws SQLException {
    Element table = createElement( rootNode, "table" );
    Element data = createElement( table, "data" );
    float summa = 0;

    query =
        "SELECT t1.id, t2.title, comment, dt, summa, t2.flag "
        + "FROM contract_payment as t1, contract_payment_types as t2 "
        + "WHERE t1.pt=t2.id AND cid=? AND dt>=? AND dt<=? "
        + "ORDER BY dt, pt";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    ps.setDate( 2, convertDateToSQL( date1.getTime() ) );
    ps.setDate( 3, convertDateToSQL( date2.getTime() ) );
    ResultSet rs = ps.executeQuery();
    while( rs.next() ) {
      //f0 - id платежа
      //f1 - флаг типа платежа
      //f2 - дата платежа
      //f3 - сумма платежа
      //f4 - тип платежа
      //f5 - комментарий

      summa += rs.getFloat( 5 );

      Element row = createElement( data, "row" );
      row.setAttribute( "f0", rs.getString( 1 ) );
      row.setAttribute( "f1", rs.getString( 6 ) );
      row.setAttribute( "f2", formatDate( rs.getDate( 4 ) ) );
      row.setAttribute( "f3", rs.getString( 5 ) );
      row.setAttribute( "f4", rs.getString( 2 ) );
      row.setAttribute( "f5", rs.getString( 3 ) );
    }
    rs.close();

    // The total is 0.0 when no payments fall in the range.
    table.setAttribute( "summa", String.valueOf( summa ) );
  }
}
