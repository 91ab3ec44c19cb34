/*
 * Command-line routine that rewrites the data column of the "costout" rows of mtree_node with
 * mtree_id 40. Each value is rewritten as a number with two decimals and a dot as the separator.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;

public class BalanceKorektor
{
	public static void main( String[] args )
	{
		DecimalFormat df = new DecimalFormat("#0.00");
		int i=0;
		
		try
		{
			SetupData setup = new SetupData( "data.data" );
			Connection con = setup.getDBConnection();
			
			String query = "UPDATE mtree_node SET data=? WHERE id=? ";
			PreparedStatement ps = con.prepareStatement( query );
			query = "SELECT id, data FROM mtree_node WHERE mtree_id=40 and type='costout'";			
			ResultSet rs = con.createStatement().executeQuery( query );
			
			while(rs.next())
			{
				// Float.parseFloat accepts only a dot. For example, "12,5" becomes "12.5", which
				// formats to "12.50".
				String value = rs.getString(2).replace(',', '.');
				try
				{
					// DecimalFormat uses the default locale's separator, which may be a comma, so
					// a second replace forces a dot.
					ps.setString(1, df.format(Float.parseFloat(value)).replace(',', '.'));
					ps.setInt(2, rs.getInt(1));
					// i counts the rows that were updated. A row whose value fails to parse is
					// printed and skipped.
					if(ps.executeUpdate()>0) System.err.println((i++)+". id= = "+rs.getString(1)+"; value= = "+value);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			rs.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

}
