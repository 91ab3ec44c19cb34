/*
 * Reads tab-separated lines from a fixed file path and updates card_data_1 with them. Each line
 * holds a did, a dd.MM.yyyy date and an id range "n1-n2". Every id in the inclusive range gets
 * that did and date.
 */
package seltevo.billing.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class ImportCards
{
	public static void main( String[] args )
	{
		String query = null;
		SetupData setup = new SetupData("data.data");
		Connection con = setup.getDBConnection();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		try
		{
			query = "UPDATE card_data_1 SET did=?, d_date=? WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			String line = null;
			File file = new File("c:/12/222");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			
	    while( (line = reader.readLine())!=null )
	    {
	    	StringTokenizer st = new StringTokenizer(line, "\t");
	    	// A line that fails to parse or update is printed and skipped, and the following lines
	    	// are still read.
	    	try
	    	{
		    	int did = Integer.parseInt(st.nextToken());
		    	Date dt = sdf.parse(st.nextToken());
		    	// The third field is split on "-". For example, "100-102" gives n1=100 and n2=102,
		    	// so ids 100, 101 and 102 are updated.
		    	StringTokenizer st1 = new StringTokenizer(st.nextToken(),"-");
		    	int n1 = Integer.parseInt(st1.nextToken()); 
		    	int n2 = Integer.parseInt(st1.nextToken());
		    	
					// did and date are bound once per line, and only the id changes inside the
					// loop. If n1 is greater than n2, nothing is updated.
					ps.setInt(1, did);
					ps.setDate(2, new java.sql.Date(dt.getTime()));
					for( int i = n1; i <= n2; i++ )
					{
						ps.setInt(3, i);
						// Prints did, date, id and the count of updated rows, which is 0 when no
						// row has that id.
						System.err.println(did+"; "+sdf.format(dt)+"; "+i+"; "+ps.executeUpdate());
					}
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }
	    reader.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
