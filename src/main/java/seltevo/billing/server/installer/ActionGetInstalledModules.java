/*
 * Lists installed modules as XML under the inherited root node: one installed_modules element
 * holding one item per matching database row.
 */
package seltevo.billing.server.installer;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetInstalledModules extends ActionBase {


  public void doAction() throws SQLException {
    Element installed_modules = createElement( rootNode, "installed_modules" );


    // Rows whose pack_client equals 'none' are excluded, and with no rows the container element
    // stays empty.
    query="SELECT name, pack_client, version, title FROM installed_modules WHERE pack_client != 'none'";
    ps = getPreparedStatement(query);

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      Element item = createElement( installed_modules, "item" );
      // Column indexes follow the SELECT order: name, pack_client, version, title.
      item.setAttribute("name", rs.getString(1));
      item.setAttribute("pack_client", rs.getString(2));
      item.setAttribute("version", rs.getString(3));
      item.setAttribute("title", rs.getString(4));
    }

  }

}
