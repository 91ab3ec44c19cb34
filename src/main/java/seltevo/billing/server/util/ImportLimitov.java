/*
 * Reads a whole text file of tab-separated lines (contract title, closing sum, status code). For
 * each line naming a known contract with code 0, 1 or 2, it writes the sum into that contract and
 * replaces the contract's status rows with one new row. The four prepared statements are built
 * once and rebound for each line, and each three-field line prints Ok or Error.
 */
package seltevo.billing.server.util;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

public class ImportLimitov
{
	public ImportLimitov()
	{	
	}

	public static void main( String[] args )
	{
		try
		{
			String query = null;
			SetupData setup = new SetupData( "data.data" );			
			Connection con = setup.getDBConnection();
				
			query = "DELETE FROM contract_status where cid=?";
			PreparedStatement psDeleteStatus = con.prepareStatement( query );
			
			query = "INSERT INTO contract_status values ( ?, ?, ? )";
			PreparedStatement psInsertStatus = con.prepareStatement( query );
			
			query = "UPDATE contract set closesumma=? where id=?";				
			PreparedStatement psUpdateContractLimit = con.prepareStatement( query );
			
			query = "SELECT id FROM contract where title=?";				
			PreparedStatement psFindContractId = con.prepareStatement( query );
		
			
			int len = 0;
			char[] buf = new char[1024];
			StringBuffer sb = new StringBuffer();
			FileReader reader = new FileReader( "c:/limit.txt" );
			while( (len=reader.read( buf )) != -1 ) 
			{
				sb.append( buf, 0, len );
			}
			
			String line = null;
			// Both CR and LF split lines, so either line ending works and runs of them yield no
			// empty lines.
			StringTokenizer lines = new StringTokenizer( sb.toString(), "\r\n" );
			StringTokenizer fields = null;
			while( lines.hasMoreTokens() ) {
				
				line = lines.nextToken();
				String status = "Ok";
				
				fields = new StringTokenizer( line, "\t" );
				// StringTokenizer merges adjacent tabs, so an empty field lowers the count and the
				// line is skipped without any output.
				if( fields.countTokens() != 3 ) continue;
				
				String contract = fields.nextToken();
				String summa = fields.nextToken();
				String statusText = fields.nextToken();
				
				int cid = -1;
				psFindContractId.setString( 1, contract );
				// When several contracts share a title, the last row returned wins; when none
				// match, cid stays -1 and the line is reported as Error.
				ResultSet rs = psFindContractId.executeQuery();
				while( rs.next() ) cid = rs.getInt(1);
				rs.close();
				
				float summaValue = 0F;
				try
				{
					summaValue = Float.parseFloat( summa.trim() );
				}
				catch( Exception ex ){ex.printStackTrace();}
				
				int statusID = -1;
				try
				{
					statusID = Integer.parseInt( statusText.trim() );
				}
				catch( Exception ex ){ex.printStackTrace();}
				
				// An unparsable sum still passes here as 0, while an unparsable code stays -1 and
				// fails.
				if( cid > -1 && statusID >= 0 && statusID < 3 )
				{					
					psUpdateContractLimit.setFloat( 1, summaValue );
					psUpdateContractLimit.setInt( 2, cid );
					psUpdateContractLimit.executeUpdate();
			
					psDeleteStatus.setInt( 1, cid );
					psDeleteStatus.executeUpdate();
		
					psInsertStatus.setInt( 1, cid );			
					psInsertStatus.setInt( 2, 1 );			
					psInsertStatus.setInt( 3, statusID );			
					psInsertStatus.executeUpdate();
				}				
				else					
					status = "Error";
					
				System.out.print( contract + " => " + summa + " -> " + status + "\n" );
			}

		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}	
	}
}
