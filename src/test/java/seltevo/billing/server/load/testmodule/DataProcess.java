/*
 * Handles one hour for the test module by storing the connection it is handed and marking that
 * hour of the source as processed. The overload that takes a Loader does nothing.
 */
package seltevo.billing.server.load.testmodule;

import java.sql.Connection;
import java.sql.Timestamp;

import seltevo.billing.server.load.DefaultDataProcess;
import seltevo.billing.server.load.Loader;

/** A minimal module processor: it marks the hour as processed. */
public class DataProcess extends DefaultDataProcess
{
	public void proccess( int mid, Timestamp time, int sourceId, Connection con )
	{
		// markProcessed works through the inherited con, so it is set first.
		this.con = con;
		try { markProcessed( time, sourceId ); }
		catch( Exception e ) { throw new RuntimeException( e ); }
	}

	public void proccess( int mid, Loader loader, Connection con )
	{}
}
