/*
 * Loads one contract tariff-plan entry for editing, then lists all tariff plans. Unlike the
 * service editor, when id is "new" no tariffPlan element is created at all.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractTariffPlan extends ActionBase {
  public void doAction() throws SQLException {
    String id = getParameter( "id" );
    if( id == null ) return;

    if( !"new".equals( id ) ) {
      Element tariffPlan = createElement( rootNode, "tariffPlan" );
      query =
          "SELECT tpid, comment, date1, date2 " +
          "FROM contract_tariff where id=?";
      ps = getPreparedStatement( query );
      ps.setString( 1, id );
      ResultSet rs = ps.executeQuery();
      while( rs.next() ) {
        tariffPlan.setAttribute( "tpid", rs.getString( "tpid" ) );
        tariffPlan.setAttribute( "date1", formatDate( rs.getDate( "date1" ) ) );
        tariffPlan.setAttribute( "date2", formatDate( rs.getDate( "date2" ) ) );
        tariffPlan.setAttribute( "comment", rs.getString( "comment" ) );
      }
      rs.close();
    }

    // This runs whether or not a plan was loaded, so the choice list is always present.
    listTariffPlans();
  }
}
