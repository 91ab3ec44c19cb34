/*
 * Inserts or retitles an item in one of several directory tables picked by mode; id "new" inserts,
 * and any other id updates that row. Modes 0, 1 and 10 also store flag, type and, on insert, a
 * parent taken from uid; the other modes store only the title. An unknown mode, an id that
 * parseIntString turns negative, or a negative uid on insert ends the action with no write and no
 * error status.
 */
package seltevo.billing.server.admin;

import seltevo.billing.common.CommonUtils;

import java.sql.SQLException;

public class ActionUpdateDirectoryItem extends ActionBase 
{

 public void doAction() throws SQLException 
 {

  String id = getParameter("id");
  String title = getParameter("title");
  // edit becomes the flag column in modes 0, 1 and 10; it defaults to 0, so an update that omits
  // it clears the flag.
  int edit = getIntParameter("edit",0);
  
  if ( id==null || title==null ) {
   setErrorStatus("Не достаточно параметров для выполнения запроса");
   return;
  }
  
  // table is set only from the fixed mode list below, so any SQL that runs names one of those
  // tables.
  String table = null;
  
  // Modes 4 and 9 are not listed and return like any unknown mode.
  int mode = getIntParameter("mode",-1);
   
  if( mode==0 ) table = "contract_charge_types"; 
  else if( mode==1 ) table = "contract_payment_types"; 
  else if( mode==2 ) table = "firm";
  else if( mode==3 ) table = "contract_parameter_group_name";
  else if( mode==5 ) table = "address_city";
  else if( mode==6 ) table = "address_area";
  else if( mode==7 ) table = "address_street";
  else if( mode==8 ) table = "address_quarter";
  else if( mode==10 ) table = "mail_list";
  else if( mode==11 ) table = "contract_parameter_type_4_directory";
  else return;

  // Only modes 0, 1 and 10 write the wider column set; every other listed mode writes title alone.
  if (mode != 0 && mode != 1 && mode != 10) {
    if ("new".equals(id)) {
      query = "INSERT " + table + " ( title) VALUES ( ?)";
      ps = getPreparedStatement(query);
      ps.setString(1, title);
      ps.executeUpdate();
    }
    else {
      int ID = CommonUtils.parseIntString(id, -1);
      if (ID < 0)return;
      query = "UPDATE " + table + " SET title=? WHERE id=?";
      ps = getPreparedStatement(query);
      ps.setString(1, title);
      ps.setInt(2, ID);
      ps.executeUpdate();
    }
  }
  else {
    // type defaults to 0, so an update that omits it resets the column.
    int type = getIntParameter("type", 0);
    if ("new".equals(id)) {
      // The parent id is read from uid and is required only when inserting; updates leave up
      // unchanged.
      int up = getIntParameter("uid", -1);
      if (up < 0) return;

      query = "INSERT " + table + " ( title, flag, type, up ) VALUES ( ?, ?, ?, ? )";
      ps = getPreparedStatement(query);
      ps.setString(1, title);
      ps.setInt(2, edit);
      ps.setInt(3, type);
      ps.setInt(4, up);
      ps.executeUpdate();
    }
    else {
      int ID = CommonUtils.parseIntString(id, -1);
      if (ID < 0)return;
      query = new StringBuffer().append("UPDATE ").append(table).append(" SET title=?, flag=?, type=? ").
              append("WHERE id=?").toString();
      ps = getPreparedStatement(query);
      ps.setString(1, title);
      ps.setInt(2, edit);
      ps.setInt(3, type);
      ps.setInt(4, ID);
      ps.executeUpdate();
    }
  }

 }

}
