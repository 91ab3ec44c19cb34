/*
 * Drives module=load actions as admin through TestServer.admin and checks either the replies or
 * the task_load, task_proccess and source_data rows the actions leave. Each test uses its own mid
 * and source ids, so their rows don't mix. rows is borrowed from DataLoaderTest.
 */
package seltevo.billing.server.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.TestServer;

/** The source, task and label actions of module=load through Executer. */
public class LoadActionsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void sourceIsAddedListedAndDeleted() throws Exception
	{
		TestServer.admin( "module=load&action=updateSource&id=new&mid=80&title=Hall&type=1&host=ftp.local&login=u&passwd=p&date1=01.01.2004&date2=" );
		String reply = TestServer.admin( "module=load&action=sourceList&mid=80" );
		// Picks out the id of the item titled Hall. If no item matches, id holds the whole reply,
		// and the next request fails.
		String id = reply.replaceAll( "(?s).*<item id=\"(\\d+)\" title=\"Hall\".*", "$1" );
		reply = TestServer.admin( "module=load&action=getSource&id=" + id );
		assertTrue( reply, reply.indexOf( "date1=\"01.01.2004\"" ) > 0 && reply.indexOf( "host_or_dir=\"ftp.local\"" ) > 0 );
		TestServer.admin( "module=load&action=deleteSource&id=" + id );
		reply = TestServer.admin( "module=load&action=sourceList&mid=80" );
		// After the delete, the list must hold no item and no error.
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) < 0 && reply.indexOf( "<item" ) < 0 );
	}

	@Test
	public void loadTasksAreQueuedForTheHoursOfADay() throws Exception
	{
		Statement st = TestServer.db().createStatement();
		st.executeUpdate( "INSERT INTO source ( id, mid, title, source_type, host_or_dir, user, pswd ) VALUES ( 81, 81, 'a', '2', '/a', '', '' ), ( 82, 81, 'b', '2', '/b', '', '' )" );
		// Queues the hours for every source of mid 81. Of 0, 5, 24 and x, only 0 and 5 end up
		// queued, per the assertion below.
		TestServer.admin( "module=load&action=addLoadTasksAll&mid=81&date=03.02.2005&hour=0,5,24,x" );
		// Removes only hour 5 of source 82, so source 81 keeps both hours.
		TestServer.admin( "module=load&action=deleteLoadTasks&source=82&date=03.02.2005&hour=5" );
		assertEquals( "81,2005-02-03 00:00:00,3;81,2005-02-03 05:00:00,3;82,2005-02-03 00:00:00,3;",
			DataLoaderTest.rows( st, "SELECT param, dt, count FROM task_load WHERE param IN ( 81, 82 ) ORDER BY param, dt" ) );
	}

	@Test
	public void processTasksAreQueuedAndDeleted() throws Exception
	{
		Statement st = TestServer.db().createStatement();
		// Hours 1 and 2 are queued for source 84, then hour 1 is deleted, so only 02:00 remains.
		TestServer.admin( "module=load&action=addProcessTasks&mid=83&source=84&date=03.02.2005&hour=1,2" );
		TestServer.admin( "module=load&action=deleteProccessTasks&mid=83&source=84&date=03.02.2005&hour=1" );
		assertEquals( "84,2005-02-03 02:00:00;", DataLoaderTest.rows( st, "SELECT param, dt FROM task_proccess WHERE mid=83" ) );
	}

	@Test
	public void labelIsSetAndCleared() throws Exception
	{
		// Creates the February 2006 month table that the label actions write into.
		TestServer.db().createStatement().executeUpdate( "CREATE TABLE source_data_200602 ( source_id INT, dt DATETIME, size BIGINT DEFAULT 0, modtime BIGINT DEFAULT 0, process TINYINT DEFAULT 0 )" );
		TestServer.admin( "module=load&action=addLabel&source=85&date=03.02.2006&hour=3,4" );
		TestServer.admin( "module=load&action=deleteLabel&source=85&date=03.02.2006&hour=3" );
		String reply = TestServer.admin( "module=load&action=sourceManagerInfo&mid=85&source_id=85&month=2&year=2006" );
		// After labels for hours 3 and 4 are set and hour 3 is cleared, the summary for day 3 must
		// read exactly this element.
		assertTrue( reply, reply.indexOf( "<day id=\"3\" v1=\"0\" v2=\"0\" v3=\"0\" v4=\"0\" v5=\"16\"/>" ) > 0 );
	}
}
