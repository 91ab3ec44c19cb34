/*
 * Creates or edits a contract comment. id -1 inserts a new row for contract cid, and any other id
 * rewrites the subject and text. Both paths stamp the current time and the acting userID.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionUpdateContractMemo extends ActionBase {

  public void doAction() throws SQLException {

	int id = getIntParameter("id", -1);
	int cid = getIntParameter("cid", -1);
	String subject = getParameter("subject", "");
	String comment = getParameter("comment", "");

	if ( id == -1 ) {
	  // новая запись
	  query = "INSERT INTO contract_comment VALUES ( NULL, ?, ?, ?, now(), ? )";
	  ps = getPreparedStatement(query);
	  ps.setInt(1,cid);
	  ps.setString(2,subject);
	  ps.setString(3,comment);
	  ps.setInt(4,userID);
	  ps.executeUpdate();
	} else {
	  // обновление
	  query = "UPDATE contract_comment SET subject=?, comment=?, dt=NOW(), uid=? WHERE id=?";
	  ps = getPreparedStatement(query);
	  ps.setString(1,subject);
	  ps.setString(2,comment);
	  ps.setInt(3,userID);
	  ps.setInt(4,id);
	  ps.executeUpdate();
	}

  }
}
