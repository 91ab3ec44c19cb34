/*
 * Runs once from main to remap pid values in contract_parameter_type_1, using the id and pid pairs
 * from contract_parameters_pref. Rows whose pid equals a pair's pid receive that pair's id, and
 * the final statement turns the temporary negative values positive.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.SetupData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ParameterConvertor
{ 
  public ParameterConvertor()
  {
    String query= null; 
    
    SetupData setup= new SetupData( "data.data" );
    
    Connection con= setup.getDBConnection();

    try
    {    
      query= "SELECT id, pid FROM contract_parameters_pref";
      PreparedStatement psSelect= con.prepareStatement( query );
      
      query= "UPDATE contract_parameter_type_1 set pid=? where pid=?";
      PreparedStatement psUpdate= con.prepareStatement( query );
      
      // Each pref row is one mapping from old pid to new id and is applied in query order.
      ResultSet rs= psSelect.executeQuery();
      
      while( rs.next() )
      {
        int id= rs.getInt( 1 );
        int pid= rs.getInt( 2 );

        System.out.println( "id = " + id + "  pid = " + pid );
        
        // a converted row holds its new id negated until all are done, so no later row converts it again
        psUpdate.setInt( 1, -id );
        psUpdate.setInt( 2, pid );
        
        psUpdate.executeUpdate();
      }
      
      rs.close();
      // Completes the swap: a pair (id 5, pid 2) turns rows with pid 2 into -5 and then into 5;
      // any pid that was already negative before the run is flipped too.
      con.prepareStatement( "UPDATE contract_parameter_type_1 set pid=-pid where pid<0" ).executeUpdate();
    }
    catch( Exception ex )
    { ex.printStackTrace();
    }   
  }
  
  public static void main( String[] args )
  { ParameterConvertor tt= new ParameterConvertor();
  }
}
