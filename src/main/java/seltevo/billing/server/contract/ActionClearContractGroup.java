/*
 * Clears bit number value in the gr mask of contract id; for example value 3 turns gr 13 (binary
 * 1101) into 5 (0101).
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionClearContractGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException {
		int id = getIntParameter( "id", -1 );
		long value = getLongParameter( "value", -1L );
		
		if (id < 0 || value < 0) 
			return;
		
		query = "UPDATE contract set gr=gr&~(1<<?) where id=?";
		ps = getPreparedStatement( query );
		ps.setLong( 1, value );
		ps.setInt( 2, id );
		ps.executeUpdate();
	}

}
