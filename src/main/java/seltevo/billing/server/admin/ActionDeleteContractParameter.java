/*
 * Deletes a contract parameter definition and then that parameter's stored values from the value
 * table for its type.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionDeleteContractParameter extends ActionBase{

    public void doAction() throws SQLException{
	int id = getIntParameter( "id", -1 );
	int pt = 0;

	// узнаем PT
	query = "SELECT pt FROM contract_parameters_pref where id=?";
        // The type must be read before the definition row is deleted, because it names the value
        // table; pt 3, for example, leads to contract_parameter_type_3.
        ps = getPreparedStatement( query );
        ps.setInt( 1, id );
        ResultSet rs = ps.executeQuery();

        while( rs.next() ){
	    pt = rs.getInt( 1 );
	}
        rs.close();

	// удаляем параметр
	query = "DELETE FROM contract_parameters_pref where id=?";
	ps = getPreparedStatement( query );
	ps.setInt( 1, id );
	ps.executeUpdate();

	// удаляем значения параметров по каждой учетной записи
	if( pt > 0 ){
    	    // pt stays 0 when no definition matched, so no value table is touched.
    	    query = "DELETE FROM contract_parameter_type_" + pt + " where pid=?";
	    ps = getPreparedStatement( query );
	    ps.setInt( 1, id );
	    ps.executeUpdate();
	}

    }

};
