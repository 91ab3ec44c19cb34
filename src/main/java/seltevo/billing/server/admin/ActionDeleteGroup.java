/*
 * Deletes a user group by its gr_code together with each membership entry where it is either the
 * group or the parent group. An id of 0 or less does nothing.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionDeleteGroup extends ActionBase{

    public void doAction() throws SQLException{
	int id = getIntParameter( "id", -1 );

	// проверки
	if( id > 0 ){
	    query = "DELETE FROM user_group WHERE gr_code=?";
    	    ps = getPreparedStatement( query );
    	    ps.setInt( 1, id );
    	    ps.executeUpdate();

    	    query = "DELETE FROM user_group_entry WHERE gr_code=? OR parent_gr_code=?";
    	    ps = getPreparedStatement( query );
    	    ps.setInt( 1, id );
    	    ps.setInt( 2, id );
    	    ps.executeUpdate();
	}

    }

};
