/*
 * Drives the tariff module's admin actions through TestServer.admin and checks the XML replies,
 * then evaluates contract tariff trees and dp.TariffPlan charges directly against the test
 * database. A module row named by MODULE is inserted once before all tests and deleted after them,
 * and its id is kept in mid for the tree actions. Three helpers are shared by every test. tariff
 * sends an action and asserts that it succeeded, attr pulls ids out of a reply, and sql runs an
 * update and returns the connection's last generated key. Each test builds its own plan, tree or
 * data rows and feeds the ids from one reply into the next request.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.TestServer;
import seltevo.billing.server.contract.bean.BGContract;
import seltevo.billing.server.contract.bean.ContractManager;

/** The tariff module's jobs through Executer, and a contract's tree evaluated as a billing module would. */
public class TariffTest
{
	/**
	 * The one name serves as the module row's name, as the key for getModuleTariffConfig and as
	 * the module passed to setRealtimeTariffTreeSet, so all three must stay equal.
	 */
	static final String MODULE = "t7";
	/**
	 * Set by start before any test runs; getMtree, saveModuleTariffTree and evaluate all pass it
	 * as the module id.
	 */
	static int mid;

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
		Connection con = TestServer.db();
		// The generated key of this INSERT becomes mid.
		mid = sql( con, "INSERT INTO module ( title, name ) VALUES ( 'T7', '" + MODULE + "' )" );
		con.close();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Connection con = TestServer.db();
		sql( con, "DELETE FROM module WHERE id=" + mid );
		con.close();
	}

	static String tariff( String actionAndParams ) throws Exception
	{
		// The action and its parameters are appended unencoded, so callers URL-encode any value
		// that holds & or %.
		String reply = TestServer.admin( "module=tariff&action=" + actionAndParams );
		// status "message" is the licence check's notice, given at random while a module is installed
		assertTrue( reply, reply.indexOf( "status=\"ok\"" ) > 0 || reply.indexOf( "status=\"message\"" ) > 0 );
		return reply;
	}

	/** The value of the first attribute name="..." after the text "after". */
	static String attr( String reply, String after, String name )
	{
		// If after is absent, indexOf gets a start of -1 and searches from 0. Example: for the
		// reply <tariffPlan id="12" ...>, the search finds id=" and adds 2 plus the length of id,
		// so the substring up to the next quote is 12.
		int i = reply.indexOf( name + "=\"", reply.indexOf( after ) ) + name.length() + 2;
		return reply.substring( i, reply.indexOf( '"', i ) );
	}

	/**
	 * Runs any update statement on the given connection and then asks MySQL for last_insert_id on
	 * that same connection; the value only means something right after an INSERT that generated a
	 * key.
	 */
	static int sql( Connection con, String query ) throws Exception
	{
		con.createStatement().executeUpdate( query );
		ResultSet rs = con.createStatement().executeQuery( "SELECT last_insert_id()" );
		rs.next();
		return rs.getInt( 1 );
	}

	@Test
	public void plansAreMadeCopiedRenamedAndKeptWhileUsed() throws Exception
	{
		String tpid = attr( tariff( "addTariffPlan" ), "<tariffPlan", "id" );
		// amount2 is above Integer.MAX_VALUE, and the assertion on the copy checks it back digit
		// for digit.
		tariff( "updateService&id=new&tpid=" + tpid + "&sid=1&cost=2.5&unit=10&amount2=3221225472&for_time=1&tc=1024_1_0_0" );
		String reply = tariff( "copyTariffPlan&tpid=" + tpid );
		// A copy is named after its source with the copy suffix; addTariffPlan's default title is
		// the source here.
		assertTrue( reply, reply.indexOf( "New tariff plan ( копия )" ) > 0 );
		String copy = attr( reply, "<tariffPlan", "id" );
		// The copy's only service is looked up in its own plan, which shows that services are
		// copied along with the plan.
		String tsid = attr( tariff( "listServicesTariffPlan&mode=1&sid=0&tpid=" + copy ), "<service", "id" );
		reply = tariff( "serviceInfo&id=" + tsid );
		assertTrue( reply, reply.indexOf( "amount2=\"3221225472\"" ) > 0 && reply.indexOf( "for_time=\"1\"" ) > 0 && reply.indexOf( "hh=\"1024\"" ) > 0 );
		tariff( "updateTariffPlanName&tpid=" + copy + "&title=T7" );
		assertTrue( tariff( "listTariffPlans" ).indexOf( "title=\"T7\"" ) > 0 );
		Connection con = TestServer.db();
		// Binding the copy to a contract makes the server refuse to delete it, while the unbound
		// source plan can still be deleted.
		sql( con, "INSERT INTO contract_tariff ( cid, tpid, date1 ) VALUES ( 7777, " + copy + ", '2024-01-01' )" );
		// Sent without tariff because an error status is the expected answer here.
		reply = TestServer.admin( "module=tariff&action=deleteTariffPlan&tpid=" + copy );
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) > 0 );
		tariff( "deleteTariffPlan&tpid=" + tpid );
		assertTrue( tariff( "tariffPlanInfo&tpid=" + copy ).indexOf( "title=\"T7\"" ) > 0 );
		// An info request for a deleted plan still succeeds but carries no tariffPlan element.
		assertTrue( tariff( "tariffPlanInfo&tpid=" + tpid ).indexOf( "<tariffPlan " ) < 0 );
		con.close();
	}

	@Test
	public void pricedServicesKeepTheirTimeConditions() throws Exception
	{
		String tpid = attr( tariff( "addTariffPlan" ), "<tariffPlan", "id" );
		tariff( "updateService&id=new&tpid=" + tpid + "&sid=2&cost=1.5&for_time=1&date1=01.01.2000&tc=255_1_0_0-0_64_0_4" );
		String tsid = attr( tariff( "listServicesTariffPlan&mode=2&sid=2&tpid=" + tpid ), "<service", "id" );
		// copyService makes a new row in the same plan and answers with its id, and the copy keeps
		// the date and the conditions.
		String copy = attr( tariff( "copyService&tpsid=" + tsid ), "<service", "id" );
		String reply = tariff( "serviceInfo&id=" + copy );
		assertTrue( reply, reply.indexOf( "for_time=\"1\"" ) > 0 && reply.indexOf( "date1=\"01.01.2000\"" ) > 0 );
		assertTrue( reply, reply.indexOf( "dw=\"1\" hh=\"255\"" ) > 0 && reply.indexOf( "dw=\"64\" hh=\"0\" mm=\"4\"" ) > 0 );
		// An update replaces the whole set of conditions: the old hh 255 is gone and only the new
		// group remains.
		tariff( "updateService&id=" + copy + "&tpid=" + tpid + "&sid=2&cost=3&tc=1_0_0_0&sort=4" );
		reply = tariff( "serviceInfo&id=" + copy );
		// The stored cost is rendered with six decimals.
		assertTrue( reply, reply.indexOf( "cost=\"3.000000\"" ) > 0 && reply.indexOf( "hh=\"255\"" ) < 0 && reply.indexOf( "hh=\"1\"" ) > 0 );
		// sort is not in the serviceInfo reply, so it is read from the table directly.
		assertEquals( "4", TestServer.value( "SELECT sort FROM tariff_service WHERE id=" + copy ) );
		tariff( "deleteService&id=" + copy );
		reply = tariff( "listServicesTariffPlan&mode=2&sid=0&tpid=" + tpid );
		// With the copy deleted, the list shows the first service only, in its cost / unit form.
		assertTrue( reply, reply.indexOf( " id=\"" + copy + "\"" ) < 0 && reply.indexOf( "cost=\"1.5 / 1\"" ) > 0 );
	}

	@Test
	public void treesAndNodesAreEdited() throws Exception
	{
		String tpid = attr( tariff( "addTariffPlan" ), "<tariffPlan", "id" );
		// In mode 1, param is a plan id; parent 0 makes a top-level tree.
		String tree = attr( tariff( "tariffTreeManager&command=new&mode=1&parent=0&param=" + tpid ), "<data", "id" );
		assertEquals( tree, attr( tariff( "tariffTreeManager&command=get&mode=1&param=" + tpid ), "<data", "id" ) );
		String child = attr( tariff( "tariffTreeManager&command=new&mode=1&parent=" + tree + "&param=" + tpid ), "<data", "id" );
		String reply = tariff( "tariffTreeManager&command=info&tree_id=" + child );
		// A child tree reports its parent and a reference built from the plan's title.
		assertTrue( reply, reply.indexOf( "parent=\"" + tree + "\"" ) > 0 && reply.indexOf( "ref=\"Тарифный план 'New tariff plan'\"" ) > 0 );
		reply = TestServer.admin( "module=tariff&action=tariffTreeManager&command=delete&tree_id=" + tree );
		assertTrue( reply, reply.indexOf( "status=\"error\"" ) > 0 && reply.indexOf( "Дерево имеет потомка" ) > 0 );

		// getMtree answers the id of the module tree that links module mid to this tariff tree,
		// and later node requests address it by that id.
		String mtree = attr( tariff( "getMtree&mid=" + mid + "&tree_id=" + tree ), "<data", "id" );
		String a = attr( tariff( "modifTariffNode&command=create&parent=0&type=root&mtree_id=" + mtree ), "<data", "id" );
		String b = attr( tariff( "modifTariffNode&command=create&type=cost&parent=" + a + "&mtree_id=" + mtree ), "<data", "id" );
		String c = attr( tariff( "modifTariffNode&command=create&type=cost&parent=" + a + "&mtree_id=" + mtree ), "<data", "id" );
		tariff( "modifTariffNode&command=update&data=7&id=" + b );
		tariff( "modifTariffNode&command=setpos&pos=9&id=" + b );
		// Read through the child tree, the parent's nodes appear with editable="false" and the
		// edited data.
		reply = tariff( "getMtree&mid=" + mid + "&tree_id=" + child );
		assertTrue( reply, reply.indexOf( "id=\"" + c + "\" parent" ) < reply.indexOf( "id=\"" + b + "\" parent" ) );
		assertTrue( reply, reply.indexOf( "data=\"7\" deep=\"1\" editable=\"false\"" ) > 0 );
		// Deleting the root also removes both of its children, so no item is left.
		tariff( "modifTariffNode&command=delete&id=" + a );
		assertTrue( tariff( "getMtree&mid=" + mid + "&tree_id=" + tree ).indexOf( "<item" ) < 0 );
		tariff( "tariffTreeManager&command=delete&tree_id=" + child );
		assertEquals( "-1", attr( tariff( "tariffTreeManager&command=get&mode=1&param=" + tpid ), "<data", "id" ) );
	}

	static final String CATALOGUE = "<data><tree><node type=\"root\" title=\"Корень\" class2=\"seltevo.billing.server.tariff.DefaultTariffTreeNode\"/>"
		+ "<node type=\"service\" class2=\"seltevo.billing.server.tariff.ModuleServiceTariffTreeNode\"/>"
		+ "<node type=\"cost\" class2=\"seltevo.billing.server.tariff.ServiceCostTariffTreeNode\"/></tree></data>";

	@Test
	public void catalogueIsSavedAndReadBack() throws Exception
	{
		// The catalogue goes out URL-encoded, and getModuleTariffConfig must return the same text
		// byte for byte.
		tariff( "saveModuleTariffTree&mid=" + mid + "&data=" + URLEncoder.encode( CATALOGUE, "UTF-8" ) );
		assertEquals( CATALOGUE, TestServer.admin( "module=tariff&action=getModuleTariffConfig&moduleName=" + MODULE ) );
	}

	/** A request for service 5 on the contract's tree for the time, as a billing module's data processing makes it. */
	static TariffRequest evaluate( ContractManager cm, BGContract contract, Calendar time, boolean useCache )
	{
		// The tree set must be set for the contract before getTts has a tree for the given time.
		cm.setRealtimeTariffTreeSet( contract, time, MODULE, mid, useCache );
		TariffRequest r = new TariffRequest();
		// sid 5 matches the data given to the service node in contractTreeGivesTheCostOfItsNodes.
		r.setRequestParam( "sid", new Integer( 5 ) );
		contract.getTts().getTree( time ).processRequest( r );
		return r;
	}

	@Test
	public void contractTreeGivesTheCostOfItsNodes() throws Exception
	{
		tariff( "saveModuleTariffTree&mid=" + mid + "&data=" + URLEncoder.encode( CATALOGUE, "UTF-8" ) );
		Connection con = TestServer.db();
		ContractManager cm = new ContractManager( con );
		BGContract contract = cm.createFromPattern( 0, "t7", new GregorianCalendar(), "" );
		// Mode 2 makes the tree for a contract, with the contract id as param.
		String tree = attr( tariff( "tariffTreeManager&command=new&mode=2&parent=0&param=" + contract.getID() ), "<data", "id" );
		String mtree = attr( tariff( "getMtree&mid=" + mid + "&tree_id=" + tree ), "<data", "id" );
		String root = attr( tariff( "modifTariffNode&command=create&parent=0&type=root&mtree_id=" + mtree ), "<data", "id" );
		String service = attr( tariff( "modifTariffNode&command=create&type=service&parent=" + root + "&mtree_id=" + mtree ), "<data", "id" );
		String cost = attr( tariff( "modifTariffNode&command=create&type=cost&parent=" + service + "&mtree_id=" + mtree ), "<data", "id" );
		tariff( "modifTariffNode&command=update&data=5&id=" + service );
		// The cost node's data is one encoded string of name&value pairs joined by %; it is
		// URL-encoded because it contains & and %.
		tariff( "modifTariffNode&command=update&data=" + URLEncoder.encode( "cost&2.5%col&1%type&2", "UTF-8" ) + "&id=" + cost );

		Calendar now = new GregorianCalendar();
		TariffRequest r = evaluate( cm, contract, now, true );
		// The cost comes back as a Float and the divisor as a Long, and the assertions compare
		// those types exactly.
		assertEquals( r.toString(), new Float( 2.5 ), r.getResponseParam( "cost" ) );
		assertEquals( r.toString(), new Long( 1048576 ), r.getResponseParam( "divisor" ) );
		// an edit stamps the tree, so the cache gives the changed tree
		tariff( "modifTariffNode&command=update&data=" + URLEncoder.encode( "cost&3%col&1%type&2", "UTF-8" ) + "&id=" + cost );
		// The same time and the cache are used again, yet the edited cost 3 is returned.
		assertEquals( new Float( 3 ), evaluate( cm, contract, now, true ).getResponseParam( "cost" ) );

		// a contract without its own tree takes the tree of its plan, here one that inherits the nodes above,
		// until the last hour of the plan's date2
		String tpid = attr( tariff( "addTariffPlan" ), "<tariffPlan", "id" );
		tariff( "tariffTreeManager&command=new&mode=1&parent=" + tree + "&param=" + tpid );
		// This second contract gets no tree of its own, so the cost must come from the plan's
		// child tree, which inherits from the contract tree above.
		contract = cm.createFromPattern( 0, "t7 plan", now, "" );
		sql( con, "INSERT INTO contract_tariff ( cid, tpid, date1, date2 ) VALUES ( " + contract.getID() + ", " + tpid + ", '2000-01-01', '2024-03-10' )" );
		// GregorianCalendar months start at 0, so 2 is March and the time is 23:00 on the plan's
		// date2. The cache is off for the new contract.
		assertEquals( new Float( 3 ), evaluate( cm, contract, new GregorianCalendar( 2024, 2, 10, 23, 0 ), false ).getResponseParam( "cost" ) );
		con.close();
	}

	@Test
	public void perDayChargeCountsEachHourOnceInItsPrice() throws Exception
	{
		String tpid = attr( tariff( "addTariffPlan" ), "<tariffPlan", "id" );
		tariff( "updateService&id=new&tpid=" + tpid + "&sid=3&cost=1&for_time=1&date2=01.01.2001" );
		Connection con = TestServer.db();
		// Usage is read from a table per month, named with the year and month as yyyyMM.
		sql( con, "CREATE TABLE IF NOT EXISTS contract_data_200101 LIKE contract_data" );
		sql( con, "INSERT INTO contract_data_200101 ( ymdh, cid, sid, amount ) VALUES ( '2001-01-01 00:00', 77, 3, 10 ), ( '2001-01-02 00:00', 77, 3, 100 )" );
		// The contract_service row ties contract 77 to service 3.
		sql( con, "INSERT INTO contract_service ( cid, sid ) VALUES ( 77, 3 )" );
		seltevo.billing.server.tariff.dp.TariffPlan plan = new seltevo.billing.server.tariff.dp.TariffPlan( Integer.parseInt( tpid ), con, new GregorianCalendar( 2001, 0, 1 ) );
		// the price ends on the 1st: the 1st's hours are charged, the 2nd's are not
		assertEquals( 10, plan.countSumForContract_by_Time( new GregorianCalendar( 2001, 0, 1 ), new GregorianCalendar( 2001, 0, 2 ), 77, new java.util.Hashtable() ), 0 );
		con.close();
	}

	@Test
	public void chargeCrossesTheLimitInTheOrderOfThePrices() throws Exception
	{
		String tpid = attr( tariff( "addTariffPlan" ), "<tariffPlan", "id" );
		// Dates go in as dd.MM.yyyy. Each of the three prices covers its own part of February and
		// has the same amount2 of 100.
		tariff( "updateService&id=new&tpid=" + tpid + "&sid=6&cost=1&amount2=100&date1=01.02.2001&date2=09.02.2001" );
		tariff( "updateService&id=new&tpid=" + tpid + "&sid=6&cost=2&amount2=100&date1=10.02.2001&date2=19.02.2001" );
		tariff( "updateService&id=new&tpid=" + tpid + "&sid=6&cost=3&amount2=100&date1=20.02.2001" );
		Connection con = TestServer.db();
		sql( con, "CREATE TABLE IF NOT EXISTS contract_data_200102 LIKE contract_data" );
		sql( con, "INSERT INTO contract_data_200102 ( ymdh, cid, sid, amount ) VALUES ( '2001-02-02', 78, 6, 60 ), ( '2001-02-12', 78, 6, 60 ), ( '2001-02-22', 78, 6, 60 )" );
		sql( con, "INSERT INTO contract_service ( cid, sid ) VALUES ( 78, 6 )" );
		seltevo.billing.server.tariff.dp.TariffPlan plan = new seltevo.billing.server.tariff.dp.TariffPlan( Integer.parseInt( tpid ), con, new GregorianCalendar( 2001, 1, 1 ) );
		// at most 100 units: 60 at the first price, 40 at the second, none at the third; each count takes its periods anew
		for( int i = 0; i < 3; i++ )
			assertEquals( 140, plan.countSumForContract_by_Time( new GregorianCalendar( 2001, 1, 1 ), new GregorianCalendar( 2001, 1, 28 ), 78, new java.util.Hashtable() ), 0 );
		con.close();
	}

	@Test
	public void aPriceChangeIsChargedWhateverTheIdsOfItsRows() throws Exception
	{
		Connection con = TestServer.db();
		// ids 11 apart share a slot of the plan's table of rows
		sql( con, "INSERT INTO tariff_plan VALUES ( 9900, 'T7 ids' )" );
		sql( con, "INSERT INTO tariff_service ( id, tpid, sid, cost, unit, date1, date2 ) VALUES ( 9900, 9900, 7, 1, 1, '2001-03-01', '2001-03-10' ), ( 9911, 9900, 7, 2, 1, '2001-03-11', NULL )" );
		sql( con, "CREATE TABLE IF NOT EXISTS contract_data_200103 LIKE contract_data" );
		sql( con, "INSERT INTO contract_data_200103 ( ymdh, cid, sid, amount ) VALUES ( '2001-03-02', 79, 7, 10 ), ( '2001-03-12', 79, 7, 10 )" );
		sql( con, "INSERT INTO contract_service ( cid, sid ) VALUES ( 79, 7 )" );
		seltevo.billing.server.tariff.dp.TariffPlan plan = new seltevo.billing.server.tariff.dp.TariffPlan( 9900, con, new GregorianCalendar( 2001, 2, 1 ) );
		// 10 units at price 1 on the 2nd plus 10 at price 2 on the 12th give 30.
		assertEquals( 30, plan.countSumForContract_by_Time( new GregorianCalendar( 2001, 2, 1 ), new GregorianCalendar( 2001, 2, 31 ), 79, new java.util.Hashtable() ), 0 );
		con.close();
	}
}
