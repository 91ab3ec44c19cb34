/*
 * Writes the type (pt) and title of the contract parameter chosen by the id request parameter as
 * parameter elements under the root. A missing id sets an error status and runs no query, and an
 * unknown id yields no elements.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractParameter extends ActionBase{

    public void doAction() throws SQLException{
	String id = getParameter("id");
	if( id == null ){
	    setErrorStatus( "Не достаточно параметров для выполнения запроса" );
	    return;
	}
	
	query = "SELECT pt, title FROM contract_parameters_pref WHERE id=?";
        ps = getPreparedStatement( query );
        ps.setString( 1, id );
        ResultSet rs = ps.executeQuery();

	while( rs.next() ){
	    Element parameter = createElement( rootNode, "parameter" );
	    parameter.setAttribute( "pt", rs.getString( "pt" ) );
	    parameter.setAttribute( "title", rs.getString( "title" ) );
	}

	rs.close();

    }

};
