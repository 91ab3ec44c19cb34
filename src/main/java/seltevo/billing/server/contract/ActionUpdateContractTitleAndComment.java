/*
 * Renames contract cid and sets its comment, refusing the change when another contract already has
 * that title.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionUpdateContractTitleAndComment extends ActionBase {

  public void doAction() throws SQLException {

	int cid = getIntParameter("cid", -1);
	String title = getParameter("title");
	String comment = getParameter("comment");
	if ( cid < 0 || title == null || comment == null ) return;
      int c = 0;
      // The count leaves out cid itself, so saving with an unchanged title is allowed.
      query = "SELECT count(*) FROM contract WHERE id<>? and title=?";
      ps = getPreparedStatement(query);
      ps.setInt(1, cid);
      ps.setString(2, title);
      ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                c = rs.getInt(1);
            }
      rs.close();
      // On a duplicate nothing is written, and an error status is set instead.
      if (c == 0)
         {
	query = "UPDATE contract set title=?, comment=? WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setString(1, title);
	ps.setString(2, comment);
	ps.setInt(3, cid);
	ps.executeUpdate();
    }
      else
       setErrorStatus( "Договор уже существует!!!" );
  }
}
