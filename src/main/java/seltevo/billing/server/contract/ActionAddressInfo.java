/*
 * Looks up the stored address of one contract parameter, identified by the cid and pid request
 * values, and copies its fields onto an address element under the root node. The house row is
 * joined to the city, area, quarter and street tables, so the response carries both ids and
 * titles. Address lists are built afterwards whether or not a lookup ran.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionAddressInfo extends ActionBase {

	@Override
	public void doAction () throws SQLException {
		Element address = createElement( rootNode, "address" );

		int cid = getIntParameter( "cid", -1 );
		int pid = getIntParameter( "pid", -1 );

		// Both ids default to -1, so a missing or negative value skips the lookup and leaves the
		// address element without attributes.
		if( cid > -1 && pid > -1 ) {
			query = 
				" SELECT "
				+ " t1.hid, "
				+ " t2.cityid as cityid, t3.title as city, "
				+ " t4.title as area, t5.title as quarter, "
				+ " t2.streetid as streetid, t6.title as street, t2.frac, t2.box_index, t2.house, "
				+ " t1.pod, t1.floor, t1.flat, t1.comment "
				+ " from address_city as t3, address_area as t4, address_quarter as t5,address_street as t6, "
				+ " contract_parameter_type_2 AS t1 "
				+ " Left join address_house as t2 on t1.hid=t2.id "
				+ " WHERE t1.cid=? AND t1.pid=? "
				+ " AND t2.cityid=t3.id "
				+ " AND t2.areaid=t4.id AND t2.quarterid=t5.id "
				+ " AND t2.streetid=t6.id ";
			ps = getPreparedStatement( query );
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );

			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used.
			if( rs.next() ) {
				address.setAttribute( "hid", rs.getString( "hid" ) );
				address.setAttribute( "index", rs.getString( "box_index" ) );
				address.setAttribute( "cityid",  rs.getString( "cityid" ) );
				address.setAttribute( "city",  rs.getString( "city" ) );
				address.setAttribute( "area",  rs.getString( "area" ) );
				address.setAttribute( "streetid",  rs.getString( "streetid" ) );
				address.setAttribute( "quarter",  rs.getString( "quarter" ) );
				address.setAttribute( "street",  rs.getString( "street" ) );
				address.setAttribute( "comment",  rs.getString( "comment" ) );
				address.setAttribute( "frac",  rs.getString( "frac" ) );
				// getInt yields 0 for both a stored zero and SQL NULL, so either case becomes an
				// empty attribute for house, flat, pod and floor.
				address.setAttribute( "house",  rs.getInt( "house" ) == 0 ? "" : rs.getString( "house" ) );
				address.setAttribute( "flat",  rs.getInt( "flat" ) == 0 ? "" : rs.getString( "flat" ) );
				address.setAttribute( "pod",  rs.getInt( "pod" ) == 0 ? "" : rs.getString( "pod" ) );
				address.setAttribute( "floor",  rs.getInt( "floor" ) == 0 ? "" : rs.getString( "floor" ) );
			}
		}

		buildAddressLists();
	}

}
