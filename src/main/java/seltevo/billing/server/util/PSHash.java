/*
 * Caches prepared statements by SQL text on one connection, so a repeated query reuses the
 * statement built first.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

public class PSHash
{
	private HashMap psMap = new HashMap();
	private Connection con;
	
	public PSHash( Connection con )
	{
		this.con = con;
	}
	
	public PreparedStatement getPS( String query )
	{
		PreparedStatement result = null;
		
		try
		{
			result = (PreparedStatement) psMap.get( query );
			if( result == null )
			{
				result = con.prepareStatement( query );
				psMap.put( query, result );
			}
		}
		catch( Exception ex )
		{
			// On failure null is returned and nothing is cached, so the next call tries again.
			ex.printStackTrace();
		}
		return result;
	}
}
