package seltevo.billing.server.util;

import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers of the server: SQL, balance/lock refresh, DOM/XML, text.
 */
public class Utils
{
	/** Month names, index 0 = January (Calendar.MONTH). */
	public static String[]	monthNames	= { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };


	public static String swapWords( String value )
	{
		// The strings stay as they are.
		return value;
	}


	/**
	 * Appends one element named table per row of table where keyColumn=keyValue, one attribute per
	 * non-NULL column, and returns the values of collectColumn (empty when it is null).
	 */
	public static Vector addItemsFromRS( Connection con, Element parent, String table, String keyColumn, String keyValue, String collectColumn ) throws SQLException
	{
		Vector result = new Vector();
		PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + keyColumn + "=?" );
		ps.setString( 1, keyValue );
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		while( rs.next() )
		{
			Element item = createElement( parent, table );
			for( int i = 1; i <= md.getColumnCount(); i++ )
			{
				String value = rs.getString( i );
				if( value != null ) item.setAttribute( md.getColumnLabel( i ), value );
			}
			if( collectColumn != null ) result.add( rs.getString( collectColumn ) );
		}
		ps.close();
		return result;
	}


	public static boolean tableExists( Connection con, String tableName ) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM information_schema.tables WHERE table_schema=database() AND table_name=?" );
		ps.setString( 1, tableName );
		boolean result = ps.executeQuery().next();
		ps.close();
		return result;
	}


	/** Must run on the connection that did the insert. -1 if no row comes back. */
	public static int lastInsertId( Connection con ) throws SQLException
	{
		int id = -1;
		PreparedStatement ps = con.prepareStatement( "SELECT last_insert_id()" );
		ResultSet rs = ps.executeQuery();
		if( rs.next() ) id = rs.getInt( 1 );
		ps.close();
		return id;
	}


	public static String formatCost( float value )
	{
		return new DecimalFormat( "########0.00" ).format( value );
	}


	public static String getDigest( String pswd )
	{
		return getDigest( pswd, "Cp1251" );
	}


	/** MD5 of the password's bytes in encoding as 32 lower-case hex chars; null for null or on error. */
	public static String getDigest( String pswd, String encoding )
	{
		if( pswd == null ) return null;
		try
		{
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( pswd.getBytes( encoding ) );
			StringBuffer result = new StringBuffer( 32 );
			for( int i = 0; i < digest.length; i++ )
			{
				int b = digest[i] & 0xff;
				if( b < 16 ) result.append( '0' );
				result.append( Integer.toHexString( b ) );
			}
			return result.toString();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			return null;
		}
	}


	/**
	 * Reads the closed-period date (setup id=1, dd.MM.yyyy), keeps it in setup under "date" and
	 * returns a copy. A missing or unreadable value gives 01.01.1970, i.e. no period is closed.
	 */
	public static Calendar getClosePeriodDate( SetupData setup )
	{
		Calendar date = new GregorianCalendar( 1970, Calendar.JANUARY, 1 );
		Connection con = setup.getDBConnectionFromPool();
		if( con != null )
		{
			try
			{
				PreparedStatement ps = con.prepareStatement( "SELECT value FROM setup WHERE id=1" );
				ResultSet rs = ps.executeQuery();
				if( rs.next() && rs.getString( 1 ) != null )
				{
					SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
					format.setLenient( false );
					date.setTime( format.parse( rs.getString( 1 ).trim() ) );
				}
				ps.close();
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
			finally
			{
				setup.returnConToPool( con );
			}
		}
		setup.setValue( "date", date );
		return (Calendar)date.clone();
	}


	public static String charsetConvert( String value, String encoding ) throws UnsupportedEncodingException
	{
		return new String( value.getBytes( "ISO-8859-1" ), encoding );
	}


	/** One char per decoded byte (ISO-8859-1), for charsetConvert; "" on bad input. */
	public static String base64Decode( String value )
	{
		try
		{
			return new String( java.util.Base64.getDecoder().decode( value ), "ISO-8859-1" );
		}
		catch( Exception ex )
		{
			return "";
		}
	}


	/**
	 * Recomputes contract_balance of cid for the month of date (summa2 = payments, summa4 =
	 * charges) and carries the balance forward up to the current month.
	 */
	public static void updateBalance( Connection con, Calendar date, int cid ) throws SQLException
	{
		int yy = date.get( Calendar.YEAR );
		int mm = date.get( Calendar.MONTH ) + 1;
		float payments = monthSum( con, "SELECT sum(summa) FROM contract_payment WHERE year(dt)=? and month(dt)=? and cid=?", yy, mm, cid );
		float charges = monthSum( con, "SELECT sum(summa) FROM contract_charge WHERE year(dt)=? and month(dt)=? and cid=?", yy, mm, cid );
		PreparedStatement ps = con.prepareStatement( "UPDATE contract_balance SET summa2=?, summa4=? WHERE yy=? AND mm=? AND cid=?" );
		ps.setFloat( 1, payments );
		ps.setFloat( 2, charges );
		ps.setInt( 3, yy );
		ps.setInt( 4, mm );
		ps.setInt( 5, cid );
		int updated = ps.executeUpdate();
		ps.close();
		if( updated == 0 )
		{
			// No row yet: it opens with the closing balance of the latest earlier month.
			float opening = monthSum( con, "SELECT summa1+summa2-summa3-summa4 FROM contract_balance WHERE yy*12+mm<?*12+? AND cid=? ORDER BY yy DESC, mm DESC LIMIT 1", yy, mm, cid );
			ps = con.prepareStatement( "INSERT INTO contract_balance ( yy, mm, cid, summa1, summa2, summa3, summa4 ) VALUES ( ?, ?, ?, ?, ?, 0, ? )" );
			ps.setInt( 1, yy );
			ps.setInt( 2, mm );
			ps.setInt( 3, cid );
			ps.setFloat( 4, opening );
			ps.setFloat( 5, payments );
			ps.setFloat( 6, charges );
			ps.executeUpdate();
			ps.close();
		}
		// summa3 from contract_account, then summa1 of each following month up to now.
		new ContractUtils( con ).setBalanceFromAccount( cid, date );
	}


	private static float monthSum( Connection con, String query, int yy, int mm, int cid ) throws SQLException
	{
		float result = 0;
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, yy );
		ps.setInt( 2, mm );
		ps.setInt( 3, cid );
		ResultSet rs = ps.executeQuery();
		if( rs.next() ) result = rs.getFloat( 1 );
		ps.close();
		return result;
	}


	/**
	 * As LimitChecker: a credit contract (mode=0) whose current-month balance is below closesumma
	 * is locked (contract_status.status=2); a locked one whose balance is back is unlocked (0).
	 * userID is not used: no lock log is written.
	 */
	public static void updateLock( HttpServletRequest request, int cid, Integer userID ) throws SQLException
	{
		SetupData setup = (SetupData)request.getAttribute( "setup" );
		Connection con = setup == null ? null : setup.getDBConnectionFromPool();
		if( con == null ) return;
		try
		{
			Calendar now = new GregorianCalendar();
			PreparedStatement ps = con.prepareStatement( "SELECT t2.summa1+t2.summa2-t2.summa3-t2.summa4<t1.closesumma FROM contract as t1, contract_balance as t2 WHERE t1.id=? AND t1.mode=0 AND t2.cid=t1.id AND t2.yy=? AND t2.mm=?" );
			ps.setInt( 1, cid );
			ps.setInt( 2, now.get( Calendar.YEAR ) );
			ps.setInt( 3, now.get( Calendar.MONTH ) + 1 );
			ResultSet rs = ps.executeQuery();
			String query = null;
			// NULL (no closesumma) changes nothing.
			if( rs.next() )
			{
				boolean below = rs.getBoolean( 1 );
				if( !rs.wasNull() ) query = below ? "UPDATE contract_status SET status=2 WHERE cid=? AND status<>2" : "UPDATE contract_status SET status=0 WHERE cid=? AND status=2";
			}
			ps.close();
			if( query != null )
			{
				ps = con.prepareStatement( query );
				ps.setInt( 1, cid );
				ps.executeUpdate();
				ps.close();
			}
		}
		finally
		{
			setup.returnConToPool( con );
		}
	}


	public static byte[] hexStringToBytes( String value )
	{
		if( value == null ) return new byte[0];
		byte[] result = new byte[value.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			result[i] = (byte)Integer.parseInt( value.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return result;
	}


	/** null when the module is absent or on error. */
	public static String getModuleServerPackage( Connection con, int mid )
	{
		String result = null;
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT package_server FROM module WHERE id=?" );
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) result = rs.getString( 1 );
			ps.close();
		}
		catch( SQLException ex )
		{
			ex.printStackTrace();
		}
		return result;
	}


	public static Element createElement( Element parent, String name )
	{
		Element element = parent.getOwnerDocument().createElement( name );
		parent.appendChild( element );
		return element;
	}


	public static void createTextNode( Node node, String text )
	{
		if( node == null || text == null ) return;
		node.appendChild( node.getOwnerDocument().createTextNode( text ) );
	}


	public static DocumentBuilder getDocumentBuilder()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true );
			return factory.newDocumentBuilder();
		}
		catch( Exception ex )
		{
			throw new IllegalStateException( ex.toString() );
		}
	}


	public static Document newDoc()
	{
		return getDocumentBuilder().newDocument();
	}


	public static Document createDocument()
	{
		return newDoc();
	}


	/** XML text with a windows-1251 declaration; errors are printed. */
	public static void serializeDoc( Document doc, Writer out )
	{
		try
		{
			OutputFormat format = new OutputFormat( doc );
			format.setEncoding( "windows-1251" );
			new XMLSerializer( out, format ).serialize( doc );
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
		}
	}


	/** Drops characters illegal in XML 1.0 from the text and attribute values of the subtree. */
	public static void prepareElementToSerialize( Element element )
	{
		NamedNodeMap attrs = element.getAttributes();
		for( int i = 0; i < attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item( i );
			String value = xmlChars( attr.getValue() );
			if( value != attr.getValue() ) attr.setValue( value );
		}
		NodeList childs = element.getChildNodes();
		for( int i = 0; i < childs.getLength(); i++ )
		{
			Node node = childs.item( i );
			if( node instanceof Element )
			{
				prepareElementToSerialize( (Element)node );
			}
			else if( node instanceof CharacterData )
			{
				String value = xmlChars( node.getNodeValue() );
				if( value != node.getNodeValue() ) node.setNodeValue( value );
			}
		}
	}


	/** The same string when all its characters are legal, else a cleaned copy. */
	private static String xmlChars( String value )
	{
		if( value == null ) return null;
		StringBuffer result = null;
		int size = value.length();
		for( int i = 0; i < size; i++ )
		{
			char c = value.charAt( i );
			boolean pair = Character.isHighSurrogate( c ) && i + 1 < size && Character.isLowSurrogate( value.charAt( i + 1 ) );
			boolean legal = pair || c == 0x9 || c == 0xA || c == 0xD || ( c >= 0x20 && c < 0xD800 ) || ( c >= 0xE000 && c <= 0xFFFD );
			if( !legal && result == null ) result = new StringBuffer( value.substring( 0, i ) );
			if( legal && result != null ) result.append( c );
			if( pair )
			{
				i++;
				if( result != null ) result.append( value.charAt( i ) );
			}
		}
		return result == null ? value : result.toString();
	}


	public static String memoryStatus()
	{
		Runtime rt = Runtime.getRuntime();
		return "Memory: free=" + rt.freeMemory() / 1024 + "K; total=" + rt.totalMemory() / 1024 + "K; max=" + rt.maxMemory() / 1024 + "K";
	}


	public static String getParameter( HttpServletRequest request, String name )
	{
		return request.getParameter( name );
	}


	/** Transforms doc with the XSLT at xsltUrl into out, as the html branch of Executer does. */
	public static void xmlToHtml( Document doc, String xsltUrl, Writer out, String encoding )
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer( new DOMSource( getDocumentBuilder().parse( xsltUrl ), xsltUrl ) );
			if( encoding != null ) transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
			transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			try
			{
				out.write( "Error XSLT file: " + xsltUrl );
			}
			catch( IOException ex2 )
			{}
		}
	}


	/**
	 * Transforms doc with the XSL given as text and appends the result under data. The result is
	 * a DOM, so encoding is not used.
	 */
	public static void xmlToFo( Document doc, String xslText, String encoding, Element data )
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer( new StreamSource( new StringReader( xslText ) ) );
			DOMResult result = new DOMResult();
			transformer.transform( new DOMSource( doc ), result );
			Node root = ( (Document)result.getNode() ).getDocumentElement();
			if( root != null ) data.appendChild( data.getOwnerDocument().importNode( root, true ) );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	public static String convertIpToString( long ip )
	{
		return ( ( ip >> 24 ) & 0xff ) + "." + ( ( ip >> 16 ) & 0xff ) + "." + ( ( ip >> 8 ) & 0xff ) + "." + ( ip & 0xff );
	}


	/** Reads the stream to its end. */
	public static byte[] readByBlock( InputStream in ) throws IOException
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] block = new byte[4096];
		int count;
		while( ( count = in.read( block ) ) != -1 )
		{
			result.write( block, 0, count );
		}
		return result.toByteArray();
	}
}
