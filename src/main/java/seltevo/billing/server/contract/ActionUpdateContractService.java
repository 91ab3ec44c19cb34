/*
 * Adds or edits one service period of contract cid. An end date earlier than the inherited
 * periodCloseDate is refused with an error. For an existing row, the stored date1 decides what may
 * change: if it lies before periodCloseDate, only date2 and the comment are written; otherwise
 * date1 is written too.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateContractService extends ActionBase {

  public void doAction() throws SQLException {

	String id = getParameter("id");
	int sid = getIntParameter("sid", -1);
	int cid = getIntParameter("cid", -1);
	if ( id == null || sid == -1 || cid == -1 ) return;
	String comment = getParameter("comment");
	if ( comment == null ) comment = "";
	Date date1 = getDateParameter("date1", null);
	Date date2 = getDateParameter("date2", null);
	// An end date before the close date stops the request with errorMsg[3]; a null date2 passes.
	if ( ( date2 != null ) && periodCloseDate.getTime().after(date2) ) {
	  setErrorStatus( errorMsg[3] );
	  return;
	}

	if ( "new".equals(id) ) {
	  query = "INSERT INTO contract_service ( cid, sid, date1, date2, comment ) " +
		"VALUES ( ?, ?, ?, ?, ? )";
	  ps = getPreparedStatement(query);
	  ps.setInt(1, cid);
	  ps.setInt(2, sid);
	  ps.setDate(3, convertDateToSQL(date1));
	  ps.setDate(4, convertDateToSQL(date2));
	  ps.setString(5, comment);
	  ps.executeUpdate();
	} else {
	  java.sql.Date date = null;
	  java.sql.Date date2a = null;
	  query = "SELECT date1, date2 FROM contract_service WHERE id=?";
	  ps = getPreparedStatement(query);
	  ps.setString(1, id);
	  ResultSet rs = ps.executeQuery();
	  // If id matches no row, date stays null and the full update below runs, changing nothing.
	  while ( rs.next() ) {
		date = rs.getDate(1);
		date2a = rs.getDate(2);
	  }
	  rs.close();

	  // Example: with a close date on the 1st of a month and a stored date1 in the previous month,
	  // date1 is kept and only date2 and the comment change.
	  if ( (date != null) && periodCloseDate.getTime().after(date) ) {
		// не даем крутить первую дату, а вторую только изменить
		query = "UPDATE contract_service SET date2=?, comment=? WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setDate(1, convertDateToSQL(date2));
		ps.setString(2, comment);
		ps.setString(3, id);
		ps.executeUpdate();
	  } else {
		// все можно менять
		query = "UPDATE contract_service SET date1=?, date2=?, comment=? WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setDate(1, convertDateToSQL(date1));
		ps.setDate(2, convertDateToSQL(date2));
		ps.setString(3, comment);
		ps.setString(4, id);
		ps.executeUpdate();
	  }
	}

  }
}
