/*
 * Loads one news entry by "nid" and writes its date and title as attributes of a "news" element.
 * The body text goes in as one "row" child per line. A negative id stops the action before the
 * element is created.
 */
package seltevo.billing.server.news;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionNewsInfo extends ActionBase
{
    @Override
    public void doAction () throws SQLException
    {
	int nid = getIntParameter("nid", -1);
	if (nid < 0) return;

	Element news = createElement(rootNode, "news");

	query = "SELECT date_format( dt, '%d.%m.%Y' ), title, txt FROM news WHERE id=?";

	ps = getPreparedStatement(query);
	ps.setInt(1, nid);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	{
	    news.setAttribute("date", rs.getString(1));
	    news.setAttribute("title", rs.getString(2));

	    // CR and LF are both delimiters and empty tokens are skipped, so "a\r\n\r\nb" yields just
	    // two rows, "a" and "b".
	    StringTokenizer st = new StringTokenizer(rs.getString(3), "\r\n");
	    while (st.hasMoreTokens())
	    {
		Element row = createElement(news, "row");
		createTextNode(row, st.nextToken());
	    }
	}
	rs.close();

    }
}
