/*
 * Drives the TaskExecuter scheduler through its own command-line client. A scheduled task must run
 * and write its load row, each control command must answer its text, and a task past its end date
 * must not run. A second test checks TimeUtils' hour, weekday, month and day masks and TaskData's
 * minute mask on a fixed time.
 */
package seltevo.billing.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.junit.Test;

import seltevo.billing.server.task.TaskData;
import seltevo.billing.server.util.TimeUtils;

public class TaskExecuterTest
{
	private static final String PORT = ResourceBundle.getBundle( "data.data" ).getString( "test.scheduler.port" );

	/** A control command sent through the program's own client; what the client prints. */
	private static String command( String cmd )
	{
		// System.out is swapped for a buffer and restored in finally, even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buf, true ) );
		try { TaskExecuter.main( new String[] { "-p" + PORT, "-e" + cmd } ); }
		finally { System.setOut( out ); }
		return buf.toString();
	}

	@Test
	public void scheduledTaskRunsAndControlCommandsAnswer() throws Exception
	{
		TestServer.start();
		Statement st = TestServer.db().createStatement();
		st.executeUpdate( "INSERT INTO source ( id, mid, title ) VALUES ( 9001, 9001, 't9-counters' )" );
		st.executeUpdate( "INSERT INTO contract ( id, title ) VALUES ( 9001, 't9-limit' )" );
		st.executeUpdate( "INSERT INTO contract_limit_period ( cid, dt, value ) VALUES ( 9001, '2000-01-01', 30 )" );
		Calendar now = new GregorianCalendar();
		String today = TimeUtils.format( now, "dd.MM.yyyy" );
		int m = now.get( Calendar.MINUTE );
		// TaskGenerator (class 1) due this minute or the next, within today; LimitRestorer (class 5) ended in 2020
		TestServer.admin( "module=admin&action=updateScheduledTask&id=new&class_id=1&status=1&min=" + m + "," + ( m + 1 ) % 60 + "&date1=" + today + "&date2=" + today );
		TestServer.admin( "module=admin&action=updateScheduledTask&id=new&class_id=5&status=1&date2=31.12.2020" );

		TaskExecuter.main( new String[] { "-p" + PORT, "-estart" } );
		ResultSet rs = null;
		// Polls up to 100 times at 100 ms, about ten seconds, until the load row for source 9001
		// appears.
		for( int i = 0; i < 100 && !( rs = st.executeQuery( "SELECT dt FROM task_load WHERE param=9001" ) ).next(); i++ ) Thread.sleep( 100 );
		// The row's time is expected at the start of the previous hour: at 14:37 it reads 13:00.
		now.add( Calendar.HOUR_OF_DAY, -1 );
		assertEquals( TimeUtils.format( now, "yyyy-MM-dd HH:00" ), TimeUtils.format( rs.getTimestamp( 1 ), "yyyy-MM-dd HH:mm" ) );

		// a connection that closes before it sends a command, as a port check does, leaves the port serving
		new Socket( "127.0.0.1", Integer.parseInt( PORT ) ).close();
		// Pairs of a command and a text its answer must hold; status reads suspend after pause and
		// working after resume, and the run ends paused.
		String[] talk = { "status", "status=working", "pause", "Result: ok", "reload", "Result: ok", "status", "status=suspend",
			"debug=on", "Result: ok", "debug=off", "Result: ok", "resume", "Result: ok", "status", "status=working",
			"nonsense", "Unknown command : nonsense", "pause", "Result: ok" };
		for( int i = 0; i < talk.length; i += 2 ) assertTrue( talk[i], command( talk[i] ).indexOf( talk[i + 1] ) >= 0 );

		// The limit row of 9001 is expected to still be there, because the ended LimitRestorer
		// task must not have run.
		rs = st.executeQuery( "SELECT count(*) FROM contract_limit_period WHERE cid=9001" );
		rs.next();
		assertEquals( 1, rs.getInt( 1 ) );
		st.executeUpdate( "DELETE FROM task_load WHERE dt > now() - interval 1 day" );
	}

	@Test
	public void timeMasks()
	{
		// Wednesday 15.05.2024 13:07; hour h is bit h, January bit 0, day d bit d-1, Wednesday bit 2 or 3; 0 = any
		Calendar t = new GregorianCalendar( 2024, Calendar.MAY, 15, 13, 7 );
		assertTrue( TimeUtils.checkMasks( t, 0, 0, 0, 0 ) );
		// The argument order is hour, weekday, month, day: bit 13 for 13 o'clock, 12 = bits 2 and
		// 3 for Wednesday, bit 4 for May, and bit 14 for day 15.
		assertTrue( TimeUtils.checkMasks( t, 1 << 13, 12, 1 << 4, 1 << 14 ) );
		assertFalse( TimeUtils.checkMasks( t, 1 << 12, 0, 0, 0 ) );
		// 0x73 sets bits 0, 1, 4, 5 and 6 but neither bit 2 nor bit 3, so Wednesday fails.
		assertFalse( TimeUtils.checkMasks( t, 0, 0x73, 0, 0 ) );
		assertFalse( TimeUtils.checkMasks( t, 0, 0, 1 << 5, 0 ) );
		assertFalse( TimeUtils.checkMasks( t, 0, 0, 0, 1 << 15 ) );
		assertTrue( new TaskData( 0, 0, 0, 0, 0 ).canWork( t ) );
		// The last argument is a long minute mask: 1L << 7 holds minute 7 and passes, while 1L <<
		// 8 holds only minute 8 and fails.
		assertTrue( new TaskData( 1 << 4, 0, 0, 0, 1L << 7 ).canWork( t ) );
		assertFalse( new TaskData( 0, 0, 0, 0, 1L << 8 ).canWork( t ) );
	}
}
