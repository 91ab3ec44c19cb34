/*
 * Assembles a contract summary. The contract's own fields are followed by an info element with its
 * groups, current tariff, latest balance and modules. The group value read first is reused as a
 * bitmask for the group query. Module items are indexed by id so a later status query can annotate
 * them.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractInfo extends ActionBase
{
	public ActionContractInfo()
	{}
	public void doAction() throws SQLException
	{
		int cid = getIntParameter( "cid", -1 );
		// The contract id may come as "cid" or, failing that, as "id"; if neither is present,
		// nothing is written.
		if ( cid < 0 )
			cid = getIntParameter( "id", -1 );
			
		if ( cid < 0 )
			return;
			
		// If no contract row exists, gr stays 0, so the bitmask matches no group.
		long gr = 0;

		Element contract = createElement( rootNode, "contract" );
		query = "SELECT gr, title, closesumma, mode, comment, gr, date1, date2, del FROM contract WHERE id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );

		ResultSet rs = ps.executeQuery();
		while ( rs.next() )
		{
			gr = rs.getLong( 6 );
			contract.setAttribute( "gr", rs.getString( 1 ) );
			contract.setAttribute( "title", rs.getString( 2 ) );
			contract.setAttribute( "limit", rs.getString( 3 ) );
			contract.setAttribute( "mode", rs.getString( 4 ) );
			contract.setAttribute( "comment", rs.getString( 5 ) );
			contract.setAttribute( "date1", formatDate( rs.getDate( 7 ) ) );
			contract.setAttribute( "date2", formatDate( rs.getDate( 8 ) ) );
			contract.setAttribute( "del", rs.getString( 9 ) );
		}
		rs.close();

		Element info = createElement( rootNode, "info" );

		Element groups = createElement( info, "groups" );
		// A group with id k is included when bit k of gr is set; for example, gr = 5 (binary 101)
		// selects groups 0 and 2.
		query = "SELECT title FROM contract_group WHERE ( power( 2, id ) & ? ) > 0";
		ps = getPreparedStatement( query );
		ps.setLong( 1, gr );
		rs = ps.executeQuery();
		while ( rs.next() )
		{
			Element group = createElement( groups, "group" );
			group.setAttribute( "title", rs.getString( 1 ) );
		}
		rs.close();

		Element tariff = createElement( info, "tariff" );
		// Only tariffs active now count, with a null date meaning an open end. If several match,
		// the last row's title wins.
		query = "SELECT title FROM contract_tariff AS t1, tariff_plan AS t2 WHERE " +
		        " cid=? AND tpid=t2.id AND ( isNull( date1 ) OR date1<=now() ) AND ( isNull( date2 ) OR date2>=now() )";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();
		while ( rs.next() )
		{
			tariff.setAttribute( "title", rs.getString( 1 ) );
		}
		rs.close();

		Element balance = createElement( info, "balance" );
		// Only the most recent month's row is used. summa5 is summa1 + summa2 − summa3 − summa4,
		// so 100, 20, 30 and 10 give 80.
		query = "SELECT summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? ORDER BY yy desc, mm desc LIMIT 1";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();
		while ( rs.next() )
		{
			balance.setAttribute( "summa1", Utils.formatCost( rs.getFloat( 1 ) ) );
			balance.setAttribute( "summa2", Utils.formatCost( rs.getFloat( 2 ) ) );
			balance.setAttribute( "summa3", Utils.formatCost( rs.getFloat( 3 ) ) );
			balance.setAttribute( "summa4", Utils.formatCost( rs.getFloat( 4 ) ) );
			balance.setAttribute( "summa5", Utils.formatCost( rs.getFloat( 5 ) ) );
		}
		rs.close();
		// Maps the module id string to its item element so that statuses can be attached later.
		Hashtable mod = new Hashtable();
		Element modules = createElement( info, "modules" );
		query = "SELECT DISTINCT t1.id, t1.title, t1.package_client FROM module AS t1, service AS t2, contract_service AS t3 WHERE t1.id=t2.mid AND t3.sid=t2.id AND t3.cid=? ORDER BY t1.title";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();

		while ( rs.next() )
		{
			Element item = createElement( modules, "item" );
			item.setAttribute( "id", rs.getString( 1 ) );
			item.setAttribute( "title", rs.getString( 2 ) );
			item.setAttribute( "package", rs.getString( 3 ) );
			mod.put( rs.getString( 1 ), item );
		}
		rs.close();

		query = "SELECT mid, status FROM contract_status WHERE cid=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );

		rs = ps.executeQuery();
		while ( rs.next() )
		{
			// Status rows for modules not listed above are ignored.
			if ( mod.containsKey( rs.getString( 1 ) ) ){
				Element module = ( Element ) mod.get( rs.getString( 1 ) );
				module.setAttribute( "status", rs.getString( 2 ) );
			}
		}
		rs.close();
		
	}
}
