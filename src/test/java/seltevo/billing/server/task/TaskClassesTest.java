/*
 * Runs one scheduled task class per test against rows inserted for it, then checks the resulting
 * tables and the mail the task sent. A GreenMail SMTP server on the port from the data.data bundle
 * receives the mail, and mail reads it back by recipient. One SetupData from the same bundle is
 * shared, and run gives a task the current time, that setup and its parameter string before
 * running it. The last test swaps in a counting SetupData subclass to check that a task that
 * throws still returns its connection.
 */
package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.TestServer.update;
import static seltevo.billing.server.TestServer.value;

import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.mail.Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import seltevo.billing.server.BalanceProcess;
import seltevo.billing.server.TestServer;
import seltevo.billing.server.contract.CleanerContract;
import seltevo.billing.server.contract.LimitRestorer;
import seltevo.billing.server.mail.MailSender;
import seltevo.billing.server.mail.UserDispatchSender;
import seltevo.billing.server.util.SetupData;

/** Each task class run once, as TaskData starts it, on rows made here. */
public class TaskClassesTest
{
	private static GreenMail smtp;
	private static SetupData setup;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
		smtp = new GreenMail( new ServerSetup( Integer.parseInt( ResourceBundle.getBundle( "data.data" ).getString( "mail.smtp.port" ) ), "127.0.0.1", "smtp" ) );
		smtp.start();
		setup = new SetupData( "data.data" );
	}

	@AfterClass
	public static void stop()
	{
		smtp.stop();
	}

	private static void run( TaskBase task, String params )
	{
		task.setExecutingTime( new GregorianCalendar() );
		// Id 0 and the params string are passed as TaskData would pass them. The time must be set
		// first.
		task.initTask( setup, 0, params );
		task.run();
	}

	/** Subject and text of the last mail received for the address. */
	private static String mail( String to ) throws Exception
	{
		String result = null;
		Message[] mails = smtp.getReceivedMessages();
		for( int i = 0; i < mails.length; i++ )
			if( mails[i].getAllRecipients()[0].toString().equals( to ) ) result = mails[i].getSubject() + " " + String.valueOf( mails[i].getContent() ).trim();
		return result;
	}

	@Test
	public void mailSenderSendsQueuedMessagesNotSentInThreeHours() throws Exception
	{
		update( "INSERT INTO mail_list ( id, title ) VALUES ( 901, 'news' )" );
		update( "INSERT INTO contract_parameter_type_3 ( id, cid, pid, email ) VALUES ( 901, 1, 1, 't9-reader@localhost' )" );
		update( "INSERT INTO contract_parameter_type_3_mail ( eid, mailid ) VALUES ( 901, 901 )" );
		update( "INSERT INTO mail_list_message ( id, subject, text ) VALUES ( 901, 'Issue 1', 'text' ), ( 902, 'Issue 2', 'text' )" );
		// Only the queued row with no send time is due; the row stamped now() is newer than the
		// three-hour window.
		update( "INSERT INTO mail_temp ( id, eid, dt ) VALUES ( 901, 901, NULL ), ( 902, 901, now() )" );
		run( new MailSender(), "" );
		assertEquals( "Issue 1 text", mail( "t9-reader@localhost" ) );
		// The sent row is removed from the queue and its message is removed too, while row 902
		// stays in both tables.
		assertEquals( "902", value( "SELECT group_concat( id ) FROM mail_temp" ) );
		assertEquals( "902", value( "SELECT group_concat( id ) FROM mail_list_message" ) );
	}

	@Test
	public void userDispatchSenderMailsTheBalance() throws Exception
	{
		update( "INSERT INTO contract ( id, title ) VALUES ( 902, 't9-dispatch' )" );
		// type 1 is the balance dispatch that this test's name refers to; the mail's subject is
		// the row's title.
		update( "INSERT INTO user_dispatch ( cid, mails, type, params, title, status ) VALUES ( 902, 't9-owner@localhost', 1, '', 'My balance', 1 )" );
		run( new UserDispatchSender(), "" );
		String mail = mail( "t9-owner@localhost" );
		assertTrue( mail, mail.startsWith( "My balance <html>" ) && mail.indexOf( "t9-dispatch" ) > 0 );
	}

	@Test
	public void cleanerContractMailsAndRemovesContractsClosedLongAgo() throws Exception
	{
		// Contracts of group 2 closed more than 12 units of time ago are due, and only 903 has a
		// date2.
		update( "INSERT INTO contract_delete_time ( name, time, gr ) VALUES ( 't9', 12, 2 )" );
		update( "INSERT INTO contract ( id, title, gr, date1, date2 ) VALUES ( 903, 't9-closed', 2, '2000-01-01', '2001-01-01' ), ( 904, 't9-open', 2, '2000-01-01', NULL )" );
		run( new CleanerContract(), "email=t9-admin@localhost" );
		// The rule is removed before the assertions so that a failed assertion cannot leave it for
		// later tests.
		update( "DELETE FROM contract_delete_time WHERE name='t9'" );
		assertTrue( mail( "t9-admin@localhost" ).startsWith( "These contracts was deleted! " ) && mail( "t9-admin@localhost" ).indexOf( "t9-closed[]" ) > 0 );
		assertEquals( "904", value( "SELECT group_concat( id ) FROM contract WHERE id IN ( 903, 904 )" ) );
	}

	@Test
	public void limitRestorerTakesBackDueTemporaryLimits() throws Exception
	{
		update( "INSERT INTO contract ( id, title, closesumma ) VALUES ( 905, 't9-limit', 100 )" );
		// Only today's period is due. Tomorrow's row of 20 must stay, and 100 − 30 = 70.
		update( "INSERT INTO contract_limit_period ( cid, dt, value ) VALUES ( 905, curdate(), 30 ), ( 905, curdate() + interval 1 day, 20 )" );
		run( new LimitRestorer(), "" );
		assertEquals( "70.00", value( "SELECT closesumma FROM contract WHERE id=905" ) );
		assertEquals( "70.00", value( "SELECT nvalue FROM log_contract_limit WHERE cid=905" ) );
		assertEquals( "20.00", value( "SELECT group_concat( value ) FROM contract_limit_period WHERE cid=905" ) );
	}

	@Test
	public void balanceProcessRebuildsTheBalance() throws Exception
	{
		update( "INSERT INTO contract ( id, title, date1 ) VALUES ( 906, 't9-balance', '2000-01-01' )" );
		update( "INSERT INTO contract_payment ( dt, cid, summa ) VALUES ( curdate(), 906, 50 )" );
		// from the month after the close date: closed at the end of last month
		String close = value( "SELECT value FROM setup WHERE id=1" );
		// Subtracting the day of the month from today gives the last day of the previous month;
		// for example, on the 15th, subtracting 15 days lands on the last day of last month. The
		// date is written as dd.mm.yyyy.
		update( "UPDATE setup SET value=date_format( curdate() - interval dayofmonth( curdate() ) day, '%d.%m.%Y' ) WHERE id=1" );
		try { run( new BalanceProcess(), "" ); }
		finally { update( "UPDATE setup SET value='" + close + "' WHERE id=1" ); }
		// The only payment, 50, lands in the current month's row.
		assertEquals( "50.0000", value( "SELECT summa2 FROM contract_balance WHERE cid=906 AND yy=year( curdate() ) AND mm=month( curdate() )" ) );
	}

	@Test
	public void aTaskThatThrowsGivesItsConnectionBack() throws Exception
	{
		final int[] returned = { 0 };
		SetupData counting = new SetupData( "data.data" )
		{
			// Counts each connection returned to the pool before handing it on to the real pool.
			public synchronized void returnConToPool( java.sql.Connection con )
			{
				returned[0]++;
				super.returnConToPool( con );
			}
		};
		TaskBase task = new TaskBase()
		{
			protected boolean initTask() { return true; }
			protected void executeTask() { throw new IllegalStateException( "task failed" ); }
		};
		task.setExecutingTime( new GregorianCalendar() );
		task.initTask( counting, 0, "" );
		// Returns made during initTask are cleared, so only those that happen inside run are
		// counted.
		returned[0] = 0;
		try { task.run(); } catch( IllegalStateException e ) {}
		// Exactly one return is expected even though executeTask threw.
		assertEquals( 1, returned[0] );
	}
}
