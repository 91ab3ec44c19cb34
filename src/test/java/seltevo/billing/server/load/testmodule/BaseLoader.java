/*
 * Supplies the hooks DefaultBaseLoader calls for the test module: createTable makes the day table,
 * init prepares an insert with the source id and hour already bound, and insertLineToBase binds
 * each line and runs the insert. init must run before insertLineToBase. Every SQL error is
 * rethrown as a RuntimeException.
 */
package seltevo.billing.server.load.testmodule;

import seltevo.billing.server.load.DefaultBaseLoader;
import seltevo.billing.server.load.FileInfo;
import seltevo.billing.server.load.Loader;

/** A minimal module loader: each line of the hour's file becomes a row ( source_id, hh, line ). */
public class BaseLoader extends DefaultBaseLoader
{
	protected void createTable( String tableName )
	{
		// hh is CHAR(2), holding the hour string from FileInfo.
		try { con.createStatement().executeUpdate( "CREATE TABLE " + tableName + " ( source_id INT, hh CHAR(2), line VARCHAR(255) )" ); }
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	protected void init( String tableName, FileInfo fileInfo, Loader loader )
	{
		try
		{
			// JDBC keeps parameters 1 and 2 bound across executeUpdate calls, so each line only
			// has to set parameter 3.
			psInsertLogData = con.prepareStatement( "INSERT INTO " + tableName + " VALUES ( ?, ?, ? )" );
			psInsertLogData.setInt( 1, loader.getSourceId() );
			psInsertLogData.setString( 2, fileInfo.getSQLHourString() );
		}
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	protected void insertLineToBase( String line )
	{
		try
		{
			psInsertLogData.setString( 3, line );
			psInsertLogData.executeUpdate();
		}
		catch( Exception e ) { throw new RuntimeException( e ); }
	}
}
