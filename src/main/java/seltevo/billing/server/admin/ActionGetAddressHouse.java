/*
 * Builds one page of the house address list as a "table" element under rootNode. A paged join of
 * houses with their city, area, quarter and street titles fills the "data" rows. A separate count
 * over the same join then gives the total and the page count. The page number comes from the
 * "page" request parameter, and the page size comes from the "find.show.on.page" setup value,
 * which defaults to 25. Both queries reuse the inherited query and ps fields, so each statement is
 * prepared just before it runs.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetAddressHouse
	extends ActionBase
{
	public ActionGetAddressHouse()
		{}

	public void doAction()
		throws SQLException
	{

		int page = getIntParameter("page",1);
		int show_on_page = setup.getIntValue("find.show.on.page",25);

		ResultSet rs;
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");

		// The inner join drops any house whose city, area, quarter or street id has no matching
		// row. The count query below uses the same conditions, so the total matches the rows that
		// can be listed.
		query = "SELECT t1.id, t2.title as city, t4.title as area, t5.title as quarter, t3.title as street, t1.house, t1.frac, t1.amount, t1.box_index, t1.dt, t1.comment, t1.cityid, t1.areaid, t1.quarterid, t1.streetid "+
                                " FROM address_house as t1, address_city as t2, address_street AS t3,address_area AS t4,address_quarter AS t5 "+
                                " WHERE t1.cityid=t2.id AND t1.quarterid=t5.id  AND t1.streetid=t3.id  AND t1.areaid=t4.id ORDER BY t2.title, t4.title, t5.title "+
                                " LIMIT ?, ?";

                ps = getPreparedStatement(query);
		// The LIMIT offset is zero-based: page 3 with 25 per page skips (3-1)*25 = 50 rows and
		// returns rows 51 to 75.
		ps.setInt(1, (page-1)*show_on_page);
		ps.setInt(2, show_on_page);

		rs = ps.executeQuery();
		while(rs.next())
		{
			Element row = createElement(data,"row");
			// Attribute names are positional, so reordering these lines changes what each fN
			// holds. f11 to f14 carry the raw ids next to the titles shown in f2 to f5.
			row.setAttribute("f0",rs.getString("id"));
			row.setAttribute("f1",rs.getString("box_index"));
			row.setAttribute("f2",rs.getString("city"));
			row.setAttribute("f3",rs.getString("area"));
			row.setAttribute("f4",rs.getString("quarter"));
			row.setAttribute("f5",rs.getString("street"));
			row.setAttribute("f6",rs.getString("house"));
			row.setAttribute("f7",rs.getString("frac"));
			row.setAttribute("f8",rs.getString("amount"));
			row.setAttribute("f9",formatDate(rs.getDate("dt")));
			row.setAttribute("f10",rs.getString("comment"));
			row.setAttribute("f11",rs.getString("cityid"));
			row.setAttribute("f12",rs.getString("areaid"));
			row.setAttribute("f13",rs.getString("quarterid"));
			row.setAttribute("f14",rs.getString("streetid"));							
		}
		rs.close();

		table.setAttribute("currentPage",String.valueOf(page));

		// records keeps the starting value 1 only if the count returns no row; otherwise the value
		// read from the row replaces it.
		int records = 1;

		query = "SELECT count(*) FROM address_house AS t1, address_city AS t2, address_street AS t3, address_area AS t4, address_quarter AS t5 "+
                        " WHERE t1.cityid=t2.id  AND t1.areaid=t4.id AND t1.quarterid=t5.id  and t1.streetid=t3.id";
                ps = getPreparedStatement(query);
		rs = ps.executeQuery();
		while(rs.next())
			records = rs.getInt(1);
		rs.close();

		table.setAttribute("allRecord",String.valueOf(records));
		// Ceiling division: 51 records at 25 per page give 2 with remainder 1, so 3 pages, while
		// 50 records give exactly 2. Zero records yield 0 here, and the next line raises that to
		// 1.
		int maxPage = records%show_on_page>0?records/show_on_page+1:records/show_on_page;
		if (maxPage == 0) maxPage=1;
		table.setAttribute("maxPage",String.valueOf(maxPage));
	}
}
