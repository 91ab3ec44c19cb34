/*
 * Sets the end date date2 of contract id from the value parameter.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateContractDate2 extends ActionBase {

  public void doAction() throws SQLException {

	int id = getIntParameter("id", -1);
	Date date = getDateParameter("value");
	
	// Only id is checked; the parsed value is passed to convertDateToSQL whatever it holds.
	if ( id < 0 ) return;
	
	query="UPDATE contract SET date2=? WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setDate(1, convertDateToSQL(date));
	ps.setInt(2, id);
	ps.executeUpdate();

  }
}
