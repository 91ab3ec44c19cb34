/*
 * Deletes the mail_temp row and the mail_list_message row that share the given id. A negative or
 * missing id does nothing.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteEmailTemp extends ActionBase
{

  public void doAction() throws SQLException
  {
    int id = getIntParameter("id", -1);

    if (id < 0)
    {
      return;
    }
    query = "DELETE FROM mail_temp WHERE id=?";
    ps = getPreparedStatement(query);
    ps.setInt(1, id);
    ps.executeUpdate();

    // This runs even if the first delete matched nothing; neither row count is checked.
    query = "DELETE FROM mail_list_message WHERE id=?";
    ps = getPreparedStatement(query);
    ps.setInt(1, id);
    ps.executeUpdate();

  }

}
