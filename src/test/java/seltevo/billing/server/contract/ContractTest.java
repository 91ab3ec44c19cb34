/*
 * Drives the contract module's actions through TestServer.admin. Each test checks both the XML
 * replies, read with a small attribute regex, and the database rows, read and written over a
 * direct JDBC connection. The class setup inserts the shared fixture rows once. Most tests then
 * make their own contract from template 606, under a title starting with c6, so those contracts
 * can be found and counted apart. ok and error fail the test unless the reply has the expected
 * status, while attr, one and sql keep the assertions short. Two tests run server-side code
 * directly: LimitRestorer.main, and CleanerContract against a local GreenMail SMTP server.
 */
package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import seltevo.billing.server.TestServer;
import seltevo.billing.server.util.SetupData;

/**
 * The contract module through Executer over HTTP. Fixture rows (ids 6xx) stand for what the other
 * modules' screens would have made: a module served by ModuleBase, its service, a tariff plan, a
 * contract group (bit 46), payment and charge types and template 606.
 */
public class ContractTest
{
	/**
	 * Request dates use dd.MM.yyyy. TODAY is fixed when the class loads, so a run that crosses
	 * midnight sends the previous day.
	 */
	private static final String TODAY = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
	/**
	 * Set once in start and used by every SQL helper, so all direct statements run on this one
	 * connection.
	 */
	private static Connection db;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
		db = TestServer.db();
		// The module's package_server names this test's package, and its package_client c6.client
		// is what contractInfo and getPackageName later return.
		sql( "INSERT INTO module ( id, title, package_client, package_server ) VALUES ( 601, 'c6 module', 'c6.client', 'seltevo.billing.server.contract' )" );
		sql( "INSERT INTO service ( id, title, mid ) VALUES ( 602, 'c6 service', 601 )" );
		sql( "INSERT INTO tariff_plan ( id, title ) VALUES ( 603, 'c6 plan' )" );
		// Group 46 is an existing row, so it is renamed and enabled rather than inserted.
		sql( "UPDATE contract_group SET title='c6 group', enable=1 WHERE id=46" );
		sql( "INSERT INTO contract_payment_types ( id, title, type, flag ) VALUES ( 604, 'c6 cash', 0, 0 )" );
		sql( "INSERT INTO contract_charge_types ( id, title, type, flag ) VALUES ( 605, 'c6 fee', 0, 0 )" );
		// groups is a bit mask, so 1L << 46 puts the template's contracts in group 46. closesumma
		// -50 is the limit that creditContractUnderItsLimitIsLocked relies on.
		sql( "INSERT INTO contract_pattern ( id, title, closesumma, tpid, groups, mode, pgid, pfid, fc, dtl ) VALUES ( 606, 'c6 template', -50, 603, ?, 0, 0, 0, 0, 0 )", new Long( 1L << 46 ) );
		// Linking service 602 gives each contract made from the template one service row, which
		// later tests count.
		sql( "INSERT INTO contract_pattern_services ( pid, sid ) VALUES ( 606, 602 )" );
	}

	@Test
	public void contractIsFoundAndCarded() throws Exception
	{
		int cid = newContract( "c6-card-a" );
		// A second matching title gives the search below two hits.
		newContract( "c6-card-b" );
		// the web login compares this digest
		assertEquals( "1c1d80adb8bc5acdde07499e2e47bd20", one( "SELECT pswd FROM contract WHERE id=?", cid ) );
		// The mask is upper-case while the titles are lower-case, so matching ignores case. With
		// two hits and pageSize 1, maxPage is 2, and filter passes group 46 as a mask.
		String reply = ok( "filterContract&contractMask=C6-CARD&page=1&pageSize=1&filter=" + ( 1L << 46 ) );
		assertEquals( "2", attr( reply, "contracts", "maxPage" ) );
		// openContract and listGroups both name the enabled group 46.
		assertTrue( reply, ok( "openContract" ).indexOf( "c6 group" ) > 0 );
		assertTrue( reply, ok( "listGroups" ).indexOf( "c6 group" ) > 0 );

		reply = ok( "contractInfo&cid=" + cid );
		assertEquals( "c6-card-a", attr( reply, "contract", "title" ) );
		assertEquals( "c6 group", attr( reply, "group", "title" ) );
		assertEquals( "c6 plan", attr( reply, "tariff", "title" ) );
		// The package is the client package of module 601.
		assertEquals( "c6.client", attr( reply, "item", "package" ) );
		assertEquals( "c6.client", attr( ok( "getPackageName&cid=" + cid ), "item", "package" ) );
		assertTrue( ok( "moduleServices&mid=601" ).indexOf( "c6 service" ) > 0 );

		ok( "updateContractTitleAndComment&cid=" + cid + "&title=c6-card-c&comment=memo" );
		assertEquals( "memo", attr( ok( "contractTitleAndComment&cid=" + cid ), "contract", "comment" ) );
		// Renaming to c6-card-b, the other contract's title, fails with the Russian "contract
		// already exists" text.
		assertTrue( error( "updateContractTitleAndComment&cid=" + cid + "&title=c6-card-b&comment=" ).indexOf( "Договор уже существует" ) > 0 );
		// date1 is sent as yyyy-MM-dd and date2 as dd.MM.yyyy. The stored 2020-02-01 and
		// 2030-12-31 show that both forms are accepted.
		ok( "updateContractDate1&id=" + cid + "&value=2020-02-01" );
		ok( "updateContractDate2&id=" + cid + "&value=31.12.2030" );
		ok( "setDelContract&cid=" + cid + "&del=1" );
		ok( "setFcContract&cid=" + cid + "&fc=1" );
		ok( "setFrContract&cid=" + cid + "&pfid=7" );
		ok( "setGrContract&cid=" + cid + "&pgid=8" );
		assertEquals( "2020-02-01 2030-12-31 1 1 7 8", one( "SELECT concat_ws( ' ', date1, date2, del, fc, pfid, pgid ) FROM contract WHERE id=?", cid ) );

		// value is a bit number: 3 adds 2^3 = 8 to the mask, so selected becomes 2^46 + 8.
		// Clearing bit 46 then leaves 8.
		ok( "updateContractGroup&id=" + cid + "&value=3" );
		assertEquals( String.valueOf( ( 1L << 46 ) + 8 ), attr( ok( "contractGroup&cid=" + cid ), "groups", "selected" ) );
		ok( "clearContractGroup&id=" + cid + "&value=46" );
		assertEquals( "8", one( "SELECT gr FROM contract WHERE id=?", cid ) );
	}

	@Test
	public void templateIsMadeChangedAndDeleted() throws Exception
	{
		// groups=1,3 and mode debet are set here, then replaced by the edit below.
		ok( "updateContractPattern&pid=new&title=c6-tpl&mode=debet&services=602&groups=1,3&tariff=603&parameter=0&firm=0&limit=-10&dtl=30" );
		String pid = one( "SELECT id FROM contract_pattern WHERE title='c6-tpl'" );
		ok( "updateContractPattern&pid=" + pid + "&title=c6-tpl&mode=credit&services=602&groups=2&tariff=603&parameter=0&firm=0&limit=-20&dtl=30" );
		String reply = ok( "getPatternInfo&pid=" + pid );
		// After the edit, groups=2 reads back as the mask 4 (2^2), credit as mode 0 and the limit
		// as -20.00, and service 602 is still linked.
		assertEquals( "-20.00 4 0 30 602", attr( reply, "pattern", "limit" ) + " " + attr( reply, "pattern", "groups" ) + " " + attr( reply, "pattern", "mode" ) + " " + attr( reply, "pattern", "dtl" ) + " " + attr( reply, "service", "id" ) );
		assertTrue( ok( "getPatternList" ).indexOf( "c6-tpl" ) > 0 );
		assertTrue( ok( "showPattern&pid=" + pid ).indexOf( "c6 plan" ) > 0 );
		// 30 days to live: the contract ends on its 30th day
		int cid = Integer.parseInt( attr( ok( "newContract&pattern_id=" + pid + "&date=01.03.2020&contract_title=c6-tpl-c" ), "contract", "id" ) );
		assertEquals( "2020-03-30", one( "SELECT date2 FROM contract WHERE id=?", cid ) );
		ok( "deleteContractPattern&pid=" + pid );
		// Deleting the template also removes its service links.
		assertEquals( "0", one( "SELECT count(*) FROM contract_pattern_services WHERE pid=?", pid ) );
	}

	@Test
	public void contractIsClosedDeletedIntoItsArchiveAndRestored() throws Exception
	{
		int cid = newContract( "c6-arch" );
		// The payment gives the contract rows in the payment and balance tables too, so all five
		// counts taken by rows are non-zero.
		ok( "updateContractPayment&id=-1&cid=" + cid + "&pt=604&summa=10&date=" + TODAY );
		ok( "updateContractDate2&id=" + cid + "&value=31.12.2030" );
		// Closing sets the end of the service and tariff rows to the contract's own date2 of
		// 31.12.2030.
		ok( "closeContract&cid=" + cid );
		assertEquals( "2030-12-31 2030-12-31", one( "SELECT concat( s.date2, ' ', t.date2 ) FROM contract_service s, contract_tariff t WHERE s.cid=? AND t.cid=s.cid", cid ) );
		String before = rows( cid );

		// Even with save=0, the delete leaves a zip in the archive list. Its name is built from
		// the contract id, a '$' and the title.
		ok( "deleteContract&cid=" + cid + "&save=0" );
		assertEquals( "0 0 0 0 0", rows( cid ) );
		Matcher file = Pattern.compile( "f0=\"(" + cid + "\\$c6-arch[^\"]*\\.zip)\"" ).matcher( ok( "archiveInfo" ) );
		assertTrue( file.find() );
		// An unknown file name is refused with File not found.
		assertTrue( error( "archiveRestore&file=x.zip" ).indexOf( "File not found" ) > 0 );
		// a row in the way: the other tables come back, the archive stays
		sql( "INSERT INTO contract ( id, title ) VALUES ( ?, 'c6-in-the-way' )", new Integer( cid ) );
		String name = URLEncoder.encode( file.group( 1 ), "UTF-8" );
		// The restore stops at the contract table with a message that names it, and the text must
		// not contain null.
		String reply = error( "archiveRestore&file=" + name );
		assertTrue( reply, reply.indexOf( "Ошибка вставки данных в таблицу:contract" ) > 0 && reply.indexOf( "null" ) < 0 );
		sql( "DELETE FROM contract WHERE id=?", new Integer( cid ) );
		// The other tables came back during the failed restore, so the contract is deleted again
		// before the full restore from the same file.
		ok( "deleteContract&cid=" + cid + "&save=1" );
		ok( "archiveRestore&file=" + name );
		// rows compares the counts plus the title, password and start date against the state
		// before the delete.
		assertEquals( before, rows( cid ) );
		// After a successful restore, the zip no longer exists under target/.
		assertFalse( new File( "target/" + file.group( 1 ) ).exists() );
	}

	@Test
	public void paymentsAndChargesMoveTheBalance() throws Exception
	{
		int cid = newContract( "c6-pay" );
		// An update with id=-1 adds a new record and returns its id in the data element.
		String payment = attr( ok( "updateContractPayment&id=-1&cid=" + cid + "&pt=604&summa=100&comment=cash&date=" + TODAY ), "data", "id" );
		String charge = attr( ok( "updateContractCharge&id=-1&cid=" + cid + "&pt=605&summa=30&date=" + TODAY ), "data", "id" );
		// Changes the same payment from 100 to 120 by its id.
		ok( "updateContractPayment&id=" + payment + "&cid=" + cid + "&pt=604&summa=120&comment=cash&date=" + TODAY );
		assertEquals( "120.00", attr( ok( "contractPayment&id=" + payment ), "payment", "summa" ) );
		assertEquals( "30.00", attr( ok( "contractCharge&id=" + charge ), "charge", "summa" ) );
		assertTrue( ok( "contractPayments&cid=" + cid + "&date1=01.01.2020&date2=" + TODAY ).indexOf( "f4=\"c6 cash\"" ) > 0 );
		assertTrue( ok( "contractCharges&cid=" + cid + "&date1=01.01.2020&date2=" + TODAY ).indexOf( "f4=\"c6 fee\"" ) > 0 );
		// summa5 is the balance: 120 paid minus 30 charged gives 90.00.
		assertEquals( "90.00", attr( ok( "contractInfo&cid=" + cid ), "balance", "summa5" ) );

		Calendar now = new GregorianCalendar();
		// Calendar.MONTH counts from 0, hence the + 1. The row puts 5 for service 602 in the
		// current month.
		sql( "INSERT INTO contract_account ( yy, mm, cid, sid, summa ) VALUES ( ?, ?, ?, 602, 5 )", new Integer( now.get( Calendar.YEAR ) ), new Integer( now.get( Calendar.MONTH ) + 1 ), new Integer( cid ) );
		assertTrue( ok( "contractAccounts&cid=" + cid + "&date1=01.01.2020&date2=" + TODAY ).indexOf( "f1=\"c6 service\"" ) > 0 );
		// a bound on the 31st takes in February
		sql( "INSERT INTO contract_account ( yy, mm, cid, sid, summa ) VALUES ( 2023, 2, ?, 602, 7 )", new Integer( cid ) );
		// The range 31.01.2023 to 31.03.2023 must include the February 2023 row worth 7.00.
		assertTrue( ok( "contractAccounts&cid=" + cid + "&date1=31.01.2023&date2=31.03.2023" ).indexOf( "f2=\"7.00\"" ) > 0 );
		// contractBalance shows the 120.00 that was paid.
		assertTrue( ok( "contractBalance&cid=" + cid ).indexOf( "f2=\"120.00\"" ) > 0 );
		String all = ok( "contractBalanceAll&cid=" + cid + "&date1=" + TODAY + "&date2=" + TODAY );
		assertTrue( all, all.indexOf( "<balance" ) > 0 && all.indexOf( "f4=\"c6 fee\"" ) > 0 && all.indexOf( "f4=\"c6 cash\"" ) > 0 );

		ok( "deleteContractPayment&id=" + payment + "&cid=" + cid );
		ok( "deleteContractCharge&id=" + charge + "&cid=" + cid );
		// the account of the month counts too
		assertEquals( "-5.00", attr( ok( "contractInfo&cid=" + cid ), "balance", "summa5" ) );
		// Deleting the same payment a second time fails with Payment not found.
		assertTrue( error( "deleteContractPayment&id=" + payment + "&cid=" + cid ).indexOf( "Payment not found" ) > 0 );
	}

	@Test
	public void servicesAndTariffPlansAreKept() throws Exception
	{
		int cid = newContract( "c6-srv" );
		// id=new returns the form for a new service, and that form lists service 602.
		assertTrue( ok( "contractService&id=new" ).indexOf( "c6 service" ) > 0 );
		// The template already gave the contract one service, so this one is told apart by its
		// comment.
		ok( "updateContractService&id=new&cid=" + cid + "&sid=602&date1=" + TODAY + "&comment=second" );
		String id = one( "SELECT id FROM contract_service WHERE cid=? AND comment='second'", cid );
		assertTrue( ok( "contractServices&cid=" + cid + "&mid=601" ).indexOf( "f3=\"second\"" ) > 0 );
		ok( "updateContractService&id=" + id + "&cid=" + cid + "&sid=602&date1=" + TODAY + "&date2=31.12.2030&comment=second" );
		assertEquals( "31.12.2030", attr( ok( "contractService&id=" + id ), "service", "date2" ) );
		ok( "deleteContractService&id=" + id );

		assertTrue( ok( "contractTariffPlan&id=new" ).indexOf( "c6 plan" ) > 0 );
		ok( "updateContractTariffPlan&id=new&cid=" + cid + "&tpid=603&date1=" + TODAY + "&comment=next" );
		id = one( "SELECT id FROM contract_tariff WHERE cid=? AND comment='next'", cid );
		ok( "updateContractTariffPlan&id=" + id + "&cid=" + cid + "&tpid=603&date1=" + TODAY + "&date2=31.12.2030&comment=next" );
		assertEquals( "31.12.2030", attr( ok( "contractTariffPlan&id=" + id ), "tariffPlan", "date2" ) );
		assertTrue( ok( "contractTariffPlans&cid=" + cid ).indexOf( "f4=\"next\"" ) > 0 );
		ok( "deleteContractTariffPlan&id=" + id );
		// After both deletes, only the template's service row and tariff row remain, one of each.
		assertEquals( "1 1", one( "SELECT concat( ( SELECT count(*) FROM contract_service WHERE cid=? ), ' ', count(*) ) FROM contract_tariff WHERE cid=?", cid, cid ) );
	}

	@Test
	public void limitModePasswordAndMemos() throws Exception
	{
		int cid = newContract( "c6-lim" );
		ok( "updateContractLimit&id=" + cid + "&cid=" + cid + "&value=-200" );
		// Adds a temporary increase of 50 for 0 days on top of the base limit of -200.
		ok( "updateContractLimitPeriod&cid=" + cid + "&limit=50&period=0" );
		String reply = ok( "contractLimit&cid=" + cid );
		// limitValue is the base plus the increase: -200 + 50 = -150.00. The rows show -200 and
		// the increase as -50.00.
		assertEquals( "-150.00", attr( reply, "table", "limitValue" ) );
		assertTrue( reply, reply.indexOf( "f2=\"-200" ) > 0 && reply.indexOf( "f2=\"-50.00\"" ) > 0 );
		// the increase for 0 days ends today
		LimitRestorer.main( new String[0] );
		reply = ok( "contractLimit&cid=" + cid );
		assertEquals( "-200.00", attr( reply, "table", "limitValue" ) );
		// The restorer's change is recorded under the Russian word for "Server".
		assertTrue( reply, reply.indexOf( "f1=\"Сервер\"" ) > 0 );
		// The ended increase leaves no row in contract_limit_period.
		assertEquals( "0", one( "SELECT count(*) FROM contract_limit_period WHERE cid=?", cid ) );

		ok( "updateContractMode&cid=" + cid + "&value=debet" );
		reply = ok( "contractMode&cid=" + cid );
		// debet reads back as mode 1, together with the Russian label for debit.
		assertTrue( reply, "1".equals( attr( reply, "table", "mode" ) ) && reply.indexOf( "Дебет" ) > 0 );
		ok( "updateContractPassword&cid=" + cid + "&value=secret" );
		assertEquals( "5eb65d433a752f20d1da4eb86c784c8a", attr( ok( "contractPassword&cid=" + cid ), "table", "password" ) );

		// id=-1 adds a memo. %0A splits the comment into two lines, which come back later as
		// separate row elements.
		ok( "updateContractMemo&id=-1&cid=" + cid + "&subject=call&comment=line1%0Aline2" );
		// The memo's id is f0 of the first row in the list.
		String id = attr( ok( "contractMemo&cid=" + cid ), "row", "f0" );
		ok( "updateContractMemo&id=" + id + "&cid=" + cid + "&subject=called&comment=line1%0Aline2" );
		reply = ok( "getContractMemo&id=" + id );
		assertTrue( reply, reply.indexOf( "subject=\"called\"" ) > 0 && reply.indexOf( "<row>line2</row>" ) > 0 );
		ok( "deleteContractMemo&id=" + id );
		assertEquals( "0", one( "SELECT count(*) FROM contract_comment WHERE cid=?", cid ) );
	}

	@Test
	public void parameterValuesOfAllFourTypes() throws Exception
	{
		int cid = newContract( "c6-par" );
		// Adds one parameter of each type from 1 to 4, with the sort order following the ids.
		sql( "INSERT INTO contract_parameters_pref ( id, pt, title, sort ) VALUES ( 611, 1, 'c6 phone', 1 ), ( 612, 2, 'c6 address', 2 ), ( 613, 3, 'c6 email', 3 ), ( 614, 4, 'c6 tv', 4 )" );
		sql( "INSERT INTO address_city ( id, title ) VALUES ( 615, 'c6 city' )" );
		sql( "INSERT INTO address_street ( id, title ) VALUES ( 616, 'c6 street' )" );
		sql( "INSERT INTO address_area ( id, title ) VALUES ( 617, 'c6 area' )" );
		sql( "INSERT INTO address_quarter ( id, title ) VALUES ( 618, 'c6 quarter' )" );
		// House 619 joins the city, area, quarter and street above with number 5, fraction a and
		// index 101000.
		sql( "INSERT INTO address_house ( id, cityid, areaid, quarterid, streetid, house, frac, box_index ) VALUES ( 619, 615, 617, 618, 616, 5, 'a', '101000' )" );
		sql( "INSERT INTO mail_list ( id, title, flag, type, up ) VALUES ( 620, 'c6 list', 1, 0, 0 )" );
		sql( "INSERT INTO contract_parameter_type_4_directory ( id, title ) VALUES ( 621, 'c6 box' )" );

		ok( "updateParameterType1&cid=" + cid + "&pid=611&value=555-01" );
		// address is the display text stored for the contract. hid, flat, entrance and floor are
		// kept with it.
		ok( "updateAddressInfo&cid=" + cid + "&pid=612&hid=619&flat=7&pod=1&floor=2&address=c6+street+5a-7" );
		// eid=-1 adds an email address. buf=620 ties it to mailing list 620, which emailInfo later
		// returns as buf.
		ok( "updateEmailInfo&cid=" + cid + "&pid=613&eid=-1&e-mail=c6@example.org&name=c6&buf=620" );
		ok( "updateServiceInfo&cid=" + cid + "&pid=614&value=612=621" );
		String reply = ok( "contractParameters&cid=" + cid + "&list=1" );
		// The email value reads as name : < address >, with the < escaped as &lt; in the XML.
		assertTrue( reply, reply.indexOf( "value=\"555-01\"" ) > 0 && reply.indexOf( "value=\"c6 street 5a-7\"" ) > 0 && reply.indexOf( "value=\"c6 : &lt; c6@example.org >\"" ) > 0 && reply.indexOf( "value=\"c6 box: 1\"" ) > 0 );

		reply = ok( "addressInfo&cid=" + cid + "&pid=612" );
		// The area title and index come from house 619, and the flat comes from the contract's own
		// row.
		assertEquals( "619 c6 area 101000 7", attr( reply, "address", "hid" ) + " " + attr( reply, "address", "area" ) + " " + attr( reply, "address", "index" ) + " " + attr( reply, "address", "flat" ) );
		// getArea finds the house from the city, street, number and fraction.
		assertEquals( "619", attr( ok( "getArea&cityid=615&streetid=616&house=5&frac=a" ), "address", "hid" ) );
		reply = ok( "emailInfo&cid=" + cid + "&pid=613" );
		assertEquals( "c6@example.org 620", attr( reply, "email", "email" ) + " " + attr( reply, "email", "buf" ) );
		assertEquals( "1", attr( ok( "getEmailInfo&eid=" + attr( reply, "email", "id" ) ), "item", "sel" ) );
		assertEquals( "621", attr( ok( "serviceList&cid=" + cid + "&pid=614" ), "parameter", "sid" ) );

		String found = "<item id=\"" + cid + "\"";
		// A type 1 search matches the value 555-01 through its part 555.
		assertTrue( ok( "findContract&type=1&parameters=611&parameter=555" ).indexOf( found ) > 0 );
		// a house or flat of 0 is no condition
		assertTrue( ok( "findContract&type=2&parameters=612&street=616&house=0&flat=0" ).indexOf( found ) > 0 );
		// With house 5 and flat 7 given, both must match.
		assertTrue( ok( "findContract&type=2&parameters=612&street=616&house=5&flat=7" ).indexOf( found ) > 0 );
		// name and e-mail are taken as regular expressions. ^c6 anchors the start, and %5C is a
		// backslash, so example\.org needs a literal dot and example\.com finds nothing.
		assertTrue( ok( "findContract&type=3&parameters=613&name=^c6" ).indexOf( found ) > 0 );
		assertTrue( ok( "findContract&type=3&parameters=613&e-mail=example%5C.org" ).indexOf( found ) > 0 );
		assertTrue( ok( "findContract&type=3&parameters=613&e-mail=example%5C.com" ).indexOf( found ) < 0 );
	}

	@Test
	public void mailingMessageIsKept() throws Exception
	{
		// 630 is a folder (type 1), and 631 is a list placed under it through up.
		sql( "INSERT INTO mail_list ( id, title, flag, type, up ) VALUES ( 630, 'c6 folder', 1, 1, 0 ), ( 631, 'c6 news', 1, 0, 630 )" );
		assertTrue( ok( "getEmailTree" ).indexOf( "<item id=\"631\" title=\"c6 news\"" ) > 0 );
		ok( "updateMailTemp&id=new&subject=c6+hello&text=hi&eid=631" );
		String id = one( "SELECT id FROM mail_list_message WHERE subject='c6 hello'" );
		// eid=0,631 names two targets, and 0 is shown as the Russian "All mailings" before the
		// list title.
		ok( "updateMailTemp&id=" + id + "&subject=c6+hello&text=hi&eid=0,631" );
		String reply = ok( "getEmailTemp" );
		assertTrue( reply, reply.indexOf( "f2=\"Все рассылки,c6 news\"" ) > 0 );
		ok( "deleteEmailTemp&id=" + id );
		assertEquals( "0", one( "SELECT count(*) FROM mail_temp WHERE id=?", id ) );
	}

	@Test
	public void deletionRulesAreMovedAndDeleted() throws Exception
	{
		// Adds two type 6 rules: r1 with a date and a comment, and r2 without either.
		ok( "updateDeleteContract&id=new&type=6&name=r1&param1=a&date1=01.01.2020&comment=00720031" );
		ok( "updateDeleteContract&id=new&type=6&name=r2&param1=b" );
		String reply = ok( "deleteRule&type=6" );
		// id1 is the first rule listed, and id2 is the highest id, which belongs to r2.
		String id1 = attr( reply, "service", "id" ), id2 = one( "SELECT max(id) FROM contract_delete" );
		// After moveRule the two ids have swapped contents. id2 now copies as r1 with its date,
		// and id1 has no date.
		ok( "moveRule&id1=" + id1 + "&id2=" + id2 );
		reply = ok( "copyRule&tcid=" + id2 );
		assertEquals( "r1 01.01.2020 r1", attr( reply, "service", "name" ) + " " + attr( reply, "service", "date1" ) + " " + attr( reply, "service", "comment" ) );
		assertEquals( "", attr( ok( "copyRule&tcid=" + id1 ), "service", "date1" ) );
		ok( "deleteRuleContract&id=" + id1 );
		// Deleting id1 and then calling deleteContractRule with no id leaves contract_delete
		// empty.
		ok( "deleteContractRule" );
		assertEquals( "0", one( "SELECT count(*) FROM contract_delete" ) );

		// Time and money rules are tested the same way, with the action and table names built from
		// the kind.
		String[] kinds = { "Time", "Money" };
		for( int i = 0; i < kinds.length; i++ )
		{
			ok( "updateDelete" + kinds[i] + "&id=new&name=t1&time=12&gr=2&money=5&date1=01.01.2020" );
			ok( "updateDelete" + kinds[i] + "&id=new&name=t2&time=24&gr=4&money=6" );
			String table = "contract_delete_" + kinds[i].toLowerCase();
			String min = one( "SELECT min(id) FROM " + table ), max = one( "SELECT max(id) FROM " + table );
			// Moving swaps the contents of min and max, so copying max gives t1 with time 12,
			// while the list still holds t2.
			ok( "moveRule" + kinds[i] + "&id1=" + min + "&id2=" + max );
			reply = ok( "copyRule" + kinds[i] + "&tcid=" + max );
			assertEquals( "t1 01.01.2020 12", attr( reply, "service", "name" ) + " " + attr( reply, "service", "date1" ) + " " + attr( reply, "service", "time" ) );
			assertTrue( ok( "getRule" + kinds[i] ).indexOf( "name=\"t2\"" ) > 0 );
			ok( "deleteRule" + kinds[i] + "&id=" + min );
			ok( "deleteRule" + kinds[i] + "&id=" + max );
		}
	}

	@Test
	public void cleanerRemovesByItsRulesAndMailsTheTitles() throws Exception
	{
		// Bit 29 marks the contracts that these rules cover.
		long group = 1L << 29;
		int closed = newContract( "c6-clean-closed" ), idle = newContract( "c6-clean-idle" );
		// One contract ended on 2020-01-31 and the other only has the group. c6-clean-other has no
		// groups and must survive.
		sql( "UPDATE contract SET gr=?, date2='2020-01-31' WHERE id=?", new Long( group ), new Integer( closed ) );
		sql( "UPDATE contract SET gr=? WHERE id=?", new Long( group ), new Integer( idle ) );
		sql( "INSERT INTO contract ( title, gr ) VALUES ( 'c6-clean-other', 0 )" );
		// Adds rules for group bit 29, one by time and one by money, with time 1 and money 0.
		sql( "INSERT INTO contract_delete_time ( name, time, gr ) VALUES ( 'c6', 1, ? )", new Long( group ) );
		sql( "INSERT INTO contract_delete_money ( name, time, gr, money ) VALUES ( 'c6', 1, ?, 0 )", new Long( group ) );
		// The SMTP port comes from mail.smtp.port in the data.data bundle, which is the same
		// bundle the task is given.
		GreenMail smtp = new GreenMail( new ServerSetup( Integer.parseInt( ResourceBundle.getBundle( "data.data" ).getString( "mail.smtp.port" ) ), "127.0.0.1", "smtp" ) );
		smtp.start();
		try
		{
			CleanerContract task = new CleanerContract();
			task.setExecutingTime( new GregorianCalendar() );
			// Passes task id 1 and two config lines, max_closed=5 and email, separated by CRLF.
			task.initTask( new SetupData( "data.data" ), 1, "max_closed=5\r\nemail=admin@example.org" );
			task.run();
			// Waits up to 5000 ms for one message, whose body must name the removed idle contract.
			assertTrue( smtp.waitForIncomingEmail( 5000, 1 ) );
			assertTrue( ( (String)smtp.getReceivedMessages()[0].getContent() ).indexOf( "c6-clean-idle" ) > 0 );
		}
		finally
		{
			smtp.stop();
			sql( "DELETE FROM contract_delete_time WHERE name='c6'" );
			sql( "DELETE FROM contract_delete_money WHERE name='c6'" );
		}
		// Only c6-clean-other is left, so both group contracts were removed.
		assertEquals( "c6-clean-other", one( "SELECT group_concat( title ) FROM contract WHERE title LIKE 'c6-clean%'" ) );
	}

	@Test
	public void closedPeriodRefusesChanges() throws Exception
	{
		// the close date is no later than 01.01.1970 unless the setup row says otherwise
		int cid = newContract( "c6-closed" );
		// A payment dated 01.01.1900 falls in the closed period and is refused with the Russian
		// "date in closed period" text.
		assertTrue( error( "updateContractPayment&id=-1&cid=" + cid + "&pt=604&summa=1&date=01.01.1900" ).indexOf( "Дата в закрытом периоде" ) > 0 );
		// The payment is inserted straight into the table to get one inside the closed period.
		sql( "INSERT INTO contract_payment ( dt, cid, pt, summa, comment ) VALUES ( '1900-01-01', ?, 604, 1, '' )", new Integer( cid ) );
		String payment = one( "SELECT id FROM contract_payment WHERE cid=?", cid );
		assertTrue( error( "deleteContractPayment&id=" + payment + "&cid=" + cid ).indexOf( "Дата в закрытом периоде" ) > 0 );

		// A new service with both dates in the closed period is refused, so the only service row
		// is the template's.
		assertTrue( error( "updateContractService&id=new&cid=" + cid + "&sid=602&date1=01.01.1899&date2=01.01.1900" ).indexOf( "закрытого периода" ) > 0 );
		String service = one( "SELECT id FROM contract_service WHERE cid=?", cid );
		// The service's start is moved into the closed period directly in the table.
		sql( "UPDATE contract_service SET date1='1900-01-01' WHERE id=?", service );
		// a start in the closed period stays, the end may still change
		ok( "updateContractService&id=" + service + "&cid=" + cid + "&sid=602&date1=" + TODAY + "&date2=31.12.2030" );
		// date1 stays 1900-01-01 although TODAY was sent, while date2 takes the new 2030-12-31.
		assertEquals( "1900-01-01 2030-12-31", one( "SELECT concat( date1, ' ', date2 ) FROM contract_service WHERE id=?", service ) );
		// A service that starts in the closed period cannot be deleted, as the Russian "cannot be
		// deleted" text shows.
		assertTrue( error( "deleteContractService&id=" + service ).indexOf( "не может быть удалена" ) > 0 );
	}

	@Test
	public void balanceIsCarriedToLaterMonths() throws Exception
	{
		int cid = newContract( "c6-carry" );
		Calendar month = new GregorianCalendar();
		// Moving to day 1 first makes the month steps exact whatever today's day is, since adding
		// months from the 31st would land on shorter months.
		month.set( Calendar.DAY_OF_MONTH, 1 );
		month.add( Calendar.MONTH, -2 );
		SimpleDateFormat day = new SimpleDateFormat( "dd.MM.yyyy" );
		// 100 is paid on the first of the month two months back, and 40 is charged a month later.
		String payment = attr( ok( "updateContractPayment&id=-1&cid=" + cid + "&pt=604&summa=100&date=" + day.format( month.getTime() ) ), "data", "id" );
		month.add( Calendar.MONTH, 1 );
		ok( "updateContractCharge&id=-1&cid=" + cid + "&pt=605&summa=40&date=" + day.format( month.getTime() ) );
		// three months: 0+100-0, 100+0-40, 60+0-0
		assertEquals( "0.00 100.00 0.00,100.00 0.00 40.00,60.00 0.00 0.00", one( "SELECT group_concat( concat_ws( ' ', round( summa1, 2 ), round( summa2, 2 ), round( summa4, 2 ) ) ORDER BY yy, mm ) FROM contract_balance WHERE cid=?", cid ) );
		// The current balance equals the last month's 60.
		assertEquals( "60.00", attr( ok( "contractInfo&cid=" + cid ), "balance", "summa5" ) );
		// moved to today, the payment leaves its old month
		ok( "updateContractPayment&id=" + payment + "&cid=" + cid + "&pt=604&summa=100&date=" + TODAY );
		// After the payment is moved, the total is still 60.00.
		assertEquals( "60.00", attr( ok( "contractInfo&cid=" + cid ), "balance", "summa5" ) );
	}

	@Test
	public void creditContractUnderItsLimitIsLocked() throws Exception
	{
		// credit, limit -50 (template 606); the module's status row
		int cid = newContract( "c6-lock" );
		// Sets status 0 for module 601.
		sql( "INSERT INTO contract_status ( cid, mid, status ) VALUES ( ?, 601, 0 )", new Integer( cid ) );
		// Charging 100 against the -50 limit leaves -100, which is below the limit, so the status
		// becomes 2.
		ok( "updateContractCharge&id=-1&cid=" + cid + "&pt=605&summa=100&date=" + TODAY );
		assertEquals( "2", one( "SELECT status FROM contract_status WHERE cid=?", cid ) );
		// Paying 60 brings the balance to -40, which is above -50, so the status returns to 0.
		ok( "updateContractPayment&id=-1&cid=" + cid + "&pt=604&summa=60&date=" + TODAY );
		assertEquals( "0", one( "SELECT status FROM contract_status WHERE cid=?", cid ) );
		ok( "updateContractMode&cid=" + cid + "&value=debet" );
		// In debet mode, a limit of 0 with a balance of -40 leaves the status at 0.
		ok( "updateContractLimit&id=" + cid + "&cid=" + cid + "&value=0" );
		assertEquals( "0", one( "SELECT status FROM contract_status WHERE cid=?", cid ) );
		ok( "updateContractMode&cid=" + cid + "&value=credit" );
		// Back in credit mode the same limit is set again, and -40 is below 0, so the status
		// becomes 2.
		ok( "updateContractLimit&id=" + cid + "&cid=" + cid + "&value=0" );
		assertEquals( "2", one( "SELECT status FROM contract_status WHERE cid=?", cid ) );
	}

	/** A contract made from template 606 through newContract, opening on 01.01.2020. */
	private static int newContract( String title ) throws Exception
	{
		return Integer.parseInt( attr( ok( "newContract&pattern_id=606&date=01.01.2020&contract_title=" + title ), "contract", "id" ) );
	}

	/** Counts of the contract's rows in contract and four of its tables, then its title, password and start. */
	private static String rows( int cid ) throws Exception
	{
		String[] tables = { "contract_service", "contract_tariff", "contract_payment", "contract_balance" };
		String result = one( "SELECT count(*) FROM contract WHERE id=?", cid );
		for( int i = 0; i < tables.length; i++ )
		{
			result += " " + one( "SELECT count(*) FROM " + tables[i] + " WHERE cid=?", cid );
		}
		// The title, password and start date are appended only when all five counts are 1. Once
		// the contract is gone, the result is just "0 0 0 0 0".
		return "1 1 1 1 1".equals( result ) ? result + one( "SELECT concat( ' ', title, pswd, date1 ) FROM contract WHERE id=?", cid ) : result;
	}

	/** status is ok, or message when the licence check has something to say. */
	private static String ok( String actionAndParams ) throws Exception
	{
		String reply = TestServer.admin( "module=contract&action=" + actionAndParams );
		assertTrue( reply, reply.indexOf( "status=\"ok\"" ) > 0 || reply.indexOf( "status=\"message\"" ) > 0 );
		return reply;
	}

	private static String error( String actionAndParams ) throws Exception
	{
		String reply = TestServer.admin( "module=contract&action=" + actionAndParams );
		// Only an error status passes, and the reply is returned so the caller can look for the
		// message.
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) > 0 );
		return reply;
	}

	/** The attribute name of the first element named element, null when there is none. */
	private static String attr( String xml, String element, String name )
	{
		// \b keeps <contract from matching <contracts, [^>]*? stays inside one tag, and \s before
		// the name keeps id from matching cid. For example, <contract cid="1" id="5"> with name id
		// gives 5.
		Matcher m = Pattern.compile( "<" + element + "\\b[^>]*?\\s" + name + "=\"([^\"]*)\"" ).matcher( xml );
		return m.find() ? m.group( 1 ) : null;
	}

	private static void sql( String query, Object... values ) throws Exception
	{
		// Runs an insert, update or delete with the values bound in order.
		statement( query, values ).executeUpdate();
	}

	/** The first column of the first row as text. */
	private static String one( String query, Object... values ) throws Exception
	{
		ResultSet rs = statement( query, values ).executeQuery();
		// Returns null when the query gives no row.
		return rs.next() ? rs.getString( 1 ) : null;
	}

	private static PreparedStatement statement( String query, Object... values ) throws Exception
	{
		PreparedStatement ps = db.prepareStatement( query );
		for( int i = 0; i < values.length; i++ )
		{
			// JDBC parameters count from 1, and setObject lets Integer, Long and String values be
			// mixed.
			ps.setObject( i + 1, values[i] );
		}
		return ps;
	}
}
