/*
 * Lists the comment entries attached to a contract, sorted by subject. Each row has the entry's
 * id, subject, time and author label, resolved through a map of all users built first.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionContractMemo extends ActionBase
{
	public void doAction() throws SQLException
	{
		int cid = getIntParameter( "cid", -1 );

		// Unlike the sibling actions, cid 0 is also rejected here.
		if ( cid > 0 )
		{
			Element table = createElement( rootNode, "table" );
			Element data = createElement( table, "data" );

			Hashtable users = new Hashtable();
			query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
			ResultSet rs = executeQuery( query );
			while ( rs.next() )
			{
				users.put( new Integer( rs.getInt( 1 ) ), rs.getString( 2 ) );
			}
			rs.close();

			query = "SELECT id, subject, uid, dt FROM contract_comment WHERE cid=? ORDER BY subject";
			ps = getPreparedStatement( query );
			ps.setInt( 1, cid );
			rs = ps.executeQuery();

			while ( rs.next() )
			{
				Element element = createElement( data, "row" );
				element.setAttribute( "f0", rs.getString( 1 ) );
				element.setAttribute( "f1", rs.getString( 2 ) );

				element.setAttribute( "f2", formatFullDate( rs.getTimestamp( 4 ) ) );

				String user = "?????";

				// A known positive uid gives its login label, and a negative uid gives a generic
				// user label. Zero and unknown ids keep "?????" because there is no server case
				// here.
				if ( rs.getInt( 3 ) > 0 )
				{
					Integer key = new Integer( rs.getInt( 3 ) );
					if ( users.containsKey( key ) )
					{
						user = ( String ) users.get( key );
					}
				}
				else if ( rs.getInt( 3 ) < 0 )
				{
					user = "пользователь";
				}

				element.setAttribute( "f3", user );
			}

			rs.close();
		}
	}
}
