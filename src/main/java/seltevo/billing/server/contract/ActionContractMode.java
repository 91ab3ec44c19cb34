/*
 * Shows the paged history of a contract's balance-mode changes. It also adds the contract's
 * current mode, paging totals and, for each row, who made the change. The page size comes from the
 * setup value for status pages, with a default of 25.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BGContract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractMode extends ActionBase
{

	public void doAction() throws SQLException
	{
		int cid = getIntParameter( "cid", -1 );

		if ( cid < 0 )
		{
			return;
		}

		int page = getIntParameter( "page", 1 );
		int view = getIntParameter( "view", 1 );
		int show_on_page = setup.getIntValue( "status.show.on.page", 25 );
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );

		// The current mode is put on the table element before the log rows.
		query = "SELECT mode FROM contract WHERE id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() )
		{
			table.setAttribute( "mode", rs.getString( 1 ) );
		}
		rs.close();

		Hashtable users = new Hashtable();
		query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
		rs = executeQuery( query );
		while ( rs.next() )
		{
			users.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
		}
		rs.close();

		// view 1 sorts ascending and any other value descending. Page 2 at 25 per page reads rows
		// 25 to 49.
		query = new StringBuffer().append( "SELECT dt, uid, mode FROM log_contract_mode WHERE cid=? ORDER BY dt " ).append( view == 1 ? "ASC " : "DESC " ).append( "LIMIT ?, ?" ).toString();

		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ps.setInt( 2, ( page - 1 ) * show_on_page );
		ps.setInt( 3, show_on_page );

		rs = ps.executeQuery();

		while ( rs.next() )
		{
			Element element = createElement( data, "row" );
			element.setAttribute( "f0", formatFullDate( rs.getTimestamp( 1 ) ) );

			String user = "?????";

			// A uid of zero keeps "?????", because only positive and negative ids are resolved.
			if ( rs.getInt( 2 ) > 0 )
			{
				Integer key = new Integer( rs.getInt( 2 ) );
				if ( users.containsKey( key ) )
				{
					user = ( String ) users.get( key );
				}
			}
			else if ( rs.getInt( 2 ) < 0 )
			{
				user = "пользователь";
			}

			element.setAttribute( "f1", user );

			// Only the debit constant shows the debit label; every other stored mode is shown as
			// credit.
			element.setAttribute( "f2", ( rs.getInt( 3 ) == BGContract.DEBET_BALANCE_MODE ? "Дебет" : "Кредит" ) );

		}

		rs.close();

		query = "SELECT COUNT(*) FROM log_contract_mode where cid=? ";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();

		int records = 0;
		while ( rs.next() )
		{
			records = rs.getInt( 1 );
		}

		rs.close();

		// This is the ceiling of records per page: 26 records at 25 per page give 2 pages, and 0
		// records are reported as 1.
		int maxPage = ( records % show_on_page ) > 0 ? ( records / show_on_page ) + 1 : ( records / show_on_page );

		if ( maxPage == 0 )
		{
			maxPage = 1;
		}

		table.setAttribute( "currentPage", String.valueOf( page ) );
		table.setAttribute( "allRecord", String.valueOf( records ) );
		table.setAttribute( "maxPage", String.valueOf( maxPage ) );
	}
}
