package seltevo.billing.server;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app as web.xml joins it, on an embedded Jetty at the port of the setting server.xslt, against
 * the database that src/test/resources/data/data.properties names, made once per test run from the schema file.
 */
public class TestServer
{
	/** The web app's address: server.xslt less its xsl/ folder. */
	public static final String BASE = ResourceBundle.getBundle( "data.data" ).getString( "server.xslt" ).replaceAll( "xsl/$", "" );
	private static Server server;

	public static synchronized void start() throws Exception
	{
		if( server != null ) return;
		createDatabase();
		server = new Server( new URL( BASE ).getPort() );
		WebAppContext context = new WebAppContext( "src/main/webapp", "/bgbilling" );
		context.setParentLoaderPriority( true );
		server.setHandler( context );
		server.start();
	}

	/** Drops and creates the test database and loads src/main/sql/schema.sql into it. */
	public static void createDatabase() throws Exception
	{
		String url = ResourceBundle.getBundle( "data.data" ).getString( "db.url" );
		String name = url.substring( url.lastIndexOf( '/' ) + 1, url.indexOf( '?' ) );
		Connection con = DriverManager.getConnection( "jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true&useSSL=false", "root", "" );
		con.createStatement().execute( "DROP DATABASE IF EXISTS " + name );
		con.createStatement().execute( "CREATE DATABASE " + name );
		con.setCatalog( name );
		con.createStatement().execute( new String( Files.readAllBytes( Paths.get( "src/main/sql/schema.sql" ) ), "UTF-8" ) );
		con.close();
	}

	/** A connection to the test database. */
	public static Connection db() throws Exception
	{
		ResourceBundle rb = ResourceBundle.getBundle( "data.data" );
		return DriverManager.getConnection( rb.getString( "db.url" ), rb.getString( "db.user" ), rb.getString( "db.pswd" ) );
	}

	/** GET of a path under the web app (with its query), answered as text in the reply's charset (windows-1251 for a binary answer, which names none). */
	public static String get( String pathAndQuery ) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection)new URL( BASE + pathAndQuery ).openConnection();
		http.setInstanceFollowRedirects( false );
		InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for( int n; in != null && ( n = in.read( buf ) ) > 0; ) out.write( buf, 0, n );
		String type = http.getContentType();
		String charset = type != null && type.indexOf( "charset=" ) > 0 ? type.substring( type.indexOf( "charset=" ) + 8 ) : "windows-1251";
		return new String( out.toByteArray(), charset );
	}

	/** An admin request through Executer, logged in as the seeded admin. */
	public static String admin( String moduleActionAndParams ) throws Exception
	{
		return get( "executer?user=admin&pswd=admin&" + moduleActionAndParams );
	}

	/** An admin request that must not be answered with an error. */
	public static String ok( String query ) throws Exception
	{
		String reply = admin( query );
		assertTrue( reply, reply.indexOf( "<data" ) > 0 && reply.indexOf( "status=\"error\"" ) < 0 );
		return reply;
	}

	/** The first column of the first row, null for none. */
	public static String value( String sql ) throws Exception
	{
		Connection con = db();
		ResultSet rs = con.createStatement().executeQuery( sql );
		String result = rs.next() ? rs.getString( 1 ) : null;
		con.close();
		return result;
	}

	public static void update( String sql ) throws Exception
	{
		Connection con = db();
		con.createStatement().executeUpdate( sql );
		con.close();
	}
}
