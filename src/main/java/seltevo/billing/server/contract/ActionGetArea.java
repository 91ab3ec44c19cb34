/*
 * Looks up a house by city, street, house number and fraction. It returns the house id, area
 * title, quarter title and box_index as attributes of an address element.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetArea extends ActionBase
{

  public void doAction() throws SQLException
  {
    Element address = createElement(rootNode, "address");

    int streetid = getIntParameter("streetid", -1);
    int cityid = getIntParameter("cityid", -1);

    int house = getIntParameter("house", -1);
    String frac = getParameter("frac", null);

    // All four parameters are required, and an empty frac still counts as given. Otherwise the
    // address element stays empty.
    if (cityid != -1 && streetid != -1 && house != -1 && frac != null)
    {
      // The comma joins are inner joins, so a house without a matching area or quarter row is not
      // found.
      query = "SELECT t3.id, t1.title as area, t2.title as quarter, t3.box_index " +
          "FROM  address_area as t1 , address_quarter as t2, address_house as t3 " +
          " WHERE t3.areaid=t1.id  AND t3.quarterid=t2.id " +
          "AND t3.cityid=? AND t3.streetid=? AND t3.house=? " +
          " AND t3.frac=?";

      ps = getPreparedStatement(query);
      ps.setInt(1, cityid);
      ps.setInt(2, streetid);
      ps.setInt(3, house);
      ps.setString(4, frac);
      ResultSet rs = ps.executeQuery();

      // Only the first matching house is reported.
      if (rs.next())
      {
        address.setAttribute("area", rs.getString("area"));
        address.setAttribute("quarter", rs.getString("quarter"));
        address.setAttribute("box_index", rs.getString("box_index"));
        address.setAttribute("hid", rs.getString("id"));
      }
      rs.close();
    }
  }
}
