/*
 * Loads one contract-service entry for editing, or, when id is "new", only an empty service
 * element. In both cases it then emits the list of services to choose from, headed by a prompt
 * label.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractService extends ActionBase {
  public void doAction() throws SQLException {
    String id = getParameter( "id" );
    if( id == null ) return;

    Element service = createElement( rootNode, "service" );
    // For "new", the lookup is skipped and the service element is left without attributes. The id
    // is bound as a string because it arrives as one.
    if( !"new".equals( id ) ) {
      query = "SELECT sid, date1, date2, comment FROM contract_service where id=?";
      ps = getPreparedStatement( query );
      ps.setString( 1, id );

      ResultSet rs = ps.executeQuery();
      while( rs.next() ) {
        service.setAttribute( "sid", rs.getString( "sid" ) );
        service.setAttribute( "date1", formatDate( rs.getDate( "date1" ) ) );
        service.setAttribute( "date2", formatDate( rs.getDate( "date2" ) ) );
        service.setAttribute( "comment", rs.getString( "comment" ) );
      }
      rs.close();
    }

    listServices( "Выберите услугу" );
  }
}
