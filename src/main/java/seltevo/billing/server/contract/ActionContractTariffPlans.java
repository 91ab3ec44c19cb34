/*
 * Lists every tariff-plan period of one contract, ordered by start and end date. It writes each
 * row twice: as a contract/tariffPlan element with raw ids and dates, and as a table row with the
 * plan title and a formatted period. It finishes by emitting the full tariff-plan list.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractTariffPlans extends ActionBase {
  public void doAction() throws SQLException {
    int cid = getIntParameter( "cid", -1 );
    if( cid < 0 ) return;

    Element contract = createElement( rootNode, "contract" );
    Element table = createElement( rootNode, "table" );
    Element data = createElement( table, "data" );

    // A LEFT JOIN keeps periods whose tpid has no matching tariff_plan. Their title column is then
    // null, so f2 is empty or absent.
    query =
        "SELECT t1.id, t1.tpid, t2.title, t1.date1, t1.date2, t1.comment "
        + "FROM contract_tariff AS t1 "
        + "LEFT JOIN tariff_plan AS t2 ON t1.tpid=t2.id "
        + "WHERE t1.cid=? ORDER BY date1, date2";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    ResultSet rs = ps.executeQuery();
    while( rs.next() ) {
      Element tariffPlan = createElement( contract, "tariffPlan" );
      tariffPlan.setAttribute( "id", rs.getString( 1 ) );
      tariffPlan.setAttribute( "tpid", rs.getString( 2 ) );
      tariffPlan.setAttribute( "date1", formatDate( rs.getDate( 4 ) ) );
      tariffPlan.setAttribute( "date2", formatDate( rs.getDate( 5 ) ) );
      tariffPlan.setAttribute( "comment", rs.getString( 6 ) );

      Element row = createElement( data, "row" );
      row.setAttribute( "f0", rs.getString( 1 ) );
      row.setAttribute( "f1", rs.getString( 2 ) );
      row.setAttribute( "f2", rs.getString( 3 ) );
      row.setAttribute( "f3", period( rs.getDate( 4 ), rs.getDate( 5 ) ) );
      row.setAttribute( "f4", rs.getString( 6 ) );
    }
    rs.close();

    listTariffPlans();
  }
}
