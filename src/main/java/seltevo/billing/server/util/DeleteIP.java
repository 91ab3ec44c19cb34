/*
 * Deletes ip_user rows whose date2 is set and earlier than a given date. Before that, it removes
 * the ip_user_source rows whose aid matches each of those ids. main parses one yyyy-MM-dd argument
 * and runs the deletion in the constructor.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeleteIP
{	
	String query = null;
	/**
	 * Field initializers run before the constructor body, so the settings are loaded from
	 * "data.data" before any query.
	 */
	SetupData setup = new SetupData("data.data");

	public DeleteIP(Date date)
	{
		try
		{
			// The comparison is strict, so rows with date2 equal to this date are kept.
			java.sql.Date sqlDate = new java.sql.Date(date.getTime());
  		Connection con = setup.getDBConnection();
  		
  		query = "DELETE FROM ip_user_source WHERE aid=?";
  		PreparedStatement psDelete = con.prepareStatement(query);
  		query = "SELECT id FROM ip_user WHERE not isNull(date2) AND date2<?";
  		PreparedStatement psSelect = con.prepareStatement(query);
  		psSelect.setDate(1, sqlDate);
  		ResultSet rs = psSelect.executeQuery();
  		// Child rows are deleted one id at a time, before the parents, so no ip_user_source row
  		// keeps an aid of a removed ip_user row.
  		while(rs.next())
  		{
  			psDelete.setInt(1, rs.getInt(1));
  			psDelete.executeUpdate();
  		}
  		
  		// Uses the same condition as the select, so it hits the same ids that were just cleaned.
  		query = "DELETE FROM ip_user WHERE not isNull(date2) AND date2<?";
  		psDelete = con.prepareStatement(query);
  		psDelete.setDate(1, sqlDate);
  		psDelete.executeUpdate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static void main( String[] args )
	{
		// Exactly one argument is required. Any other count prints the usage line.
		if( args != null && args.length == 1 )
		{
			try
			{
				// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
				// of failing. Text it cannot parse is printed as a ParseException.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				new DeleteIP(sdf.parse(args[0]));
			}
			catch(ParseException ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			System.out.println("Usage: java seltevo.billing.server.util.DeleteIP yyyy-mm-dd");
		}
	}
}
