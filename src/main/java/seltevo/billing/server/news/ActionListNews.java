/*
 * Builds a "news" element with one "item" per news row, giving the 30 newest by date. Each title
 * is prefixed with its bracketed date in the database.
 */
package seltevo.billing.server.news;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionListNews extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	Element news = createElement(rootNode, "news");

	// The database builds the title text, for example "[ dd.mm.yyyy ] Title". Sorting by dt
	// descending before LIMIT keeps the newest 30.
	query = "SELECT id, concat( '[ ', date_format( dt, '%d.%m.%Y' ), ' ] ', title ) FROM news ORDER BY dt desc LIMIT 30";
	ps = getPreparedStatement(query);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	{
	    Element element = createElement(news, "item");
	    element.setAttribute("id", rs.getString(1));
	    element.setAttribute("title", rs.getString(2));                
	}
	rs.close();
    }
}
