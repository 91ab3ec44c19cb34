/*
 * Searches address houses with optional city, street, area, quarter, house number and fraction
 * filters, and returns one page plus paging totals. The row query joins each house to its city,
 * area, quarter and street titles, adds the active filters, then sorts and limits to the page. A
 * second count query repeats the same joins and filters, so allRecord and maxPage cover the whole
 * result. The two filter lists must be kept in step, or the totals stop matching the rows.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionFilterAddressHouse extends ActionBase{

    public void doAction() throws SQLException{
	// City and street filter only above 0, while area, quarter and house filter from 0 upward.
	// Their -1 defaults therefore mean no filter, and an area id of 0 is a real filter value.
	int cityid = getIntParameter( "cityid", 0 );
	int streetid = getIntParameter( "streetid", 0 );
	int areaid = getIntParameter( "areaid", -1 );
	int quarterid = getIntParameter( "quarterid", -1 );
	int house = getIntParameter( "house", -1 );
	String frac = getParameter( "frac", "" );

	int page = getIntParameter( "page", 1 );
	// Page size comes from the find.show.on.page setup value, 25 when unset.
	int show_on_page = setup.getIntValue( "find.show.on.page", 25 );

	Element table = createElement( rootNode, "table" );
    	Element data = createElement( table, "data" );

        // This local StringBuffer shadows the inherited query field for the rest of the method.
        StringBuffer query = new StringBuffer();
        query.append("SELECT t1.id, t2.title as city, t4.title as area ");
        query.append(" , t5.title as quarter, t3.title as street, t1.house as house");
        query.append(",t1.frac, t1.amount, t1.box_index, t1.dt, t1.comment, t1.cityid, t1.areaid, t1.quarterid,  t1.streetid  ");
        query.append(" FROM address_house AS t1, address_city AS t2, address_street AS t3 ");
        query.append(", address_area AS t4, address_quarter AS t5 ");
        // These are inner joins, so a house whose city, area, quarter or street id has no matching
        // directory row never appears, neither here nor in the count.
        query.append(" WHERE t1.cityid=t2.id ");
        query.append(" AND t1.quarterid=t5.id  AND t1.streetid=t3.id  ");
        query.append(" AND t1.areaid=t4.id ");
        
	if( cityid > 0 ){
	    query.append(" AND t1.cityid=" + String.valueOf(cityid));
	}
	
	if( streetid > 0 ){
	    query.append(" AND t1.streetid=" + String.valueOf(streetid));
	}
	if( areaid > -1 ){
	    query.append(" AND t1.areaid=" + String.valueOf(areaid));
	}
	if( quarterid > -1  ){
	    query.append(" AND t1.quarterid=" + String.valueOf(quarterid));
	}
	if( house > -1){
	    query.append(" AND t1.house=" + String.valueOf(house));
	}
	
	// frac is the only bound value, so whenever it is present it is parameter 1.
	if( !"".equals(frac) ){
	    query.append(" AND t1.frac=?");
	}

	query.append(" ORDER BY city, area, quarter, street, house, frac ");
	// The offset is (page - 1) * show_on_page; page 3 at 25 per page gives LIMIT 50 , 25.
	query.append(" LIMIT " + String.valueOf( ( page - 1 ) * show_on_page ) + " , " + String.valueOf( show_on_page ) );

        ps = getPreparedStatement( query.toString() );
	if( !"".equals(frac) ){
	    ps.setString(1, frac );
	}
        ResultSet rs = ps.executeQuery();

        while( rs.next() ){
            Element row = createElement( data, "row" );
	    row.setAttribute( "f0", rs.getString( "id" ) );
	    row.setAttribute( "f1", rs.getString( "box_index" ) );
	    row.setAttribute( "f2", rs.getString( "city" ) );
	    row.setAttribute( "f3", rs.getString( "area" ) );
	    row.setAttribute( "f4", rs.getString( "quarter" ) );
	    row.setAttribute( "f5", rs.getString( "street" ) );
	    row.setAttribute( "f6", rs.getString( "house" ) );
	    row.setAttribute( "f7", rs.getString( "frac" ) );
	    row.setAttribute( "f8", rs.getString( "amount" ) );
	    // Only f9 is formatted, through formatDate; f11 to f14 pass the raw ids alongside the
	    // titles.
	    row.setAttribute( "f9", formatDate(rs.getDate( "dt" ) ) );
	    row.setAttribute( "f10", rs.getString( "comment" ) );
	    row.setAttribute( "f11", rs.getString( "cityid" ) );
	    row.setAttribute( "f12", rs.getString( "areaid" ) );
	    row.setAttribute( "f13", rs.getString( "quarterid" ) );
	    row.setAttribute( "f14", rs.getString( "streetid" ) );
        }
        rs.close();

        // получаем общее количество 
        int records = 0;

	// The count repeats the joins and filters without ORDER BY or LIMIT, so it counts every match
	// rather than one page.
	query = new StringBuffer();
        query.append("SELECT count(*) FROM address_house AS t1, address_city AS t2,");
        query.append(" address_street AS t3, address_area AS t4, address_quarter AS t5 ");
        query.append(" WHERE t1.cityid=t2.id ");
        query.append(" AND t1.areaid=t4.id AND t1.quarterid=t5.id ");
        query.append(" AND t1.streetid=t3.id ");
        if( cityid > 0 ){
	    query.append(" AND t1.cityid =" + String.valueOf(cityid) );
	}
	if( streetid > 0 ){
	    query.append(" AND t1.streetid =" + String.valueOf(streetid) );
	}
	if( areaid > -1 ){
	    query.append(" AND t1.areaid =" + String.valueOf(areaid) );
	}
	if( quarterid > -1  ){
	    query.append(" AND t1.quarterid =" + String.valueOf(quarterid));
	}
	if( house > -1){
	    query.append(" AND t1.house =" + String.valueOf(house));
	}
	if( !"".equals(frac) ){
	    query.append(" AND t1.frac =?");
	}

	ps = getPreparedStatement( query.toString() );
	if( !"".equals(frac) ){
	    ps.setString(1, frac );
	}

        rs = ps.executeQuery();
        while( rs.next() ) records = rs.getInt( 1 );
        rs.close();

        int maxPage = 0;
        // maxPage rounds up: 51 records at 25 per page leave remainder 1, giving 2 + 1 = 3 pages.
        // Zero records still report one page.
        if( records % show_on_page > 0 ) maxPage = ( records / show_on_page ) + 1;
        else maxPage = records / show_on_page;
        if( maxPage == 0 ) maxPage = 1;

        table.setAttribute("currentPage", String.valueOf( page ) );
        table.setAttribute("allRecord", String.valueOf( records ) );
        table.setAttribute("maxPage", String.valueOf( maxPage ) );

    }

};
