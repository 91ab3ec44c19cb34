/*
 * Deletes an address house by id unless a contract_parameter_type_2 row still refers to it through
 * hid. In that case the root gets status="error" and nothing is deleted. A missing or negative id
 * does nothing.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionDeleteAddressHouse extends ActionBase{

    public void doAction() throws SQLException{
	int id = getIntParameter( "id", -1 );

	if( id < 0 ){
	    return;
	}

	query = "SELECT count(*) FROM contract_parameter_type_2 WHERE hid=?";
	ps = getPreparedStatement( query );
	ps.setInt( 1, id );

	ResultSet rs = ps.executeQuery();

	rs.next();

	if( rs.getInt(1) > 0 ){
	    rootNode.setAttribute("status","error");
	    return;
	}
	
	query = "DELETE FROM address_house WHERE id=?";
	ps = getPreparedStatement( query );
	ps.setInt(1,id);
	ps.executeUpdate();

    }

};
