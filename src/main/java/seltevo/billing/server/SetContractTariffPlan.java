/*
 * Runs once from main and, for each contract whose title starts with "B", closes its open tariff
 * row for plan 1 by setting date2. Only when that update changed a row does it insert a new tariff
 * row for plan 18 with a fixed start date, so a contract moves from one plan to the other.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.SetupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SetContractTariffPlan
{ 
  public SetContractTariffPlan()
  { 
    String query= null; 
    
    SetupData setup= new SetupData( "data.data" );
    
    Connection con= setup.getDBConnection();

    try
    {    
      // REGEXP with ^B matches titles whose first character is B.
      query= "SELECT * FROM contract WHERE title regexp \"^B.*\"";
      PreparedStatement psSelect= con.prepareStatement( query );
      
      query= "UPDATE contract_tariff SET date2='2003-08-31' WHERE cid=? AND isNull( date2 ) and tpid=1";
      PreparedStatement psUpdate= con.prepareStatement( query );
      
      query= "INSERT INTO contract_tariff ( cid, tpid, date1 ) VALUES ( ?, 18, '2003-09-01')";
      PreparedStatement psInsert= con.prepareStatement( query );
      
      ResultSet rs= psSelect.executeQuery();

      while( rs.next() )
      {
        int cid= rs.getInt( "id" );
        
        // getRow is the 1-based position of the row in the result, printed with the title as
        // progress output.
        System.out.println( rs.getRow() + " " + rs.getString( "title" ) );
       
        psUpdate.setInt( 1, cid );  
        int rows= psUpdate.executeUpdate();
       
        // The insert depends on having closed an open plan-1 row, so a contract without one is
        // skipped and a second run adds no duplicates.
        if( rows>0 )
        {
          psInsert.setInt( 1, cid );
          psInsert.executeUpdate();
        }
      }
      
      rs.close();
      // The connection is closed only when every step succeeded.
      con.close();
    }
    catch( Exception ex )
    { ex.printStackTrace();
    }   
  }
  
  public static void main( String[] args )
  { SetContractTariffPlan tt= new SetContractTariffPlan();
  }
}
