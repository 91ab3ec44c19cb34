/*
 * Replaces the number pairs stored for a type-4 contract parameter. All rows for the cid/pid pair
 * are deleted. Then one row is inserted for each ';'-separated "a=b" token whose two sides parse
 * as positive integers.
 */
package seltevo.billing.server.contract;

import seltevo.billing.common.CommonUtils;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class ActionUpdateServiceInfo extends ActionBase {

  public void doAction() throws SQLException {
    int pid = getIntParameter("pid", -1);
    int cid = getIntParameter("cid", -1);
    String value = getParameter("value");
    if (pid < 0 || cid < 0 || value == null) {
      return;
    }
    query = "DELETE FROM contract_parameter_type_4 WHERE cid=? AND pid=?";
    ps = getPreparedStatement(query);
    ps.setInt(1, cid);
    ps.setInt(2, pid);
    ps.executeUpdate();
    // The insert lists no columns, so it depends on the table's column order; cid and pid are
    // bound once and reused for every row.
    query = "INSERT INTO contract_parameter_type_4 VALUES ( ?, ?, ?, ? )";
    ps = getPreparedStatement(query);
    ps.setInt(1, cid);
    ps.setInt(2, pid);
    // value is a list of "a=b" pairs separated by ';'
    StringTokenizer st = new StringTokenizer(value, ";");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      StringTokenizer st1 = new StringTokenizer(token, "=");
      // For "5=2;7=0;x" only (5,2) is inserted: 7=0 fails the positive check and "x" has a single
      // token.
      if (st1.countTokens() == 2) {
        int val1 = CommonUtils.parseIntString(st1.nextToken(), -1);
        int val2 = CommonUtils.parseIntString(st1.nextToken(), -1);
        if (val1 > 0 && val2 > 0) {
          ps.setInt(3, val1);
          ps.setInt(4, val2);
          ps.executeUpdate();
        }
      }
    }
  }

}
