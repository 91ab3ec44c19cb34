/*
 * Saves one time-based contract deletion rule from request parameters into contract_delete_time.
 * An id of "new" inserts a row, any other id updates the row with that id, and a missing id
 * returns without writing. The comment arrives hex-encoded and is decoded by fromHexString before
 * being bound.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateDeleteTime extends ActionBase {

  public void doAction() throws SQLException {
    String id = getParameter("id");
    String name = getParameter("name");
    String time = getParameter("time");
    String gr = getParameter("gr");
    Date date1 = getDateParameter("date1");
    Date date2 = getDateParameter("date2");
    String comment = getParameter("comment");
    if (id == null) {
      return;
    }
    if ("new".equals(id)) {
      query = "INSERT INTO contract_delete_time ( name, time, gr, date1, date2, comment) " +
          "values ( ?, ?, ?, ?, ?, ?)";

      ps = getPreparedStatement(query);
      ps.setString(1, name.trim());
      ps.setString(2, time);
      ps.setString(3, gr);
      ps.setDate(4, convertDateToSQL(date1));
      ps.setDate(5, convertDateToSQL(date2));
      // A missing comment becomes an empty string; a present one is trimmed first so surrounding
      // spaces don't shift the four-digit groups.
      ps.setString(6, comment == null ? "" : fromHexString(comment.trim()));
      ps.executeUpdate();
    } else {
      query = "UPDATE contract_delete_time set " +
          " name=?, time=?, gr=?, date1=?, date2=?, comment=? where id=? ";
      ps = getPreparedStatement(query);
      ps.setString(1, name.trim());
      ps.setString(2, time);
      ps.setString(3, gr);
      ps.setDate(4, convertDateToSQL(date1));
      ps.setDate(5, convertDateToSQL(date2));
      ps.setString(6, comment == null ? "" : fromHexString(comment.trim()));
      ps.setString(7, id);
      ps.executeUpdate();
    }
  }

  // decodes a string written as 4-digit hex code units
  private String fromHexString(String value) {
    StringBuffer buf = new StringBuffer();
    // Reads four hex digits per character, so "0041" yields 'A'; a length not divisible by four
    // makes substring throw.
    for (int i = 0; i < value.length(); i += 4) {
      String st = value.substring(i, i + 4);
      int f = Integer.parseInt(st, 16);
      buf.append((char) f);
    }
    return buf.toString();
  }

}
