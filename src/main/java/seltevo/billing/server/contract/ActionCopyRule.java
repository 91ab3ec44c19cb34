/*
 * Loads one rule from contract_delete by the tcid parameter and writes it as a rule/service
 * element, with formatted dates. This lets the client prefill a copy.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionCopyRule extends ActionBase {
    public void doAction() throws SQLException {
        int tcid = getIntParameter( "tcid", -1 );

        // When tcid is absent or negative, nothing is written, not even the rule element.
        if( tcid < 0 ) return;

        Element rule = createElement( rootNode, "rule" );
        query="SELECT id, name,date1,date2, param1,param2, comment,type_con from contract_delete  where id=?";
        ps = getPreparedStatement( query );
        ps.setInt( 1, tcid );

        ResultSet rs = ps.executeQuery();

        // One service child is written for each matching row. Its attribute names follow the
        // column names.
        while( rs.next() ) {
            Element service = createElement( rule, "service" );

            service.setAttribute( "id", rs.getString( 1 ) );
            service.setAttribute( "name", rs.getString( 2 ) );
            service.setAttribute( "date1", formatDate(rs.getDate(3))  );
            service.setAttribute( "date2",formatDate(rs.getDate(4)) );
            service.setAttribute( "param1", rs.getString( 5 ) );
            service.setAttribute( "param2", rs.getString( 6 ) );
            service.setAttribute( "comment", rs.getString( 7 ) );
            service.setAttribute( "type_con", rs.getString( 8) );
        }

        rs.close();
    }

}
