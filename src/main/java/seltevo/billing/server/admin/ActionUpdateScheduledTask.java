/*
 * Saves a scheduled_tasks row: id "new" inserts, any other id updates that row. The minute, hour,
 * day-of-month, day-of-week and month lists are each split on commas and packed into a long, with
 * 0 passed for minutes and hours and 1 for the others. The validity dates, class, status,
 * priority, comment and params are bound with them.
 */
package seltevo.billing.server.admin;

import java.sql.Date;
import java.sql.SQLException;

public class ActionUpdateScheduledTask extends ActionBase
{
	

	public void doAction() throws SQLException
	{
		// Without id nothing is saved and no error is set.
		String id = getParameter("id");
		
		if (id != null)
		{
			long min = packValues(parseString(getParameter("min"), ","), 0);
			long hh  = packValues(parseString(getParameter("hh"), ","), 0);
			long dm  = packValues(parseString(getParameter("dm"), ","), 1);
			long dw  = packValues(parseString(getParameter("dw"), ","), 1);
			long mm  = packValues(parseString(getParameter("mm"), ","), 1);
			
			Date date1 = convertDateToSQL(getDateParameter("date1"));
			Date date2 = convertDateToSQL(getDateParameter("date2"));

			// class_id defaults to -1, status to 0 and prior to 1 when absent.
			int class_id = getIntParameter("class_id", -1);
			String comment = getParameter("comment", "");
			
			int status = getIntParameter("status", 0);
			int prior = getIntParameter("prior", 1);
			
			String params = getParameter("params", "");
			
			
			ps = null;
			
			if ("new".equals(id))
			{
				query = "INSERT INTO scheduled_tasks ( mm, dm, dw, hh, min, date1, date2, status, class_id, prior, comment, params ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
				ps = getPreparedStatement(query);
			}
			else
			{
				query = "UPDATE scheduled_tasks set mm=?, dm=?, dw=?, hh=?, min=?, date1=?, date2=?, status=?, class_id=?, prior=?, comment=?, params=? WHERE id=?";
				ps = getPreparedStatement(query);
				// The update's WHERE placeholder is the 13th, after the twelve columns that both
				// statements list in the same order, so the shared bindings below fit either
				// query.
				ps.setString(13, id);
			}
			
			if (ps != null)
			{
				ps.setLong(1,  mm);
				ps.setLong(2,  dm);
				ps.setLong(3,  dw);
				ps.setLong(4,  hh);
				ps.setLong(5,  min);
				ps.setDate(6,  date1);
				ps.setDate(7,  date2);
				ps.setInt(8,  status);
				ps.setInt(9,  class_id);
				ps.setInt(10, prior);
				ps.setString(11, comment);
				ps.setString(12, params);

				ps.executeUpdate();
			}
			
		}
	}
	
}
