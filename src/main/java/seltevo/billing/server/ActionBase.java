/*
 * Base class for billing request actions that answer by building an XML DOM under a root element.
 * One of the two init methods must run first: it stores the setup data, root element and (for HTTP
 * use) the request and session, and borrows a pooled JDBC connection. Subclasses then do their
 * work in doAction through the helpers, which read request parameters, run SQL on that connection
 * and append elements or a status attribute to the root. Most query helpers overwrite the shared
 * query and ps fields, so the last call wins. freeConnection hands the connection back when the
 * action is done.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.SetupData;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-request state in instance fields, so one instance serves one request between init and
 * freeConnection.
 */
public abstract class ActionBase implements Action
{
	/**
	 * Formats with seconds as day.month.year hours:minutes:seconds; dayFormat drops the time part.
	 */
	protected DateFormat		date_format		= new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );

	/**
	 * Stays -1 unless init supplies a value; the request-based init reads it from the "mid"
	 * parameter.
	 */
	protected int				mid				= -1;

	/**
	 * Set from the "cid" parameter, then replaced by the session's "clientid" when that attribute
	 * exists.
	 */
	protected int				cid				= -1;

	protected String			module			= "";

	/**
	 * Scratch fields shared by the helpers: each query helper replaces both, so a subclass must
	 * not rely on ps surviving a helper call.
	 */
	protected String			query			= null;

	protected PreparedStatement	ps				= null;

	/**
	 * Source of pooled connections and of the "date" value read into periodCloseDate.
	 */
	protected SetupData			setup			= null;

	//настройки текущего модуля
	protected SetupData			moduleSetup;

	/**
	 * Set only by the request-based init; every parameter helper reads it, so they need that init.
	 */
	protected HttpServletRequest	request		= null;

	protected HttpSession		session			= null;

	/**
	 * Output root: helpers attach lists under it and setErrorStatus marks it with status="error".
	 */
	protected Element			rootNode		= null;

	/**
	 * Read from the session; getTableHeader unboxes it, so it must be present there.
	 */
	protected Integer			userID			= null;

	/**
	 * Borrowed in init and owned until freeConnection returns it to the pool.
	 */
	protected Connection		con;

	protected String			userName		= null;

	//для обработки периода закрытия
	protected java.util.Calendar	periodCloseDate	= null;

	/**
	 * Fixed messages that subclasses pick by index, 0 through 9.
	 */
	protected String[]			errorMsg		= {
													"В запросе отсутствует обязательный параметр - id",
													"Удаление не возможно! Источник используется.",
													"Не допустимое значение параметра - id",
													"Запись из закрытого периода. Изменения не возможны.",
													"Значение параметра date2 меньше даты закрытого периода",
													"Отсутствует обязательный параметр - date1",
													"Параметр date1 в закрытом периоде. Изменения не возможны.",
													"Параметр date2 в закрытом периоде. Изменения не возможны.",
													"Отсутствует обязательный параметр - source_id",
													"Адрес в закрытом периоде. Удаление невозможно"
													};

	protected SimpleDateFormat	dayFormat		= new SimpleDateFormat( "dd.MM.yyyy" );

	/**
	 * Produces the four-digit year followed by the two-digit month, with no separator.
	 */
	protected SimpleDateFormat	YYYYMM			= new SimpleDateFormat( "yyyyMM" );


	/**
	 * Initialises for an HTTP request; getSession(true) creates a session if there is none.
	 */
	public void init( SetupData setup, Element rootNode, HttpServletRequest request )
	{
		this.setup = setup;
		this.rootNode = rootNode;
		this.request = request;
		session = request.getSession( true );
		userID = (Integer)session.getAttribute( "user_id" );
		userName = (String)session.getAttribute( "user" );
		// The setup entry "date" must hold a Calendar, or this cast throws ClassCastException.
		periodCloseDate = (java.util.Calendar)setup.getValue( "date" );
		mid = getIntParameter( "mid", -1 );
		cid = getIntParameter( "cid", -1 );
		module = getParameter( "module" );
		Integer clientid = (Integer)session.getAttribute( "clientid" );
		// The session's client id takes priority over the request's cid parameter.
		if( clientid != null ) cid = clientid;
		con = setup.getDBConnectionFromPool();
		// Must follow the connection fetch, since the module settings are built from con.
		moduleSetup = new SetupData( con, mid );
	}


	/**
	 * Initialises without a request: request, session, userID and moduleSetup stay null, so only
	 * helpers that need neither request nor user may be used.
	 */
	public void init( SetupData setup, Element rootNode, int mid )
	{
		this.setup = setup;
		this.mid = mid;
		this.rootNode = rootNode;
		con = setup.getDBConnectionFromPool();
	}


	/**
	 * Pairs with init; con must not be used after this call.
	 */
	public void freeConnection()
	{
		setup.returnConToPool( con );
	}


	/**
	 * Any exception from the lookup is swallowed and reported as false.
	 */
	protected boolean tableExists( String tableName )
	{
		boolean result = false;
		try
		{
			result = seltevo.billing.server.util.Utils.tableExists( con, tableName );
		}
		catch( Exception ex )
		{}
		return result;
	}


	public abstract void doAction() throws SQLException;


	protected PreparedStatement getPreparedStatement( String query ) throws SQLException
	{
		return con.prepareStatement( query );
	}


	protected Date getDateParameter( String name )
	{
		return getDateParameter( name, null );
	}


	/**
	 * Parses with the day.month.year pattern; null, empty or the all-zero "00.00.0000" text gives
	 * defaultValue, as does a parse failure. SimpleDateFormat is lenient by default, so an
	 * out-of-range day rolls over into the next month instead of failing.
	 */
	protected Date getDateParameter( String name, Date defaultValue )
	{
		Date outDate = defaultValue;
		String inDate = request.getParameter( name );
		if( inDate != null && !"".equals( inDate ) && !"00.00.0000".equals( inDate ) )
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
				outDate = new Date( format.parse( inDate ).getTime() );
			}
			catch( Exception e )
			{}
		}
		return outDate;
	}


	/**
	 * Same as the two-argument form but with a caller pattern; the "00.00.0000" check still
	 * compares that fixed text whatever the pattern is.
	 */
	protected Date getDateParameter( String name, String pattern, Date defaultValue )
	{
		Date outDate = defaultValue;
		String inDate = request.getParameter( name );
		if( inDate != null && !"".equals( inDate ) && !"00.00.0000".equals( inDate ) )
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat( pattern );
				outDate = new Date( format.parse( inDate ).getTime() );
			}
			catch( Exception e )
			{}
		}
		return outDate;
	}


	/**
	 * A missing parameter makes parseInt(null) throw NumberFormatException, so absent, empty or
	 * non-numeric text such as "abc" all return defaultValue.
	 */
	protected int getIntParameter( String name, int defaultValue )
	{
		int value = defaultValue;
		try
		{
			value = Integer.parseInt( request.getParameter( name ) );
		}
		catch( Exception e )
		{}
		return value;
	}


	/**
	 * Float.parseFloat(null) throws NullPointerException, which the catch also turns into
	 * defaultValue.
	 */
	protected float getFloatParameter( String name, float defaultValue )
	{
		float value = defaultValue;
		try
		{
			value = Float.parseFloat( request.getParameter( name ) );
		}
		catch( Exception e )
		{}
		return value;
	}


	/**
	 * With a null parent the element is created in rootNode's document but left detached, so the
	 * caller must append it; otherwise it is appended to the given parent.
	 */
	protected Element createElement( Element element, String name )
	{
		Element newElement = null;
		if( element == null )
		{
			newElement = rootNode.getOwnerDocument().createElement( name );
		}
		else
		{
			newElement = element.getOwnerDocument().createElement( name );
			element.appendChild( newElement );
		}
		return newElement;
	}


	/**
	 * The statement is not stored in ps, so this call leaves that field untouched.
	 */
	protected ResultSet executeQuery( String query ) throws SQLException
	{
		return getPreparedStatement( query ).executeQuery();
	}


	protected String getParameter( String name )
	{
		return seltevo.billing.server.util.Utils.getParameter( request, name );
	}


	/**
	 * Falls back only when the lookup returns null; an empty string is returned as is.
	 */
	protected String getParameter( String name, String defaultValue )
	{
		String value = null;
		value = seltevo.billing.server.util.Utils.getParameter( request, name );
		if( value == null ) value = defaultValue;
		return value;
	}


	/**
	 * Marks the root as failed and appends the message as a text node; a null message becomes a
	 * generic text.
	 */
	protected void setErrorStatus( String msg )
	{
		if( msg == null ) msg = "Не известная ошибка ...";
		rootNode.setAttribute( "status", "error" );
		createTextNode( rootNode, msg );
	}


	protected void setMsg( String msg )
	{
		createTextNode( rootNode, msg );
	}


	/**
	 * A null node or null text is ignored rather than throwing.
	 */
	protected void createTextNode( Node node, String text )
	{
		if( node == null || text == null ) return;
		node.appendChild( node.getOwnerDocument().createTextNode( text ) );
	}


	/**
	 * Tries the current user's column layout first and falls back to the rows stored under user_id
	 * 0 when the user has none.
	 */
	protected Element getTableHeader( int table_id ) throws SQLException
	{
		Element header = getTableHeader( table_id, userID.intValue() );
		if( !header.hasChildNodes() )
		{
			header = getTableHeader( table_id, 0 );
		}
		return header;
	}


	/**
	 * Returns a detached header with one column element per row, in column_id order.
	 */
	private Element getTableHeader( int table_id, int user_id ) throws SQLException
	{
		Element header = createElement( null, "header" );
		query = "SELECT title, w1, w2, w3, class, editable FROM table_pref WHERE  table_id=? and user_id=? ORDER BY user_id desc, column_id";
		ps = getPreparedStatement( query );
		ps.setInt( 1, table_id );
		ps.setInt( 2, user_id );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element column = createElement( header, "column" );
			column.setAttribute( "title", rs.getString( 1 ) );
			column.setAttribute( "w1", rs.getString( 2 ) );
			column.setAttribute( "w2", rs.getString( 3 ) );
			column.setAttribute( "w3", rs.getString( 4 ) );
			column.setAttribute( "class", rs.getString( 5 ) );
			column.setAttribute( "editable", rs.getString( 6 ) );
		}
		return header;
	}


	/**
	 * Turns a bit mask into a list of positions offset by base, collapsing runs of two or more
	 * into "a-b". Example: value 13 (bits 0, 2, 3) with base 1 gives "1", then ",3", and the run
	 * ending at bit 3 adds "-4", so "1,3-4". Zero or negative values give "*".
	 */
	protected String convertor( long value, int base )
	{
		StringBuffer sb = new StringBuffer( "*" );
		if( value > 0 )
		{
			sb.delete( 0, 1 );
			int len = 0;
			int p = 0;
			// Stops once i exceeds value, so p ends one past the highest set bit; that is why the
			// trailing run closes at p - 1.
			for( long i = 1; i <= value; i <<= 1, ++p )
			{
				boolean b = (value & i) > 0;
				if( b && len == 0 )
				{
					sb.append( sb.length() == 0 ? ("" + (p + base)) : ("," + (p + base)) );
					++len;
				}
				else if( b && len > 0 )
				{
					++len;
				}
				else if( !b && len > 1 )
				{
					// The run ended at the previous position, hence p - 1; a single set bit (len
					// 1) gets no range suffix.
					sb.append( "-" + (p - 1 + base) );
					len = 0;
				}
				else
				{
					len = 0;
				}
			}
			if( len > 1 ) sb.append( "-" + (p - 1 + base) );
		}
		return sb.toString();
	}


	/**
	 * The all-zero date text counts as an open end, so one side of the dash is left empty.
	 */
	protected String period( String date1, String date2 )
	{
		StringBuffer sb = new StringBuffer( "" );
		if( !"00.00.0000".equals( date1 ) ) sb.append( date1 );
		sb.append( "-" );
		if( !"00.00.0000".equals( date2 ) ) sb.append( date2 );
		return sb.toString();
	}


	/**
	 * A null date leaves its side of the dash empty.
	 */
	protected String period( java.sql.Date date1, java.sql.Date date2 )
	{
		StringBuffer sb = new StringBuffer( "" );
		if( date1 != null ) sb.append( dayFormat.format( date1 ) );
		sb.append( "-" );
		if( date2 != null ) sb.append( dayFormat.format( date2 ) );
		return sb.toString();
	}


	protected String sqlDateToString( java.sql.Date date1 )
	{
		String result = "";
		if( date1 != null ) result = dayFormat.format( new java.util.Date( date1.getTime() ) );
		return result;
	}


	/**
	 * Tokens are trimmed and StringTokenizer skips empty ones, so "1,,3" gives two entries; a null
	 * input or delimiter gives an empty vector.
	 */
	protected Vector parseString( String inStr, String delim )
	{
		Vector values = new Vector();
		if( inStr == null || delim == null ) return values;
		StringTokenizer st = new StringTokenizer( inStr, delim );
		while( st.hasMoreTokens() )
		{
			values.addElement( st.nextToken().trim() );
		}
		return values;
	}


	/**
	 * Reverses convertor: each "n" sets bit n - base and each "a-b" sets bits a through b.
	 * Example: tokens "1" and "3-4" with base 1 give 1 + 4 + 8 = 13. Tokens that fail to parse are
	 * skipped, and ranges with a negative end or a start above the end add nothing.
	 */
	protected long packValues( Vector values, int base )
	{
		long value = 0;
		if( values == null ) return value;
		for( int i = 0; i < values.size(); ++i )
		{
			try
			{
				String token = (String)values.elementAt( i );
				int p = token.indexOf( "-" );
				if( p != -1 )
				{
					int v1 = Integer.parseInt( token.substring( 0, p ) );
					int v2 = Integer.parseInt( token.substring( p + 1 ) );
					if( !(v1 < 0 || v2 < 0 || v1 > v2) )
					{
						// Subtraction binds tighter than shift, so this is 1L << (j - base).
						for( int j = v1; j <= v2; ++j ) value += 1L << j - base;
					}
				}
				else
				{
					value += 1L << Integer.parseInt( token ) - base;
				}
			}
			catch( Exception e )
			{}
		}
		return value;
	}


	/**
	 * Moves the row at position sort to sort + p1, and shifts the row that was there by p2. For
	 * example, sort=3, p1=1, p2=-1 swaps positions 3 and 4. sort=0 is used as a temporary slot, so
	 * no row may hold 0 beforehand. The rows of every pt share one order.
	 */
	protected void updateSort( int id, int sort, int p1, int p2 ) throws SQLException
	{
		// The moving row is parked at 0 first so the second update, which shifts the row at sort +
		// p1, cannot also catch it; the third update then moves the parked row into place.
		executeUpdate( "UPDATE contract_parameters_pref set sort=0 where sort=" + sort );
		executeUpdate( "UPDATE contract_parameters_pref set sort=sort+" + p2 + " where sort=" + (sort + p1) );
		executeUpdate( "UPDATE contract_parameters_pref set sort=" + (sort + p1) + " where sort=0" );

		Vector ID = new Vector();
		// Reads every row in its new sort order so the loop below can renumber them.
		query = "SELECT id FROM contract_parameters_pref order by sort";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			ID.addElement( new Integer( rs.getInt( 1 ) ) );
		}
		rs.close();

		// Renumbers the rows 1..n in their current order, which closes any gaps and
		// duplicates left by the moves above.
		query = "UPDATE contract_parameters_pref set sort=? where id=?";
		ps = getPreparedStatement( query );
		for( int i = 0; i < ID.size(); ++i )
		{
			ps.setInt( 1, i + 1 );
			ps.setInt( 2, ((Integer)ID.elementAt( i )).intValue() );
			ps.executeUpdate();
		}

	}


	/**
	 * An absent parameter keeps defaultValue; any present text is handed to TimeUtils for
	 * conversion.
	 */
	protected Calendar getDate( String name, Calendar defaultValue )
	{
		Calendar calendar = defaultValue;
		String value = getParameter( name );
		if( value != null )
		{
			calendar = seltevo.billing.server.util.TimeUtils.convertStringToCalendar( value );
		}
		return calendar;
	}


	/**
	 * The node must be an Element; a null node yields a detached element via createElement.
	 */
	protected Element addListItem( Node node, String nameNode, String id, String title )
	{
		Element element = createElement( (Element)node, nameNode );
		element.setAttribute( "id", id );
		element.setAttribute( "title", title );
		return element;
	}


	protected int executeUpdate( String query ) throws SQLException
	{
		return getPreparedStatement( query ).executeUpdate();
	}


	/**
	 * The first column of the last row wins; a query with no rows returns defaultValue.
	 */
	protected int executeQuery( String query, int defaultValue ) throws SQLException
	{
		int value = defaultValue;
		ResultSet rs = getPreparedStatement( query ).executeQuery();
		while( rs.next() )
		{
			value = rs.getInt( 1 );
		}
		rs.next();
		return value;
	}


	/**
	 * An optional leading item with id "0" carries the given title, followed by one service item
	 * per row of the module, sorted by title.
	 */
	protected void buildServiceList( Node parentNode, int mid, String title ) throws SQLException
	{
		Element services = createElement( (Element)parentNode, "services" );
		if( title != null ) addListItem( services, "service", "0", title );
		query = "SELECT id, title FROM service WHERE mid=? ORDER BY title";
		ps = getPreparedStatement( query );
		ps.setInt( 1, mid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( services, "service", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
	}


	/**
	 * Returns null for null or unparsable text; the parse is lenient as in getDateParameter.
	 */
	protected Date convertDate( String inDate )
	{
		Date outDate = null;
		if( inDate != null )
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy" );
				outDate = sdf.parse( inDate );
			}
			catch( Exception ex )
			{}
		}
		return outDate;
	}


	/**
	 * DISTINCT keeps a service linked to the contract more than once from being listed twice.
	 */
	protected void createElementServices( Element services, int mid, int cid ) throws SQLException
	{
		query = "SELECT DISTINCT t1.sid, t2.title from contract_service as t1, service as t2 WHERE t1.cid=? AND t1.sid=t2.id AND t2.mid=? ORDER BY t2.title";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ps.setInt( 2, mid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( services, "item", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
	}


	/**
	 * Absent or non-numeric text returns defaultValue, as with getIntParameter.
	 */
	protected long getLongParameter( String name, long defaultValue )
	{
		long value = defaultValue;
		try
		{
			value = Long.parseLong( request.getParameter( name ) );
		}
		catch( Exception e )
		{}
		return value;
	}


	protected String formatDate( Date inDate )
	{
		return seltevo.billing.server.util.TimeUtils.format( inDate, "dd.MM.yyyy" );
	}


	protected java.sql.Date convertSQLDate( String inDate )
	{
		return seltevo.billing.server.util.TimeUtils.convertSQLDate( inDate );
	}


	/**
	 * The query must return the id in its first column and the title in its second.
	 */
	protected Element buildListItem( String query, String nodeName ) throws SQLException
	{
		Element element = createElement( rootNode, nodeName );
		ResultSet rs = executeQuery( query );
		while( rs.next() )
		{
			addListItem( element, "item", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
		return element;
	}


	/**
	 * Records the new id under rootNode as well as returning it.
	 */
	protected int lastInsertId( String nodeName ) throws SQLException
	{
		int id = lastInsertId();
		Element element = createElement( rootNode, nodeName );
		element.setAttribute( "id", String.valueOf( id ) );
		return id;
	}


	/**
	 * last_insert_id() is the MySQL function giving the latest auto-increment id on this same
	 * connection, so it must run on con right after the INSERT; -1 means no row came back.
	 */
	protected int lastInsertId() throws SQLException
	{
		int id = -1;
		ResultSet rs = executeQuery( "SELECT last_insert_id() as id" );
		while( rs.next() )
		{
			id = rs.getInt( 1 );
		}
		rs.close();
		return id;
	}


	/**
	 * Appends one tariffPlan item under the root, or nothing when no plan has that id.
	 */
	protected void getTariffPlan( int id ) throws SQLException
	{
		query = "SELECT id, title FROM tariff_plan where id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( rootNode, "tariffPlan", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
	}


	/**
	 * Plain pair of an old and a new id with no behaviour of its own.
	 */
	protected class ConditionID
	{

		public int	oldId	= 0;
		public int	newId	= 0;


		public ConditionID( int oldId, int newId )
		{
			this.oldId = oldId;
			this.newId = newId;
		}
	}


	/**
	 * Builds a detached list whose entries also carry mid; with a non-null title an entry with id
	 * and mid "0" comes first.
	 */
	protected Element getListServices( String title ) throws SQLException
	{
		Element services = createElement( null, "services" );
		if( title != null )
		{
			Element service = createElement( services, "service" );
			service.setAttribute( "id", "0" );
			service.setAttribute( "mid", "0" );
			service.setAttribute( "title", title );
		}
		query = "SELECT id, mid, title FROM service order by title";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element service = createElement( services, "service" );
			service.setAttribute( "id", rs.getString( 1 ) );
			service.setAttribute( "mid", rs.getString( 2 ) );
			service.setAttribute( "title", rs.getString( 3 ) );
		}
		rs.close();
		return services;
	}


	/**
	 * Returns a detached list of the module's services as item elements, sorted by title.
	 */
	protected Element getListServicesFromModule( int mid ) throws SQLException
	{
		Element services = createElement( null, "services" );
		query = "SELECT id, title FROM service WHERE mid=? ORDER BY title";
		ps = getPreparedStatement( query );
		ps.setInt( 1, mid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( services, "item", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
		return services;
	}


	/**
	 * Stores time conditions for one tariff entry: tc is groups separated by "-", each holding
	 * four "_"-separated integers for hh, dw, dm and mm. Example: "1_2_3_4-1_2_3_4-5_6_7_8"
	 * inserts two rows, since a repeated group is skipped. A group with fewer than four numbers
	 * makes parseInt(null) throw; it is printed and skipped.
	 */
	protected void insertTariffCondition( String id, String tc ) throws SQLException
	{
		if( id == null || tc == null || tc.length() == 0 ) return;
		// Positional insert of five values, so it depends on the table's column order: id first,
		// then the four numbers.
		query = "INSERT INTO tariff_condition values ( ?, ?, ?, ?, ? )";
		ps = getPreparedStatement( query );
		ps.setString( 1, id );
		String hh, dw, dm, mm;
		Hashtable copy = new Hashtable();
		StringTokenizer tt = new StringTokenizer( tc, "-" ), st;
		while( tt.hasMoreTokens() )
		{
			String ss = tt.nextToken();
			if( copy.containsKey( ss ) ) continue;
			st = new StringTokenizer( ss, "_" );
			hh = st.hasMoreTokens() ? st.nextToken() : null;
			dw = st.hasMoreTokens() ? st.nextToken() : null;
			dm = st.hasMoreTokens() ? st.nextToken() : null;
			mm = st.hasMoreTokens() ? st.nextToken() : null;
			try
			{
				ps.setInt( 2, Integer.parseInt( hh ) );
				ps.setInt( 3, Integer.parseInt( dw ) );
				ps.setInt( 4, Integer.parseInt( dm ) );
				ps.setInt( 5, Integer.parseInt( mm ) );
				ps.executeUpdate();
				// A group is marked as done only after its insert succeeds, so a failed group is
				// tried again if it repeats.
				copy.put( ss, "" );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}


	protected java.sql.Date convertDateToSQL( Date inDate )
	{
		return seltevo.billing.server.util.TimeUtils.convertDateToSQL( inDate );
	}


	/**
	 * An id of -1 returns an empty detached service element without querying; otherwise the
	 * element gets the tariff_service row's fields plus one item per tariff_condition row.
	 */
	protected Element serviceInfo( int id ) throws SQLException
	{
		Element service = createElement( null, "service" );
		if( id == -1 ) return service;
		query = "SELECT id, tpid, sid, cost, unit, amount1, amount2, for_time, date1, date2, comment FROM tariff_service where id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			service.setAttribute( "id", rs.getString( 1 ) ); //id
			service.setAttribute( "tpid", rs.getString( 2 ) ); //tariff_plan id
			service.setAttribute( "sid", rs.getString( 3 ) ); //service id
			service.setAttribute( "cost", rs.getString( 4 ) ); //service cost
			service.setAttribute( "unit", rs.getString( 5 ) ); //unit
			service.setAttribute( "amount1", rs.getString( 6 ) ); //amount 1
			service.setAttribute( "amount2", rs.getString( 7 ) ); //amount 2
			service.setAttribute( "for_time", rs.getString( 8 ) ); //list period
			service.setAttribute( "date1", formatDate( rs.getDate( 9 ) ) ); //start date
			service.setAttribute( "date2", formatDate( rs.getDate( 10 ) ) ); //end date
			service.setAttribute( "comment", rs.getString( 11 ) ); //service comment
		}
		rs.close();
		query = "SELECT hh, dw, dm, mm FROM tariff_condition WHERE tsid=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, id );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			Element item = createElement( service, "item" );
			item.setAttribute( "hh", rs.getString( 1 ) );
			item.setAttribute( "dw", rs.getString( 2 ) );
			item.setAttribute( "dm", rs.getString( 3 ) );
			item.setAttribute( "mm", rs.getString( 4 ) );
		}
		rs.close();
		return service;
	}


	protected String formatFullDate( Timestamp inDate )
	{
		return seltevo.billing.server.util.TimeUtils.formatFullDate( inDate );
	}


	/**
	 * Reads id and value from the request and writes value into the given column of the row with
	 * that id; a missing or negative id, or any null argument, does nothing. Table and column go
	 * into the SQL text, while value and id are bound.
	 */
	protected void updateData( String tableName, String field ) throws SQLException
	{
		int id = getIntParameter( "id", -1 );
		String value = getParameter( "value" );
		if( id >= 0 && value != null && tableName != null && field != null )
		{
			query = "UPDATE " + tableName + " set " + field + "=? where id=?";
			ps = getPreparedStatement( query );
			ps.setString( 1, value );
			ps.setInt( 2, id );
			ps.executeUpdate();
		}
	}


	/**
	 * Attaches the list under the root; unlike getListServices its entries carry only id and
	 * title.
	 */
	protected void listServices( String title ) throws SQLException
	{
		Element services = createElement( rootNode, "services" );
		if( title != null ) addListItem( services, "service", "0", title );
		query = "SELECT id, mid, title FROM service order by title";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( services, "service", rs.getString( 1 ), rs.getString( 3 ) );
		}
		rs.close();
	}


	/**
	 * A cid of 0 means take it from the request, giving -1 when absent; lists each module that has
	 * at least one service on that contract.
	 */
	protected void getPackageName( int cid ) throws SQLException
	{
		if( cid == 0 )
		{
			cid = getIntParameter( "cid", -1 );
		}
		Element packages = createElement( rootNode, "packages" );
		query = "SELECT DISTINCT t1.id, t1.title, t1.package_client FROM module AS t1, service AS t2, contract_service AS t3 WHERE t1.id=t2.mid AND t3.sid=t2.id AND t3.cid=? ORDER BY t1.title";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element item = createElement( packages, "item" );
			item.setAttribute( "id", rs.getString( 1 ) );
			item.setAttribute( "title", rs.getString( 2 ) );
			item.setAttribute( "package", rs.getString( 3 ) );
		}
		rs.close();
	}


	protected String convertIpToString( long ip )
	{
		return seltevo.billing.server.util.Utils.convertIpToString( ip );
	}


	/**
	 * Returns an empty string when no contract has that id.
	 */
	protected String getContractTitle( int cid ) throws SQLException
	{
		String value = "";
		query = "SELECT title FROM contract where id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			value = rs.getString( 1 );
		}
		rs.close();
		return value;
	}


	/**
	 * Returns an empty string when no contract has that id.
	 */
	protected String getContractComment( int cid ) throws SQLException
	{
		String value = "";
		query = "SELECT comment FROM contract where id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			value = rs.getString( 1 );
		}
		rs.close();
		return value;
	}


	/**
	 * сравнивает даты
	 * @param dt1 - первая дата
	 * @param dt2 - вторая дата
	 * @return false если dt1>dt2 иначе true
	 */
	protected boolean checkDates( Date dt1, Date dt2 )
	{
		boolean result = true;
		if( dt1 != null && dt2 != null )
		{
			if( dt1.after( dt2 ) )
			{
				// Reports the error itself, so callers only need to check the result; equal dates
				// pass.
				createTextNode( rootNode, "Дата начала периода не может быть\nпозже даты окончания периода." );
				rootNode.setAttribute( "status", "error" );
				result = false;
			}
		}
		return result;
	}


	/**
	 * Relies on the InternetAddress constructor to parse the text; any exception it throws gives
	 * false.
	 */
	protected boolean checkEmail( String email )
	{
		boolean result = true;
		try
		{
			new InternetAddress( email );
		}
		catch( Exception ex )
		{
			result = false;
		}
		return result;
	}


	/**
	 * getElementsByTagName searches all descendants, so the first reports element anywhere under
	 * the root is reused and one is created only when none exists. The item id joins the class and
	 * action with "|".
	 */
	protected void addReport( String title, String paramsClass, String action )
	{
		Element reports = null;
		NodeList list = rootNode.getElementsByTagName( "reports" );
		if( list.getLength() > 0 )
		{
			reports = (Element)list.item( 0 );
		}
		else
		{
			reports = createElement( rootNode, "reports" );
		}

		Element item = createElement( reports, "item" );
		item.setAttribute( "title", title );
		item.setAttribute( "id", paramsClass + "|" + action );
	}


	/**
	 * Looks up the stored stylesheet text by code and, when found, passes it with the data to
	 * Utils.xmlToFo; with no matching row nothing is written.
	 */
	protected void buildReport( int xsl_code, Document doc, Element data ) throws SQLException
	{
		query = "SELECT data FROM report_xsl_data WHERE id=?";
		ps = getPreparedStatement( query );
		ps.setInt( 1, xsl_code );
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			seltevo.billing.server.util.Utils.xmlToFo( doc, rs.getString( 1 ), "KOI8-R", data );
		}
	}


	/**
	 * Maps each group id, as a string, to its title.
	 */
	protected Hashtable getContractGroups() throws SQLException
	{
		Hashtable groupTitles = new Hashtable();
		query = "SELECT id, title FROM contract_group";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			groupTitles.put( rs.getString( 1 ), rs.getString( 2 ) );
		}
		return groupTitles;
	}


	/**
	 * возвращает таблицу типов платежей или расходов в зависимости от параметра
	 * @param mode 0 - возвращаем типы платежей, иначе типы расходов
	 */
	protected Hashtable getPaymentOrChargeTypes( int mode ) throws SQLException
	{
		Hashtable result = new Hashtable();
		String tableName = (mode == 0) ? "contract_payment_types" : "contract_charge_types";
		query = "SELECT id, title FROM " + tableName;
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			result.put( rs.getString( 1 ), rs.getString( 2 ) );
		}
		return result;
	}


	/**
	 * Each list starts with an item with id "0" and a dashed title, followed by the table rows
	 * sorted by title.
	 */
	protected void buildAddressLists() throws SQLException
	{
		Element cities = createElement( rootNode, "cities" );
		addListItem( cities, "item", "0", "----------" );
		query = "SELECT id, title FROM address_city ORDER BY title";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( cities, "item", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();

		Element streets = createElement( rootNode, "streets" );
		addListItem( streets, "item", "0", "----------" );
		query = "SELECT id, title FROM address_street ORDER BY title";
		ps = getPreparedStatement( query );
		rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( streets, "item", rs.getString( 1 ), rs.getString( 2 ) );
		}
		rs.close();
	}


	/**
	 * возвращает список идентификаторов всех модулей
	 */
	protected Vector getMidsList() throws SQLException
	{
		Vector result = new Vector();
		query = "SELECT ID FROM module";
		ps = getPreparedStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			result.add( new Integer( rs.getInt( 1 ) ) );
		}
		return result;
	}


	//заполнение полей года  
	// в show_years задается кол-во лет для отображения
	protected Element getYearsElement( int show_years )
	{
		java.util.GregorianCalendar cur_date = new java.util.GregorianCalendar();
		Element date = createElement( rootNode, "date" );
		int cur_year = cur_date.get( java.util.Calendar.YEAR );

		for( int i = 0; i < show_years; ++i )
		{
			Element year = createElement( date, "year" );
			year.setAttribute( "value", (cur_year - i) + "" );
		}
		return date;
	}


	/**
	 * Returns the response stored in the "response" request attribute, or null if it was never
	 * set.
	 */
	protected HttpServletResponse getResponse()
	{
		return (HttpServletResponse)request.getAttribute( "response" );
	}


	/**
	 * возвращает outputStream для записи результатов
	 */
	protected OutputStream getResponseOut()
	{
		// Stays null when the request has no response attribute or getOutputStream throws.
		OutputStream result = null;
		try
		{
			HttpServletResponse response = (HttpServletResponse)request.getAttribute( "response" );
			if( response != null )
			{
				result = response.getOutputStream();
			}
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
		return result;
	}


	/**
	 * Joins every value of a repeated parameter with ", ", so values a and b give "a, b"; an
	 * absent parameter gives null.
	 */
	protected String getParameterValues( String name )
	{
		String result = null;
		StringBuffer sb;
		String[] params = request.getParameterValues( name );
		if( params != null )
		{
			sb = new StringBuffer();
			int size = params.length;
			for( int i = 0; i < size; ++i )
			{
				if( sb.length() != 0 ) sb.append( ", " );
				sb.append( params[i] );
			}
			result = sb.toString();
		}
		return result;
	}
}
