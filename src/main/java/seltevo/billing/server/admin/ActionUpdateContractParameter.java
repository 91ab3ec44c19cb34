/*
 * Creates or renames a row in contract_parameters_pref: id "new" with a positive pt inserts a row
 * placed after every existing row in sort order, and any other id renames the row whose id
 * matches.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionUpdateContractParameter extends ActionBase 
{

 public void doAction() throws SQLException 
 {

  String id = getParameter("id");
  int pt = getIntParameter("pt",-1);
  String title = getParameter("title");
  
  if ( id==null || title==null ) {
   setErrorStatus("Не достаточно параметров для выполнения запроса");
   return;
  }
  
  if( "new".equals(id) && pt>0 ) {
   // On an empty table max(sort) is NULL, so the new row gets sort 1; if the highest sort is 4, it
   // gets 5.
   query = "SELECT if( isnull( max(sort) ), 1, max(sort) + 1 ) FROM contract_parameters_pref";
   int max = executeQuery(query,1);
   query = "INSERT INTO contract_parameters_pref ( pt, title, sort ) VALUES ( ?, ?, ? )";
   ps = getPreparedStatement(query);
   ps.setInt(1,pt);
   ps.setString(2,title);
   ps.setInt(3,max);
   ps.executeUpdate();
  }
  else {
   query = "UPDATE contract_parameters_pref SET title=? WHERE id=?";
   ps = getPreparedStatement(query);
   ps.setString(1,title);
   ps.setString(2,id);
   ps.executeUpdate();
  }

 }

}
