package seltevo.billing.server.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.TestServer;
import seltevo.net.FtpError;
import seltevo.net.ftp.Ftp;
import seltevo.net.ftp.StreamGet;
import seltevo.net.ftp.StreamPut;

/** DataLoader (module testmodule) and the FTP client, against an FTP server of the test on 127.0.0.1. */
public class DataLoaderTest
{
	/**
	 * The port must be free on the test machine; FTP is built from it and stored as the host of
	 * source 91.
	 */
	static final int FTP_PORT = 2141;
	static final String FTP = "127.0.0.1:" + FTP_PORT;
	/**
	 * Shared by all tests; the connection-count test casts it to DefaultFtpServer to read its
	 * statistics.
	 */
	static FtpServer ftpServer;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
		File home = new File( "target/ftp-home" );
		// Hour 2004-01-15 10:00 of the FTP source is read from 2004/01/15_10.zip, as the data_log
		// rows asserted later show.
		zip( new File( home, "2004/01/15_10.zip" ), "ftp line 1\nftp line 2\n" );
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress( "127.0.0.1" );
		listener.setPort( FTP_PORT );
		factory.addListener( "default", listener.createListener() );
		BaseUser user = new BaseUser();
		user.setName( "load" );
		user.setPassword( "secret" );
		user.setHomeDirectory( home.getAbsolutePath() );
		// Write permission lets the restart test upload up.txt into the home directory.
		user.setAuthorities( Collections.singletonList( (Authority)new WritePermission() ) );
		factory.getUserManager().save( user );
		ftpServer = factory.createServer();
		ftpServer.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// DataLoader cannot be stopped short of System.exit: it is only switched off for the other tests
		send( "load=off" );
		send( "process=off" );
		ftpServer.stop();
	}

	/**
	 * Writes one entry, data.txt, in the platform charset; mkdirs creates the year and month
	 * folders first.
	 */
	static void zip( File file, String text ) throws Exception
	{
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) );
		out.putNextEntry( new ZipEntry( "data.txt" ) );
		out.write( text.getBytes() );
		out.close();
	}

	/** A control command through DataLoader's main, answered by what it prints. */
	static String send( String command ) throws Exception
	{
		// The real System.out is kept and restored in finally, so output after a failing main is
		// not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buf, true ) );
		// The port comes from the data.data bundle key test.dataloader.port; -e carries the
		// command text.
		try { DataLoader.main( new String[] { "-p" + ResourceBundle.getBundle( "data.data" ).getString( "test.dataloader.port" ), "-e" + command } ); }
		finally { System.setOut( out ); }
		return buf.toString();
	}

	static String rows( Statement st, String query ) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		ResultSet rs = st.executeQuery( query );
		while( rs.next() ) for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) sb.append( rs.getString( i ) ).append( i < rs.getMetaData().getColumnCount() ? "," : ";" );
		return sb.toString();
	}

	@Test
	public void loadsHoursByFtpAndFromAFolderAndProcessesThem() throws Exception
	{
		File dir = new File( "target/load-dir" );
		zip( new File( dir, "2004/01/15_11.zip" ), "dir line\n" );
		Statement st = TestServer.db().createStatement();
		// package_server names the testmodule package, where this test's BaseLoader and
		// DataProcess live.
		st.executeUpdate( "INSERT INTO module ( id, title, package_server ) VALUES ( 90, 'test', 'seltevo.billing.server.load.testmodule' )" );
		// Source 91 has type '1' and reads from the FTP server; source 92 has type '2' and reads
		// from the absolute path of target/load-dir.
		st.executeUpdate( "INSERT INTO source ( id, mid, title, source_type, host_or_dir, user, pswd ) VALUES ( 91, 90, 'ftp', '1', '" + FTP + "', 'load', 'secret' ), ( 92, 90, 'dir', '2', '" + dir.getAbsolutePath() + "', '', '' )" );
		st.executeUpdate( "INSERT INTO task_load ( dt, param, count ) VALUES ( '2004-01-15 10:00:00', 91, 3 ), ( '2004-01-15 11:00:00', 92, 3 )" );

		// a status sent while the daemon starts is answered, and the port stays open for the next commands
		new Thread() { public void run() { DataLoader.main( new String[] { "-p" + ResourceBundle.getBundle( "data.data" ).getString( "test.dataloader.port" ), "-estart" } ); } }.start();
		String reply = send( "status" );
		// Asks for the status again, for up to 10 seconds, until the reply contains "DataLoader
		// status".
		for( long end = System.currentTimeMillis() + 10000; reply.indexOf( "DataLoader status" ) < 0 && System.currentTimeMillis() < end; ) reply = send( "status" );
		assertTrue( reply, send( "load=on" ).indexOf( "Result: ok" ) > 0 );
		assertTrue( reply, send( "process=on" ).indexOf( "Result: ok" ) > 0 );
		// Polls every 500 ms, 60 times at most (30 seconds), until neither queue holds a row for
		// these sources or for mid 90.
		for( int i = 0; i < 60 && rows( st, "SELECT 1 FROM task_load WHERE param > 90 UNION ALL SELECT 1 FROM task_proccess WHERE mid=90" ).length() > 0; i++ ) Thread.sleep( 500 );

		// The table name joins mid 90 and the day 20040115; hh is the hour of each file, and the
		// rows of both sources land in it.
		assertEquals( "91,10,ftp line 1;91,10,ftp line 2;92,11,dir line;", rows( st, "SELECT * FROM data_log_90_20040115 ORDER BY hh, line" ) );
		// The month table source_data_200401 holds one row per loaded hour; process is 1 once
		// DataProcess has run for that hour.
		assertEquals( "91,2004-01-15 10:00:00,1;92,2004-01-15 11:00:00,1;", rows( st, "SELECT source_id, dt, process FROM source_data_200401 WHERE size > 0 AND modtime > 0 ORDER BY dt" ) );
		assertFalse( "a folder source's file is deleted once loaded", new File( dir, "2004/01/15_11.zip" ).exists() );
		reply = send( "status" );
		assertTrue( reply, reply.indexOf( "DataLoader status: load=true; process=true; debug=false" ) > 0 );
	}

	@Test
	public void ftpRefusesABadLoginAndAMissingFile() throws Exception
	{
		Ftp ftp = new Ftp();
		ftp.connect( FTP );
		// A wrong password must raise FtpError carrying the server's 530 reply.
		try { ftp.login( "load", "wrong" ); fail(); }
		catch( FtpError e ) { assertTrue( e.getMessage(), e.getMessage().startsWith( "530 " ) ); }
		ftp.login( "load", "secret" );
		ftp.command( "FEAT" );
		// FEAT answers 211 with a multi-line reply; one of its lines lists SIZE.
		assertEquals( 211, ftp.getReply().getCode() );
		assertTrue( ftp.getReply().getMessage(), ftp.getReply().getMessage().indexOf( "\n SIZE\n" ) > 0 );
		ftp.cd( "/2004/01" );
		try { ftp.size( "00_00.zip" ); fail(); }
		catch( FtpError e ) { assertTrue( e.getMessage(), e.getMessage().startsWith( "550 " ) ); }
		try { ftp.get( "00_00.zip", "target/00_00.zip" ); fail(); }
		catch( FtpError e ) { assertFalse( new File( "target/00_00.zip" ).exists() ); }
		// Active mode: the server connects back to the client for the data transfer.
		ftp.setPassive( false );
		ftp.get( "15_10.zip", "target/active.zip" );
		// The downloaded length must equal the size the server reports.
		assertEquals( ftp.size( "15_10.zip" ), new File( "target/active.zip" ).length() );
		ftp.disconnect();
	}

	@Test
	public void restartedTransfersGoOnFromTheOffset() throws Exception
	{
		// The remote file and got hold the first 6 bytes ("hello "), while local holds all 11.
		File remote = new File( "target/ftp-home/2004/01/up.txt" ), local = new File( "target/up.txt" ), got = new File( "target/up-got.txt" );
		Files.write( remote.toPath(), "hello ".getBytes() );
		Files.write( local.toPath(), "hello world".getBytes() );
		Files.write( got.toPath(), "hello ".getBytes() );
		Ftp ftp = new Ftp();
		ftp.connect( FTP );
		ftp.login( "load", "secret" );
		ftp.setType( 'I' );
		ftp.cd( "/2004/01" );
		// The instance initializer sets restart, so the upload resumes after the 6 bytes already
		// on the server and appends "world".
		new StreamPut( ftp, local, false ) { { restart = true; } }.start();
		assertEquals( "hello world", new String( Files.readAllBytes( remote.toPath() ) ) );
		// total = 6 is the length already held in got, so the download appends from byte 6 on.
		new StreamGet( ftp, got, "up.txt" ) { { restart = true; total = 6; } }.start();
		assertEquals( "hello world", new String( Files.readAllBytes( got.toPath() ) ) );
		ftp.disconnect();
	}

	@Test
	public void asciiDownloadKeepsEveryByteAroundABareLineFeed() throws Exception
	{
		// Writes a file with a bare LF between "ab" and "cd".
		Files.write( new File( "target/ftp-home/2004/01/lf.txt" ).toPath(), "ab\ncd".getBytes() );
		Ftp ftp = new Ftp();
		ftp.connect( FTP );
		ftp.login( "load", "secret" );
		// the client stays in ASCII while the server sends the file as it is, as many servers do in ASCII
		ftp.command( "TYPE I" );
		ftp.get( "/2004/01/lf.txt", "target/lf.txt" );
		// The client's ASCII handling drops the bare LF and keeps a, b, c and d.
		assertEquals( "abcd", new String( Files.readAllBytes( new File( "target/lf.txt" ).toPath() ) ) );
		ftp.disconnect();
	}

	@Test
	public void ftpLoaderClosesTheConnectionWhenTheLoginFails() throws Exception
	{
		FtpStatistics stats = ( (DefaultFtpServer)ftpServer ).getServerContext().getFtpStatistics();
		// The number of connections open before the loader runs.
		int open = stats.getCurrentConnectionNumber();
		Hashtable source = new Hashtable();
		source.put( "name", FTP );
		source.put( "user", "load" );
		source.put( "pswd", "wrong" );
		// FTPLoader logs in with a wrong password; join waits until it has finished.
		new FTPLoader( 1, 93, source, new FileInfo( Calendar.getInstance() ), "target" ).join();
		// Waits up to 5 seconds (20 × 250 ms) for the server to register the close.
		for( int i = 0; i < 20 && stats.getCurrentConnectionNumber() > open; i++ ) Thread.sleep( 250 );
		assertTrue( "connections: " + stats.getCurrentConnectionNumber(), stats.getCurrentConnectionNumber() <= open );
	}
}
