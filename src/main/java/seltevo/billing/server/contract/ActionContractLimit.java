/*
 * Shows the paged history of a contract's limit changes with who made each change. It adds paging
 * totals, the current limit value, and a second table of limit-period entries. A user map, built
 * once, turns user ids into "login [ name ]" labels for both tables.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractLimit extends ActionBase
{
	public void doAction() throws SQLException
	{
		int cid = getIntParameter( "cid", -1 );

		if ( cid<0 ) return;

		int page = getIntParameter( "page", 1 );
		int view = getIntParameter( "view", 1 );
		int show_on_page = setup.getIntValue( "limit.show.on.page", 25 );
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );

		Hashtable users = new Hashtable();
		// The same map serves the paged log and the period table.
		query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
		ResultSet rs = executeQuery( query );
		while( rs.next() ) users.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
		rs.close();

		// view 1 sorts oldest first; any other value sorts newest first. The offset is (page − 1)
		// × page size, so page 3 with 25 per page starts at row 50.
		query = new StringBuffer().append( "SELECT dt, uid, nvalue FROM log_contract_limit WHERE cid=? ORDER BY dt " ).append( view == 1 ? "ASC " : "DESC " ).append("LIMIT ?, ?").toString();

		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ps.setInt( 2, (page-1)*show_on_page );
		ps.setInt( 3, show_on_page );
		rs = ps.executeQuery();

		while( rs.next() ){

			Element element = createElement( data, "row" );
			element.setAttribute( "f0", formatFullDate( rs.getTimestamp( 1 ) ) );

			String user = "?????";

			// A positive uid is looked up and falls back to "?????" if unknown. Zero is labelled
			// as the server, and a negative uid as a generic user.
			if ( rs.getInt( 2 ) > 0 ){
				Integer key = new Integer( rs.getInt( 2 ) );
				if ( users.containsKey( key ) )
					user = ( String ) users.get( key );
			}
			else if ( rs.getInt( 2 ) == 0 ){
				user = "Сервер";
			}
			else if ( rs.getInt( 2 ) < 0 ){
				user = "пользователь";
			}

			element.setAttribute( "f1", user );

			element.setAttribute( "f2", rs.getString( 3 ) );

		}
		rs.close();

		query = "SELECT COUNT(*) FROM log_contract_limit WHERE cid=? ";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();

		int records = 0;
		while( rs.next() )
			records = rs.getInt( 1 );
		rs.close();

		// This rounds up: 51 records at 25 per page give 2 remainder 1, so 3 pages. Zero records
		// still report one page.
		int maxPage = ( records % show_on_page ) > 0 ? ( records / show_on_page ) + 1 : ( records / show_on_page );

		if ( maxPage == 0 )
			maxPage = 1;

		table.setAttribute( "currentPage", String.valueOf( page ) );
		table.setAttribute( "allRecord", String.valueOf( records ) );
		table.setAttribute( "maxPage", String.valueOf( maxPage ) );

		query = "SELECT closesumma FROM contract WHERE id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();
		while ( rs.next() )
		{
			table.setAttribute( "limitValue", rs.getString( 1 ) );
		}
		rs.close();
		query = "SELECT * FROM contract_limit_period WHERE cid=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );

		// In this table, only positive, known uids get a name; all others show "?????".
		Element table1 = createElement( rootNode, "table_lp" );
		data = createElement( table1, "data" );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			Element row = createElement( data, "row" );

			String user = "?????";
			
			if ( rs.getInt( "uid" ) > 0 )
			{
				Integer key = new Integer( rs.getInt( 2 ) );
				if ( users.containsKey( key ) )
					user = ( String ) users.get( key );
			}

			row.setAttribute( "f0", TimeUtils.format( rs.getDate( "dt" ), "dd.MM.yyyy" ) );
			row.setAttribute( "f1", user );
			// The stored value is negated before formatting, so 500 is shown as the cost of −500.
			row.setAttribute( "f2", Utils.formatCost( - rs.getFloat( "value" ) ) );
		}
		rs.close();

	}
}
