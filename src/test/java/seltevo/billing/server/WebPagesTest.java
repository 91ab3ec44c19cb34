/*
 * Tests the subscriber side over HTTP on the embedded server: login with menu and news, the
 * monthly balance page, password change, the subscription list and its ownership checks, and the
 * balance mailing sent to a GreenMail SMTP server. It also tests BGAuthFilter's error pages and
 * its Basic login on a separate Jetty. Each test makes its own contract through contract(), titled
 * w1 to w6, so their rows stay apart; page() logs in as that title with secret1 on each request.
 */
package seltevo.billing.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import seltevo.billing.server.mail.UserDispatchSender;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

/** The subscriber's pages: BGAuthFilter, WebExecuter through main.xsl, the WebAction_ jobs and the balance mailing. */
public class WebPagesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	/** A contract with the password "secret1"; its id. */
	private static int contract( String title ) throws Exception
	{
		// In MySQL last_insert_id() is per connection, so it is read through the same statement
		// that ran the insert.
		Statement st = TestServer.db().createStatement();
		st.executeUpdate( "INSERT INTO contract ( title, pswd ) VALUES ( '" + title + "', '" + Utils.getDigest( "secret1" ) + "' )" );
		ResultSet rs = st.executeQuery( "SELECT last_insert_id()" );
		rs.next();
		return rs.getInt( 1 );
	}

	private static String page( String title, String query ) throws Exception
	{
		return TestServer.get( "webexecuter?user=" + title + "&pswd=secret1&" + query );
	}

	/** Status and Location of the answer, not followed. */
	private static String redirect( String pathAndQuery ) throws Exception
	{
		// Redirects are not followed, so a 302 shows its Location; an answer without one reads,
		// for example, "200 null".
		HttpURLConnection http = (HttpURLConnection)new URL( TestServer.BASE + pathAndQuery ).openConnection();
		http.setInstanceFollowRedirects( false );
		return http.getResponseCode() + " " + http.getHeaderField( "Location" );
	}

	@Test
	public void loginShowsMenuAndNews() throws Exception
	{
		contract( "w1" );
		// The news text holds a line break, which the page is expected to render as separate
		// paragraphs.
		TestServer.db().createStatement().executeUpdate( "INSERT INTO news ( dt, title, txt ) VALUES ( now(), 'Новость w1', 'строка 1\nстрока 2' )" );
		String html = page( "w1", "" );
		assertTrue( html, html.indexOf( "Новость w1" ) > 0 && html.indexOf( "<p>строка 2</p>" ) > 0 && html.indexOf( "href=\"webexecuter?action=ShowBalance\"" ) > 0 );
		// With ct=xml the same news is expected as div lines; this request uses pswd=admin, not
		// the contract's password.
		assertTrue( TestServer.get( "webexecuter?user=w1&pswd=admin&ct=xml" ).indexOf( "<div>строка 1</div>" ) > 0 );
		// A wrong password redirects to the app's auth_error.html, and that page holds the
		// password field.
		assertTrue( redirect( "webexecuter?user=w1&pswd=wrong" ).matches( "302 .*/bgbilling/auth_error.html" ) );
		assertTrue( TestServer.get( "auth_error.html" ).indexOf( "name=\"pswd\"" ) > 0 );
	}

	@Test
	public void balanceOfAMonth() throws Exception
	{
		int cid = contract( "w2" );
		Statement st = TestServer.db().createStatement();
		st.executeUpdate( "INSERT INTO contract_balance VALUES ( 2024, 3, " + cid + ", 100, 0, 0, 0 )" );
		st.executeUpdate( "INSERT INTO contract_payment_types ( title ) VALUES ( 'Касса' )" );
		// Here last_insert_id() is the payment type just inserted on this connection; the service
		// and charge type below work the same way.
		st.executeUpdate( "INSERT INTO contract_payment ( dt, cid, pt, summa ) VALUES ( '2024-03-05', " + cid + ", last_insert_id(), 50 )" );
		st.executeUpdate( "INSERT INTO service ( title ) VALUES ( 'Интернет' )" );
		st.executeUpdate( "INSERT INTO contract_account VALUES ( 2024, 3, " + cid + ", last_insert_id(), 30 )" );
		st.executeUpdate( "INSERT INTO contract_charge_types ( title ) VALUES ( 'Штраф' )" );
		st.executeUpdate( "INSERT INTO contract_charge ( dt, cid, pt, summa ) VALUES ( '2024-03-07', " + cid + ", last_insert_id(), 5 )" );
		String html = page( "w2", "action=ShowBalance&month=3&year=2024" );
		// 100 carried in + 50 paid - 30 account - 5 charged = 115, shown along with the title of
		// each row's type.
		assertTrue( html, html.indexOf( "Касса" ) > 0 && html.indexOf( "Интернет" ) > 0 && html.indexOf( "Штраф" ) > 0 && html.indexOf( "115.0" ) > 0 );
	}

	@Test
	public void passwordChangedAndUsedToLogIn() throws Exception
	{
		contract( "w3" );
		// First a 3-letter password, under the 5 to 15 length rule, then two passwords that
		// differ, then a valid pair.
		assertTrue( page( "w3", "action=ChangePassword&pswd1=abc&pswd2=abc" ).indexOf( "Длина пароля должна быть от 5 до 15" ) > 0 );
		assertTrue( page( "w3", "action=ChangePassword&pswd1=newpass1&pswd2=newpass2" ).indexOf( "Пароли не совпадают" ) > 0 );
		assertTrue( page( "w3", "action=ChangePassword&pswd1=newpass1&pswd2=newpass1" ).indexOf( "Выполнено" ) > 0 );
		assertTrue( TestServer.get( "webexecuter?user=w3&pswd=newpass1" ).indexOf( "Договор <b>w3</b>" ) > 0 );
		// The old password no longer logs in.
		assertTrue( redirect( "webexecuter?user=w3&pswd=secret1" ).endsWith( "/auth_error.html" ) );
	}

	@Test
	public void subscriptionListNewAndDelete() throws Exception
	{
		int cid = contract( "w4" );
		assertTrue( page( "w4", "action=Subscription" ).indexOf( "<option value=\"1\">Баланс договора</option>" ) > 0 );
		// Asking for a new type 1 subscription redirects to the DispatchBalance form with id=new.
		assertTrue( redirect( "webexecuter?user=w4&pswd=secret1&action=Subscription&command=new&type=1&id=new" )
			.endsWith( "/bgbilling/webexecuter?module=contract&mid=0&action=DispatchBalance&id=new&type=1" ) );
		Statement st = TestServer.db().createStatement();
		st.executeUpdate( "INSERT INTO user_dispatch ( cid, mails, type, params, title ) VALUES ( " + cid + ", 'w4@localhost', 1, 'dw%v%127', 'Рассылка w4' )" );
		assertTrue( page( "w4", "action=Subscription" ).indexOf( "w4@localhost" ) > 0 );
		// own is the id of w4's dispatch: the pages requested since then ran on the server's
		// connections, so last_insert_id() on this one still gives that insert.
		ResultSet rs = st.executeQuery( "SELECT last_insert_id()" );
		rs.next();
		int own = rs.getInt( 1 ), other = contract( "w4-other" );
		st.executeUpdate( "INSERT INTO user_dispatch ( cid, mails, type, params, title ) VALUES ( " + other + ", 'w4o@localhost', 1, 'dw%v%127', 'other' )" );
		// another contract's dispatch is neither shown, saved over nor deleted
		String id = TestServer.value( "SELECT max(id) FROM user_dispatch" );
		assertTrue( page( "w4", "module=contract&mid=0&action=DispatchBalance&type=1&id=" + id ).indexOf( "w4o@localhost" ) < 0 );
		page( "w4", "module=contract&mid=0&action=DispatchBalance&type=1&command=save&mails=x@localhost&title=x&id=" + id );
		page( "w4", "action=Subscription&command=delete&id=" + id );
		// The save and the delete sent as w4 leave the other contract's mails unchanged.
		assertEquals( "w4o@localhost", TestServer.value( "SELECT mails FROM user_dispatch WHERE id=" + id ) );
		// Deleting its own dispatch takes it off w4's list.
		assertTrue( page( "w4", "action=Subscription&command=delete&id=" + own ).indexOf( "w4@localhost" ) < 0 );
	}

	@Test
	public void balanceMailingSavedAndSent() throws Exception
	{
		int cid = contract( "w5" );
		String save = "module=contract&mid=0&action=DispatchBalance&id=new&type=1&command=save&status=1&mails=w5@localhost&title=";
		assertTrue( page( "w5", "module=contract&mid=0&action=DispatchBalance&id=new&type=1" ).indexOf( "name=\"mails\"" ) > 0 );
		// dw=8 is refused as a weekday value.
		assertTrue( page( "w5", save + "w5&dw=8" ).indexOf( "Неверные дни недели" ) > 0 );
		assertTrue( redirect( "webexecuter?user=w5&pswd=secret1&" + save + "w5+low&balance_limit=100" ).endsWith( "action=Subscription" ) );
		// a title longer than the table takes is not saved, and the page does not go on as if it were
		assertTrue( redirect( "webexecuter?user=w5&pswd=secret1&" + save + new String( new char[300] ).replace( '\0', 'x' ) ).startsWith( "200 " ) );
		redirect( "webexecuter?user=w5&pswd=secret1&" + save + "w5+high&balance_limit=-100" );
		assertTrue( page( "w5", "action=Subscription" ).indexOf( "w5 high" ) > 0 );

		// GreenMail listens on the SMTP port named in data.data, and UserDispatchSender is
		// expected to send through it.
		GreenMail smtp = new GreenMail( new ServerSetup( Integer.parseInt( ResourceBundle.getBundle( "data.data" ).getString( "mail.smtp.port" ) ), "127.0.0.1", "smtp" ) );
		smtp.start();
		try
		{
			UserDispatchSender.main( new String[0] );
			String subjects = "";
			MimeMessage[] mails = smtp.getReceivedMessages();
			for( int i = 0; i < mails.length; i++ )
			{
				subjects += mails[i].getSubject() + ";";
				// The body of the low mailing must name the contract.
				if( mails[i].getSubject().equals( "w5 low" ) ) assertTrue( ( (String)mails[i].getContent() ).indexOf( "Договор w5" ) > 0 );
			}
			// Subjects are joined with ';'. w5 has no balance rows, and only the mailing with
			// limit 100 is expected, not the one with -100.
			assertTrue( subjects, subjects.indexOf( "w5 low;" ) >= 0 && subjects.indexOf( "w5 high" ) < 0 );
		}
		finally
		{
			smtp.stop();
		}
		String month = new java.text.SimpleDateFormat( "MM.yyyy" ).format( Calendar.getInstance().getTime() );
		// The admin balance report for this month, as HTML, must also name the contract.
		String html = TestServer.admin( "module=contract&action=contractBalanceAll&contentType=html&cid=" + cid + "&date1=01." + month + "&date2=01." + month );
		assertTrue( html, html.indexOf( "Договор w5" ) > 0 );
	}

	@Test
	public void filterBasicPathAndLocalErrorPage() throws Exception
	{
		int cid = contract( "w6" );
		// A local error page given in error= is used; an outside URL falls back to
		// auth_error.html.
		assertTrue( redirect( "webexecuter?user=w6&pswd=bad&error=/bgbilling/x.html" ).endsWith( "/bgbilling/x.html" ) );
		assertTrue( redirect( "webexecuter?user=w6&pswd=bad&error=http://elsewhere.invalid/x.html" ).endsWith( "/bgbilling/auth_error.html" ) );

		SetupData setup = new SetupData( "data.data" );
		// web.auth.contract 2 is set on the setup read from data.data, which reaches the filter as
		// the web_setup context attribute.
		setup.setValue( "web.auth.contract", "2" );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setAttribute( "web_setup", setup );
		context.addFilter( BGAuthFilter.class, "/*", null );
		context.addServlet( new ServletHolder( new HttpServlet()
		{
			protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws java.io.IOException
			{
				// The servlet echoes the clid attribute that the filter leaves on the request.
				response.getWriter().print( "clid=" + request.getAttribute( "clid" ) );
			}
		} ), "/*" );
		// Port 0 takes any free port, which is read back through getURI().
		Server server = new Server( 0 );
		server.setHandler( context );
		server.start();
		try
		{
			URL url = new URL( "http://127.0.0.1:" + server.getURI().getPort() + "/" );
			HttpURLConnection http = (HttpURLConnection)url.openConnection();
			// Without credentials the filter answers 401 with a Basic challenge.
			assertEquals( 401, http.getResponseCode() );
			assertTrue( http.getHeaderField( "WWW-Authenticate" ).startsWith( "Basic " ) );
			http = (HttpURLConnection)url.openConnection();
			http.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "w6:secret1".getBytes() ) );
			// The Basic credentials w6:secret1 log in, and clid is w6's contract id.
			assertEquals( "clid=" + cid, new java.util.Scanner( http.getInputStream() ).nextLine() );
		}
		finally
		{
			// Stopped in finally, so a failed assertion leaves no server on its port.
			server.stop();
		}
	}
}
