/*
 * Stores an e-mail-type contract parameter for a cid/pid pair and then the mail ids linked to it.
 * With a positive eid, the old links for that eid are deleted and the header row is updated by cid
 * and pid. Otherwise a header row is inserted and its id is read back to serve as eid. Finally
 * each comma-separated token of buf is inserted as a link under eid.
 */
package seltevo.billing.server.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateEmailInfo extends ActionBase {

  public void doAction() throws SQLException {
    int pid = getIntParameter("pid", -1);
    int cid = getIntParameter("cid", -1);
    String buf = getParameter("buf");
    String email = getParameter("e-mail", "");
    String name = getParameter("name", "");
    String comment = getParameter("comment", "");
    int eid = getIntParameter("eid", -1);
    // Both pid and cid must be given; the default of -1 stops here without writing.
    if (pid < 0 || cid < 0) {
      return;
    }
    if (eid > 0) {

      query = "DELETE FROM contract_parameter_type_3_mail WHERE eid=?";
      ps = getPreparedStatement(query);
      ps.setInt(1, eid);
      ps.executeUpdate();
      ps.close();

      query = "UPDATE contract_parameter_type_3 SET email=?, name=?, comment=? " +
          "WHERE cid=? AND pid=?";
      ps = getPreparedStatement(query);
      ps.setString(1, email);
      ps.setString(2, name);
      ps.setString(3, comment);
      ps.setInt(4, cid);
      ps.setInt(5, pid);
      ps.executeUpdate();
      ps.close();
    } else {
      query = "INSERT INTO contract_parameter_type_3 ( cid, pid, email, name, comment ) " +
          "VALUES ( ?, ?, ?, ?, ? )";
      ps = getPreparedStatement(query);
      ps.setInt(1, cid);
      ps.setInt(2, pid);
      ps.setString(3, email);
      ps.setString(4, name);
      ps.setString(5, comment);
      ps.executeUpdate();
      query = "SELECT id FROM contract_parameter_type_3 WHERE cid=? AND pid=?";
      ps = getPreparedStatement(query);
      ps.setInt(1, cid);
      ps.setInt(2, pid);
      ResultSet rs = ps.executeQuery();
      // If several rows match cid and pid, the id read last is kept; with no match eid keeps its
      // non-positive value.
      while (rs.next()) {
        eid = rs.getInt(1);
      }
      rs.close();
    }
    query = "INSERT INTO contract_parameter_type_3_mail ( eid, mailid ) VALUES ( ?, ? )";
    PreparedStatement ps1 = getPreparedStatement(query);
    ps1.setInt(1, eid);
    // buf must be present; "3,8" inserts two links with mailid "3" and "8", and an empty buf
    // inserts none.
    StringTokenizer mail = new StringTokenizer(buf, ",");
    while (mail.hasMoreTokens()) {
      ps1.setString(2, mail.nextToken());
      ps1.executeUpdate();
    }
    ps1.close();
  }

}
