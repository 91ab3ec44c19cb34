/*
 * Appends error records to a per-month table named data_log_error_ followed by the year and month
 * in yyyyMM form. The table is taken from the record's time and created as MyISAM when it does not
 * exist. Each record stores the date, the hour, a module id, a title and a text. Any failure is
 * printed and the record is not written.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ErrorJournal
{
	private Connection _con;
	public ErrorJournal(Connection con)
	{
		_con = con;
	}
	public void insert(GregorianCalendar dt, int mid, String msgTitle, String msgText)
	{
		try
		{
			// "yyyyMM" gives six digits: four for the year, then a two-digit month.
			String tableName = "data_log_error_"+TimeUtils.format(dt, "yyyyMM");
			String query = null;
			if(!Utils.tableExists(_con, tableName))
			{
				// IF NOT EXISTS keeps this statement harmless if another writer created the table
				// after the check above.
				query = "CREATE TABLE IF NOT EXISTS "+tableName+"( " +
						"id int(11) NOT NULL auto_increment, " +
				    "dt date NOT NULL default '0000-00-00', " +
				    "hh tinyint(4) NOT NULL default '0', " +
				    "mid int(11) NOT NULL default '0', " +
				    "msg_title varchar(100) NOT NULL default '', " +
				    "msg_data text NOT NULL default '', " +
				    "PRIMARY KEY (id), KEY mid_dt_hh (mid,dt,hh) " +
				    ") ENGINE=MyISAM"; 
				_con.createStatement().executeUpdate(query);
			}
			
			// The null fills the auto_increment id, and the five placeholders follow the column
			// order dt, hh, mid, msg_title, msg_data.
			query = "INSERT INTO "+tableName+" VALUES ( null, ?, ?, ?, ?, ? )";
			PreparedStatement psInsertError = _con.prepareStatement(query);
			
			int pos = 1;
			psInsertError.setDate(pos++, TimeUtils.convertCalendarToSqlDate(dt));
			// Only the hour is stored beside the date. Minutes and seconds are not kept.
			psInsertError.setInt(pos++, dt.get(Calendar.HOUR_OF_DAY));
			psInsertError.setInt(pos++, mid);
			psInsertError.setString(pos++, msgTitle);
			psInsertError.setString(pos++, msgText);
			psInsertError.executeUpdate();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
