/*
 * Creates, lists, edits, reads and deletes a single news item through the module=news actions,
 * reading its id back from the news table.
 */
package seltevo.billing.server.news;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestServer.ok;
import static seltevo.billing.server.TestServer.value;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.TestServer;

public class NewsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void news() throws Exception
	{
		// txt is "one", CR LF, "two"; the reply splits it into one row element per line.
		ok( "module=news&action=updateNewsInfo&nid=new&date=05.03.2024&title=Hello&txt=one%0D%0Atwo" );
		String id = value( "SELECT id FROM news WHERE title='Hello'" );
		// The list title puts the date in brackets in front of the title.
		assertTrue( ok( "module=news&action=listNews" ).indexOf( "title=\"[ 05.03.2024 ] Hello\"" ) > 0 );
		ok( "module=news&action=updateNewsInfo&nid=" + id + "&date=06.03.2024&title=Hello2&txt=one%0D%0Atwo" );
		String reply = ok( "module=news&action=newsInfo&nid=" + id );
		assertTrue( reply, reply.indexOf( "date=\"06.03.2024\" title=\"Hello2\"><row>one</row><row>two</row>" ) > 0 );
		ok( "module=news&action=deleteNewsInfo&nid=" + id );
		// value gives null once the row is gone.
		assertNull( value( "SELECT id FROM news WHERE id=" + id ) );
	}
}
