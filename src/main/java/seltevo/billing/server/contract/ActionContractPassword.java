/*
 * Produces a paged history of password changes for one contract, together with its current
 * password. It first loads every user into a map from id to "login [ name ]". Next it reads one
 * page of the log, sorted ascending or descending by date depending on view. A COUNT query then
 * gives the totals used for paging.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractPassword extends ActionBase {
  public void doAction() throws SQLException {
    int cid = getIntParameter( "cid", -1 );
    if( cid < 0 ) return;

    // page is 1-based and view=1 means oldest first. The page size comes from the
    // limit.show.on.page setting and defaults to 25.
    int page = getIntParameter( "page", 1 );
    int view = getIntParameter( "view", 1 );
    int show_on_page = setup.getIntValue( "limit.show.on.page", 25 );

    Element table = createElement( rootNode, "table" );

    Element data = createElement( table, "data" );


    Hashtable users = new Hashtable();
    query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
    ResultSet rs = executeQuery( query );
    while( rs.next() ) {
      users.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
    }
    rs.close();


    query = new StringBuffer().
        append( "SELECT dt, uid FROM log_contract_pswd WHERE cid=? ORDER BY dt " ).
        append( view == 1 ? "ASC " : "DESC " ).
        append( "LIMIT ?, ?" ).
        toString();
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    // Converts the 1-based page into a row offset. For example, page 3 with 25 per page gives
    // LIMIT 50, 25.
    ps.setInt( 2, (page - 1) * show_on_page );
    ps.setInt( 3, show_on_page );
    rs = ps.executeQuery();
    while( rs.next() ) {
      Element element = createElement( data, "row" );
      element.setAttribute( "f0", formatFullDate( rs.getTimestamp( 1 ) ) );
      // The uid decides the label. A positive uid shows the user's text if it is known, otherwise
      // "?????". A negative uid shows a fixed user label. Zero keeps "?????".
      String user = "?????";
      if( rs.getInt( 2 ) > 0 ) {
        Integer key = new Integer( rs.getInt( 2 ) );
        if( users.containsKey( key ) )
          user = (String)users.get( key );
      }
      else
      if( rs.getInt( 2 ) < 0 ) {
        user = "пользователь";
      }
      element.setAttribute( "f1", user );
    }
    rs.close();


    query = "SELECT COUNT(*) FROM log_contract_pswd WHERE cid=? ";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    int records = 0;
    while( rs.next() ) {
      records = rs.getInt( 1 );
    }
    rs.close();


    // Rounds up. For example, 51 records at 25 per page gives 2 full pages plus 1 partial page, so
    // 3. When there are 0 records it is forced to 1.
    int maxPage = (records % show_on_page > 0) ? records / show_on_page + 1 : records / show_on_page;
    if( maxPage == 0 ) {
      maxPage = 1;
    }


    table.setAttribute( "currentPage", String.valueOf( page ) );
    table.setAttribute( "allRecord", String.valueOf( records ) );
    table.setAttribute( "maxPage", String.valueOf( maxPage ) );


    query = "SELECT pswd FROM contract WHERE id=?";
    ps = getPreparedStatement( query );
    ps.setInt( 1, cid );
    rs = ps.executeQuery();
    while( rs.next() ) {
      table.setAttribute( "password", rs.getString( 1 ) );
    }
    rs.close();
  }
}
