/*
 * Sets parameter pid 1 to 25 for every contract with fc 0 whose title does not begin with T, V, Z
 * or K.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SessionChecker
{
	public static void main( String[] args )
	{
			
		String query = null;
		SetupData setup = new SetupData( "data.data" );
			
		try
		{
			Connection con = setup.getDBConnection();
		
			query = "UPDATE contract_parameter_type_1 SET pid=25 WHERE cid=? AND pid=1";
			PreparedStatement psUpdate = con.prepareStatement( query );

			// An empty title fails the pattern, since it needs one character.
			query = "SELECT id, title FROM contract WHERE fc=0 AND title regexp '^[^TVZK]'";
			ResultSet rs = con.createStatement().executeQuery( query );			

			while( rs.next() )
			{
				psUpdate.setInt( 1, rs.getInt( 1 ) );
				psUpdate.executeUpdate();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
}
