/*
 * Saves a mail message template and the set of eid values linked to it in mail_temp. For id "new"
 * the next id is computed as max(id)+1, and the message and its links are inserted. For any other
 * id the message is updated and its links are deleted and re-inserted, so the stored set matches
 * the request. The eid parameter is a comma-separated list of integers.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateMailTemp extends ActionBase {

  public void doAction() throws SQLException {
    String subject = getParameter("subject", "");
    String text = getParameter("text", "");
    String eid = getParameter("eid", "");
    String id = getParameter("id", "");
    StringTokenizer buf = new StringTokenizer(eid, ",");
    if ("new".equals(id)) {
      // An empty table yields 1; with a current maximum of 7 the new id is 8.
      query = "SELECT if( isnull( max(id) ), 1, max(id) + 1 ) FROM mail_list_message";
      int num = executeQuery(query, 1);

      query = "INSERT INTO mail_list_message ( subject, text, id )  VALUES ( ?, ?, ? )";
      ps = getPreparedStatement(query);
      ps.setString(1, subject);
      ps.setString(2, text);
      ps.setInt(3, num);
      ps.executeUpdate();
      query = "INSERT INTO mail_temp ( id, eid )  VALUES ( ?, ? )";
      ps = getPreparedStatement(query);
      ps.setInt(1, num);
      while (buf.hasMoreTokens()) {
        // Each token is handled on its own, so "3, x, 5" stores 3 and 5 and only prints the error
        // for "x".
        try {
          ps.setInt(2, Integer.parseInt(buf.nextToken().trim()));
          ps.executeUpdate();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else {
      query = "UPDATE  mail_list_message SET subject=?, text=?  WHERE id= ?";
      ps = getPreparedStatement(query);
      ps.setString(1, subject);
      ps.setString(2, text);
      ps.setString(3, id);
      ps.executeUpdate();
      // Removing all links first makes the new list replace the old one instead of merging with
      // it.
      query = "DELETE  FROM mail_temp WHERE id=? ";
      ps = getPreparedStatement(query);
      ps.setString(1, id);
      ps.executeUpdate();

      query = "INSERT INTO mail_temp ( id, eid )  VALUES ( ?, ? )";
      ps = getPreparedStatement(query);
      ps.setString(1, id);
      while (buf.hasMoreTokens()) {
        try {
          ps.setInt(2, Integer.parseInt(buf.nextToken().trim()));
          ps.executeUpdate();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

}
