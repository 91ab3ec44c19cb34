/*
 * Replaces the single text value of a type-1 parameter for a cid/pid pair. The old row is always
 * deleted, and a new one is inserted only for a non-blank value, so sending a blank value clears
 * the parameter.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionUpdateParameterType1 extends ActionBase {

  public void doAction() throws SQLException {
    int cid = getIntParameter("cid", -1);
    int pid = getIntParameter("pid", -1);
    String value = getParameter("value");
    if (cid == -1 || pid == -1 || value == null) {
      return;
    }
    query = "DELETE FROM contract_parameter_type_1 WHERE cid=? AND pid=?";
    ps = getPreparedStatement(query);
    ps.setInt(1, cid);
    ps.setInt(2, pid);
    ps.executeUpdate();
    // A blank check uses the trimmed text, but the value is stored untrimmed.
    if (value.trim().length() > 0) {
      query = "INSERT INTO contract_parameter_type_1 ( cid, pid, val ) VALUES ( ?, ?, ? )";
      ps = getPreparedStatement(query);
      ps.setInt(1, cid);
      ps.setInt(2, pid);
      ps.setString(3, value);
      ps.executeUpdate();
    }
  }

}
