/*
 * Fills four lookup lists under rootNode: cities, areas, quarters and streets. Each list holds
 * "item" children that addListItem builds from id and title pairs sorted by title. For areas and
 * quarters, the query leaves out the row with id 0, and a fixed id "0" entry is added first
 * instead. Each query runs through the shared query and ps fields, and its result set is closed
 * before the next query starts.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetAddressInfo
	extends ActionBase
{
	public ActionGetAddressInfo()
		{}

	public void doAction()
		throws SQLException
	{
		Element cities = createElement(rootNode, "cities");
		query = "SELECT id, title FROM address_city ORDER BY title";
                ps = getPreparedStatement(query);
                ResultSet rs = ps.executeQuery();

		while(rs.next())
			addListItem(cities,"item",rs.getString(1),rs.getString(2));
		rs.close();

		Element areas = createElement(rootNode, "areas");
		query = "SELECT id, title FROM address_area WHERE id!=0 ORDER BY title ";
                ps = getPreparedStatement(query);
                rs = ps.executeQuery();

                // The entry is added before the loop, so the id "0" entry always comes ahead of
                // the title-sorted rows; the same holds for quarters below.
                addListItem(areas,"item","0","Не указан");
		while(rs.next())
			addListItem(areas,"item",rs.getString(1),rs.getString(2));
		rs.close();

		Element quarters = createElement(rootNode, "quarters");
		query = "SELECT id, title FROM address_quarter WHERE id!=0 ORDER BY title ";
                ps = getPreparedStatement(query);
                rs = ps.executeQuery();

                addListItem(quarters,"item","0","Не указан");                
		while(rs.next())
			addListItem(quarters,"item",rs.getString(1),rs.getString(2));
		rs.close();

		Element streets = createElement(rootNode, "streets");
		query = "SELECT id, title FROM address_street ORDER BY title ";
                ps = getPreparedStatement(query);
                rs = ps.executeQuery();

		while(rs.next())
			addListItem(streets,"item",rs.getString(1),rs.getString(2));
		rs.close();
	}
}
