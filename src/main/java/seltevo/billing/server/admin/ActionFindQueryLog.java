/*
 * Searches one month's query log table for a page of entries, optionally narrowed by user, action
 * ids and contract ids, and reports paging totals. date1 picks the month table. Rows are read with
 * their user name, and the positive contract ids on the page are then resolved to titles in one
 * extra query. A count query built through the same buildWhereString gives the totals. Both
 * queries bind date1 and date2 as parameters 1 and 2.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionFindQueryLog extends ActionBase{

    public void doAction() throws SQLException{
	    int userId = getIntParameter( "userId", -1 );
	    Date date1 = getDateParameter( "date1", null );
	    Date date2 = getDateParameter( "date2", null );

        Calendar cal1 = new GregorianCalendar();
        // Without date1 the calendar keeps the current time, so the current month's table is
        // searched.
        if( date1 != null ) cal1.setTime( date1 );

	    int mm = cal1.get( Calendar.MONTH ) + 1;
	    int yy = cal1.get( Calendar.YEAR );

	    String actionList = getParameter( "actionList", null );
    	String cidList = getParameter( "contractList", null );

        // списки подставляются в SQL напрямую, допускаются только числа через запятую
        if( ( actionList != null && !actionList.matches( "[0-9,\\s]*" ) )
                || ( cidList != null && !cidList.matches( "[0-9,\\s]*" ) ) ){
            setErrorStatus( "Некорректные параметры запроса" );
            return;
        }

	    int page = getIntParameter( "page", 1 );
	    int show_on_page = setup.getIntValue( "query.show.on.page", 25 );

        StringBuffer buf = new StringBuffer();
        Hashtable contractElement = new Hashtable();
        Element element = null;

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // The name is query_log_ plus the year and the zero-padded month; month 3 gives the year
        // followed by 03. Only date1 picks it, so a range running into a later month reads date1's
        // month alone.
        String tableName = "query_log_" + yy + (mm<10?"0":"") + ( mm );

        StringBuffer query = new StringBuffer();
        query.append("SELECT t2.name, t1.ip, t1.dt, t1.query, t1.cid, ");
        query.append( "concat( t1.module, ' + ', t1.action ) FROM ");
        query.append( tableName );
        query.append(" AS t1, user AS t2");

        // The action filter needs user_module_action joined on module and action, so that t3.id
        // can be matched against the listed ids.
        if( actionList != null && actionList.length() > 0 ){
            query.append(", user_module_action AS t3 ");
            query.append("WHERE t1.action=t3.action AND t1.module=t3.module AND");
        }
        else query.append(" WHERE");

        query.append(" t1.user=t2.id");

        buildWhereString( userId, actionList, cidList, query );

        // buildWhereString supplies the two date placeholders first, so LIMIT's offset and size
        // are parameters 3 and 4.
        query.append(" ORDER BY t1.dt LIMIT ?, ?");

        ps = getPreparedStatement( query.toString() );

        ps.setDate( 1, convertDateToSQL( date1 ) );
        ps.setDate( 2, convertDateToSQL( date2 ) );
        ps.setInt( 3, ( page - 1 ) * show_on_page );
        ps.setInt( 4, show_on_page );

        ResultSet rs = ps.executeQuery();

        while( rs.next() ){
            String cid = rs.getString(5);
            String queryStr = rs.getString(4);

            StringBuffer queryLine = new StringBuffer();
            if( queryStr != null ){
                // A multi-line logged query is joined into one line with "; " between lines;
                // StringTokenizer drops empty lines.
                StringTokenizer st = new StringTokenizer( queryStr, "\n" );
                while( st.hasMoreTokens() ){
                    queryLine.append( st.nextToken() );
                    if( st.hasMoreTokens() ) queryLine.append( "; " );
                }
            }

            element = createElement( data, "row" );
            element.setAttribute( "f0", queryLine.toString() );
            element.setAttribute( "f1", rs.getString(3) );
            element.setAttribute( "f2", rs.getString(1) );
            element.setAttribute( "f3", rs.getString(2) );
            element.setAttribute( "f4", cid );
            element.setAttribute( "f5", rs.getString(6) );

            // Only rows with a positive contract id are collected. buf gathers their ids for one
            // IN lookup, and contractElement maps each id string to every row element showing it.
            if( rs.getInt(5) > 0 ){
                if( buf.length() > 0 ) buf.append( ", " );
                buf.append( cid );

                Vector v = (Vector)contractElement.get( cid );
                if( v == null ){
                    v = new Vector();
                    contractElement.put( cid, v );
                }

                v.addElement( element );
            }
        }
        rs.close();

        if( buf.length() > 0 ){
            query = new StringBuffer();
            query.append( "SELECT id, title FROM contract WHERE id IN ( " );
            query.append( buf.toString() );
            query.append( " )" );

            ps = getPreparedStatement( query.toString() );

            rs = ps.executeQuery();
            while( rs.next() ){
                String contractTitle = rs.getString(2);
                Vector v = (Vector)contractElement.get( rs.getString(1) );
                for( int i = 0; i < v.size(); i++ ){
                    element = (Element)v.elementAt(i);
                    // f4 starts as the contract id and is overwritten with the title here; rows
                    // whose id found no contract keep the number.
                    element.setAttribute( "f4", contractTitle );
                }
            }
            rs.close();
        }

        int records = 0;

        // The count uses the same FROM and WHERE as the row query but no LIMIT, so only the two
        // dates are bound.
        query = new StringBuffer();
        query.append("SELECT count(*) FROM ");
        query.append(tableName);
        query.append(" AS t1, user AS t2");

        if( actionList !=null && actionList.length() > 0 ){
            query.append(", user_module_action AS t3 ");
            query.append("WHERE t1.action=t3.action AND t1.module=t3.module AND");
        }
        else query.append(" WHERE");

        query.append( " t1.user=t2.id" );

        buildWhereString( userId, actionList, cidList, query );

        ps = getPreparedStatement( query.toString() );

        ps.setDate( 1, convertDateToSQL( date1 ) );
        ps.setDate( 2, convertDateToSQL( date2 ) );

        rs = ps.executeQuery();

        while( rs.next() ) records = rs.getInt( 1 );
        rs.close();

        // maxPage rounds up: 26 records at 25 per page give 2 pages, and no records still give 1.
        int maxPage = (records%show_on_page)>0?(records/show_on_page)+1:(records/show_on_page);
        if( maxPage == 0 ) maxPage = 1;

        table.setAttribute( "currentPage", String.valueOf( page ) );
        table.setAttribute( "allRecord", String.valueOf( records ) );
        table.setAttribute( "maxPage", String.valueOf( maxPage ) );
    }

    /**
     * Appends the optional user, contract and action filters, then always the date range. The
     * action filter refers to t3, so it relies on the user_module_action join that callers add
     * when actionList is non-empty.
     */
    private void buildWhereString( int userId, String actionList, String cidList, StringBuffer query ){
        if( userId > -1 ){
            query.append( " AND t1.user=" );
            query.append( userId );
        }

        if( cidList != null && cidList.length() > 0 ){
            query.append(" AND t1.cid IN ( ");
            query.append( cidList );
            query.append(" )");
        }

        if( actionList != null && actionList.length() > 0 ){
            query.append(" AND t3.id IN ( ");
            query.append( actionList );
            query.append(" )");
        }
        // The upper bound is the day after date2 and is exclusive, so entries at any time on date2
        // are included.
        query.append(" AND t1.dt>=? AND t1.dt<DATE_ADD( ?, INTERVAL 1 DAY )");

    }

};
