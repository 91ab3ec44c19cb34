/*
 * Deletes a scheduled task by id; a missing or negative id sets an error status instead.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionDeleteScheduledTask extends ActionBase{

    public void doAction() throws SQLException{
	int id = getIntParameter( "id", -1 );

	if( id < 0 ){ setErrorStatus( "Не достаточно параметров для выполнения запроса" ); return; }

	query = "DELETE FROM scheduled_tasks where id=?";
	ps = getPreparedStatement( query );
	ps.setInt( 1, id );
	ps.executeUpdate();

    }

};
