/*
 * Deletes the user row with the given id; ids of 0 or less are ignored.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionDeleteUser extends ActionBase{

    public void doAction() throws SQLException{
	int id = getIntParameter( "id", -1 );

	// проверки
	if( id > 0 ){
	    query = "DELETE FROM user WHERE id=?";
	    ps = getPreparedStatement( query );
	    ps.setInt( 1, id );
	    ps.executeUpdate();
	}

    }
};
