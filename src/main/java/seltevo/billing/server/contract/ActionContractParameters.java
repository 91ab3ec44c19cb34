/*
 * Builds the XML view of one contract's parameters: their configured definitions, the values
 * stored for this contract, and, when requested, the firm and parameter-group pick lists. doAction
 * runs one query after another and keeps each result in a local Hashtable. Lookups for directory
 * titles, the contract's parameter group and the values of types 1 to 4 are all loaded before the
 * final loop. That loop walks contract_parameters_pref in sort order and joins those tables in
 * memory. Every query reuses the inherited query and ps fields, so each statement replaces the one
 * before it.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractParameters extends ActionBase {
  public void doAction() throws SQLException {
    // The contract id is read from cid and, failing that, from id; if neither holds a non-negative
    // number, nothing at all is written to the output.
    int cid = getIntParameter( "cid", -1 );
    if( cid < 0 ) cid = getIntParameter( "id", -1 );
    if( cid < 0 ) return;


    // The pick lists are emitted only when list=1. Each starts with a placeholder item whose value
    // is "0", so the client can show "no selection".
    if( getIntParameter( "list", 0 ) == 1 ) {
      Element firms = createElement( rootNode, "firms" );
      addListItem( firms, "item", "0", "---------------" );
      query = "SELECT id, title FROM firm ORDER BY title";
      ps = getPreparedStatement( query );
      ResultSet rs = ps.executeQuery();
      while( rs.next() ) {
        addListItem( firms, "item", rs.getString( 1 ), rs.getString( 2 ) );
      }
      rs.close();

      Element groups = createElement( rootNode, "groups" );
      addListItem( groups, "item", "0", "---------------" );
      query = "SELECT id, title FROM contract_parameter_group_name ORDER BY title";
      ps = getPreparedStatement( query );
      rs = ps.executeQuery();
      while( rs.next() ) {
        addListItem( groups, "item", rs.getString( 1 ), rs.getString( 2 ) );
      }
      rs.close();
    }


    // Maps a directory entry id, as a string, to its title. It is used only when type-4 values are
    // rendered into readable text.
    Hashtable directory = new Hashtable();
    query = "SELECT id, title FROM contract_parameter_type_4_directory";
    ps = getPreparedStatement( query );
    ResultSet rs = ps.executeQuery();
    while( rs.next() ) {
      directory.put( rs.getString( 1 ), rs.getString( 2 ) );
    }
    rs.close();


    // pgid stays 0 when no contract row is found. That also leaves parameterGroup null, so no
    // filtering is applied.
    int pgid = 0;
    Element condel = createElement( rootNode, "condel" );
    query = "SELECT pgid, del, fc, pfid FROM contract WHERE id=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    if( rs.next() ) {
      pgid = rs.getInt( 1 );
      condel.setAttribute( "pgid", rs.getString( 1 ) );
      condel.setAttribute( "del", rs.getString( 2 ) );
      condel.setAttribute( "fc", rs.getString( 3 ) );
      condel.setAttribute( "pfid", rs.getString( 4 ) );
    }
    rs.close();


    // Used as a set of allowed parameter ids, with "" as a dummy value. When it is null, every
    // defined parameter is shown; when it is non-null, parameters outside the group are skipped.
    Hashtable parameterGroup = null;
    if( pgid > 0 ) {
      parameterGroup = new Hashtable();
      query = "SELECT pid FROM contract_parameter_group WHERE gid=?";
      ps = getPreparedStatement( query );
      ps.setInt( 1, pgid );
      rs = ps.executeQuery();
      while( rs.next() ) {
        parameterGroup.put( new Integer( rs.getInt( 1 ) ), "" );
      }
      rs.close();
    }

    
    // Types 1 to 3 keep one string per parameter id. If several rows share a pid, the last row
    // read wins.
    Hashtable dataType1 = new Hashtable();
    query = "SELECT pid, val FROM contract_parameter_type_1 WHERE cid=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    while( rs.next() ) {
      dataType1.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
    }
    rs.close();


    Hashtable dataType2 = new Hashtable();
    query = "SELECT pid, address FROM contract_parameter_type_2 WHERE cid=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    while( rs.next() ) {
      dataType2.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
    }
    rs.close();


    Hashtable dataType3 = new Hashtable();
    query = "SELECT pid, concat(name,' : ','< ',email, ' >') FROM contract_parameter_type_3 WHERE cid=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    while( rs.next() ) {
      dataType3.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
    }
    rs.close();


    // Type 4 counts how often each val2 occurs per parameter. For example, rows (5,x,"3"),
    // (5,y,"3"), (5,z,"7") become {5: {"3": 2, "7": 1}}.
    Hashtable dataType4 = new Hashtable();
    query = "SELECT pid, val1, val2 FROM contract_parameter_type_4 WHERE cid=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    while( rs.next() ) {
      Integer pid = new Integer( rs.getInt( 1 ) );
      String val2 = rs.getString( 3 );
      Hashtable val = (Hashtable)dataType4.get( pid );
      if( val == null ) {
        val = new Hashtable();
        val.put( val2, new Integer( 1 ) );
        dataType4.put( pid, val );
      }
      else {
        Integer i = (Integer)val.get( val2 );
        val.put( val2, new Integer( i==null ? 1 : i.intValue() + 1 ) );
      }
    }
    rs.close();


    Element parameters = createElement( rootNode, "parameters" );
    query = "SELECT id, pt, title FROM contract_parameters_pref ORDER BY sort";
    // Runs through the inherited executeQuery helper, because this query takes no parameters.
    rs = executeQuery( query );
    while( rs.next() ) {
      Integer pid = new Integer( rs.getInt( 1 ) );
      if( parameterGroup != null && !parameterGroup.containsKey( pid ) ) {
        continue;
      }
      Element parameter = createElement( parameters, "parameter" );
      parameter.setAttribute( "pid", rs.getString( 1 ) );
      parameter.setAttribute( "pt", rs.getString( 2 ) );
      parameter.setAttribute( "title", rs.getString( 3 ) );
      // Parameters that have no stored value, or whose type is not 1 to 4, are written with an
      // empty value attribute.
      String value = "";
      if( rs.getInt( 2 ) == 1 && dataType1.containsKey( pid ) ) {
        value = (String)dataType1.get( pid );
      }
      if( rs.getInt( 2 ) == 2 && dataType2.containsKey( pid ) ) {
        value = (String)dataType2.get( pid );
      }
      if( rs.getInt( 2 ) == 3 && dataType3.containsKey( pid ) ) {
        value = (String)dataType3.get( pid );
      }
      // Builds text such as "TitleA: 2; TitleB: 1". Keys that have no directory title are left
      // out. The order follows Hashtable enumeration, not the database order.
      if( rs.getInt( 2 ) == 4 && dataType4.containsKey( pid ) ) {
        StringBuffer buf = new StringBuffer();
        Hashtable val = (Hashtable)dataType4.get( pid );
        Enumeration en = val.keys();
        while( en.hasMoreElements() ) {
          String val2 = (String)en.nextElement();
          String title = (String)directory.get( val2 );
          Integer i = (Integer)val.get( val2 );
          if( title != null && i != null ) {
            if( buf.length() > 0 ) {
              buf.append( "; " );
            }
            buf.append( title );
            buf.append( ": " );
            buf.append( i.intValue() );
          }
        }
        value = buf.toString();
      }
      parameter.setAttribute( "value", value );
    }
    rs.close();
  }
}
