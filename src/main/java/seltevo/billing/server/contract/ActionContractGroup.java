/*
 * Lists every enabled contract group, sorted by title, as selectable items. It also marks the
 * contract's stored group value as selected.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractGroup extends ActionBase
{
	public void doAction() throws SQLException
	{
		int cid = getIntParameter( "cid", -1 );
		if ( cid < 0 )
		{
			return;
		}

		Element groups = createElement( rootNode, "groups" );

		query = "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY title";
		ResultSet rs = executeQuery( query );
		while ( rs.next() )
		{
			addListItem( groups, "group", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();

		query = "SELECT gr FROM contract WHERE id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		rs = ps.executeQuery();
		while ( rs.next() )
		{
			// If the contract does not exist, no selected attribute is set.
			groups.setAttribute( "selected", rs.getString( 1 ) );
		}
		rs.close();
	}

}
