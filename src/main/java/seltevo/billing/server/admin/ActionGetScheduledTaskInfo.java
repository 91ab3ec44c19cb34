/*
 * Supplies details of a scheduled task. When a "list" parameter is present, it lists the id and
 * title of every scheduled_class. When "id" is positive, it adds a "task" element with that task's
 * schedule columns, class, priority, status, comment, two dates and parameter lines. The two parts
 * are independent, so a request can return either one, both or nothing.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionGetScheduledTaskInfo
	extends ActionBase
{
	public ActionGetScheduledTaskInfo()
		{}

	public void doAction()
		throws SQLException
	{
		ResultSet rs;
		int id = getIntParameter("id",-1);

		// Only the presence of the parameter matters; its value is never read.
		if (getParameter("list", null) != null)
		{
			Element list = createElement(rootNode,"list");
			query = "SELECT id, title FROM scheduled_class";
                        ps = getPreparedStatement(query);                        
                        rs = ps.executeQuery();
			while(rs.next())
				addListItem(list,"item",rs.getString(1),rs.getString(2));
		}

		if (id > 0)
		{
			query = "SELECT mm, dm, dw, hh, min, class_id, prior, status, comment, date1, date2, params FROM scheduled_tasks WHERE id=?";
                        ps = getPreparedStatement(query);
                        ps.setInt(1, id);
			rs = ps.executeQuery();
			while(rs.next())
			{
				Element element = createElement(rootNode, "task");
				// The month, day-of-month and day-of-week columns go to convertor with 1, while
				// the hour and minute columns below go with 0.
				element.setAttribute("mm", convertor(rs.getLong(1), 1));
				element.setAttribute("dm", convertor(rs.getLong(2), 1));
				element.setAttribute("dw", convertor(rs.getLong(3), 1));
				element.setAttribute("hh", convertor(rs.getLong(4), 0));
				element.setAttribute("min", convertor(rs.getLong(5), 0));
				element.setAttribute("class_id", rs.getString(6));
				element.setAttribute("prior", rs.getString(7));
				element.setAttribute("status", rs.getString(8));
				element.setAttribute("comment", rs.getString(9));
				element.setAttribute("date1", formatDate(rs.getDate(10)));
				element.setAttribute("date2", formatDate(rs.getDate(11)));
				Element params = createElement(element,"params");
				// params is split on CR and LF characters, and StringTokenizer skips empty tokens.
				// As a result, Windows line endings and blank lines produce no empty rows:
				// "a=1\r\n\r\nb=2" gives exactly two rows.
				StringTokenizer st = new StringTokenizer(rs.getString(12),"\r\n");
				while(st.hasMoreTokens())
				{
					Element row = createElement(params,"row");
					createTextNode(row,st.nextToken());
				}
			}
			rs.close();
		}
	}
}
