/*
 * Runs the billing's command-line programs and processes against the test database, each on rows
 * whose ids sit in a block of its own (9101, 9201 and so on) so the tests do not meet. Before all
 * tests, setup row 1 gets the last day of the previous month as the close date; after them it gets
 * the reset date. sql() loads each test's rows, and TestServer.value() reads back the one value
 * the program should have written.
 */
package seltevo.billing.server;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.contract.ConvertorAddress;
import seltevo.billing.server.util.BalanceKorektor;
import seltevo.billing.server.util.DeleteIP;
import seltevo.billing.server.util.SessionRecalc;
import seltevo.billing.server.util.SetupData;

/** The programs with main, each run the way main runs it, on rows made for it; the close date is the end of last month. */
public class ProgramsTest
{
	/**
	 * The first day of the current month as yyyy-MM-01, used for rows that must fall in the month
	 * being counted.
	 */
	static String month = new SimpleDateFormat( "yyyy-MM-01" ).format( new GregorianCalendar().getTime() );
	/**
	 * SQL condition that picks the current month's row of the monthly tables.
	 */
	static String yymm = "yy=year(now()) and mm=month(now())";

	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
		// Day 1 of this month less one day is the last day of last month, written as dd.MM.yyyy.
		Calendar close = new GregorianCalendar();
		close.set( Calendar.DAY_OF_MONTH, 1 );
		close.add( Calendar.DATE, -1 );
		sql( "UPDATE setup SET value='" + new SimpleDateFormat( "dd.MM.yyyy" ).format( close.getTime() ) + "' WHERE id=1" );
	}

	@AfterClass
	public static void stop() throws Exception
	{
		sql( "UPDATE setup SET value='01.01.2000' WHERE id=1" );
	}

	/**
	 * Splits at ';', so no literal may hold a semicolon; one connection runs every statement.
	 */
	static void sql( String statements ) throws Exception
	{
		Connection con = TestServer.db();
		String[] list = statements.split( ";" );
		for( int i = 0; i < list.length; i++ ) con.createStatement().executeUpdate( list[i] );
		con.close();
	}


	@Test
	public void dataProcessPricesDataAndRebuildsAccountsAndBalances() throws Exception
	{
		// Contract 9101: service 1 is priced 2.5 per 100 units and service 2 has no price; the
		// balance row two months back opens with 10, and this month has a payment of 20 and a
		// charge of 3.
		sql( "INSERT INTO contract ( id, title, mode ) VALUES ( 9101, 'DP', 1 );"
			+ "INSERT INTO tariff_plan VALUES ( 9101, 'DP plan' );"
			+ "INSERT INTO tariff_service ( id, tpid, sid, cost, unit, date1 ) VALUES ( 9101, 9101, 1, 2.5, 100, '2000-01-01' );"
			+ "INSERT INTO contract_tariff ( cid, tpid ) VALUES ( 9101, 9101 );"
			+ "INSERT INTO contract_data ( ymdh, cid, sid, amount ) VALUES ( '" + month + " 10:00', 9101, 1, 300 ), ( '" + month + " 11:00', 9101, 2, 50 );"
			+ "INSERT INTO contract_balance VALUES ( year(now() - interval 2 month), month(now() - interval 2 month), 9101, 10, 0, 0, 0 );"
			+ "INSERT INTO contract_payment ( dt, cid, summa ) VALUES ( '" + month + "', 9101, 20 );"
			+ "INSERT INTO contract_charge ( dt, cid, summa ) VALUES ( '" + month + "', 9101, 3 )" );
		new DataProcess().updateBalance();
		// The priced data row keeps the id of the tariff_service row that priced it.
		assertEquals( "9101", TestServer.value( "SELECT tpsid FROM contract_data WHERE cid=9101 AND sid=1" ) );
		// 300 units at 2.5 per 100 give 300 / 100 * 2.5 = 7.5.
		assertEquals( "7.5000", TestServer.value( "SELECT summa FROM contract_account WHERE cid=9101 AND sid=1 AND " + yymm ) );
		// 10 carried in from the older balance, payments 20, account 7.5, charges 3.
		assertEquals( "10.0000 20.0000 7.5000 3.0000", TestServer.value( "SELECT concat_ws( ' ', summa1, summa2, summa3, summa4 ) FROM contract_balance WHERE cid=9101 AND " + yymm ) );
		// The unpriced service 2 row leaves an error row for the contract.
		assertEquals( "В тарифном плане не найдена цена", TestServer.value( "SELECT msg_title FROM contract_error WHERE cid=9101" ) );
	}

	@Test
	public void balanceProcessCountsTheMonthByTariffAndBalance() throws Exception
	{
		// The monthly data table is named contract_data_ followed by yyyyMM, cut from the month
		// string.
		String table = "contract_data_" + month.substring( 0, 4 ) + month.substring( 5, 7 );
		sql( "CREATE TABLE IF NOT EXISTS " + table + " ( ymdh datetime, cid int, sid int, amount bigint );"
			+ "INSERT INTO " + table + " VALUES ( '" + month + " 10:00', 9201, 3, 5 );"
			+ "INSERT INTO contract ( id, title, mode ) VALUES ( 9201, 'BP', 0 );"
			+ "INSERT INTO tariff_plan VALUES ( 9201, 'BP plan' );"
			+ "INSERT INTO tariff_service ( tpid, sid, cost, unit ) VALUES ( 9201, 3, 2, 1 );"
			+ "INSERT INTO contract_tariff ( cid, tpid ) VALUES ( 9201, 9201 );"
			+ "INSERT INTO contract_service ( cid, sid ) VALUES ( 9201, 3 );"
			+ "INSERT INTO contract_payment ( dt, cid, summa ) VALUES ( '" + month + "', 9201, 30 )" );
		BalanceProcess bp = new BalanceProcess( new SetupData( "data.data" ) );
		bp.execute();
		// 5 units at 2 per unit: 5 / 1 * 2 = 10.
		assertEquals( "10.0000", TestServer.value( "SELECT summa FROM contract_account WHERE cid=9201 AND sid=3 AND " + yymm ) );
		// Nothing carried in, payment 30, account 10, no charges.
		assertEquals( "0.0000 30.0000 10.0000 0.0000", TestServer.value( "SELECT concat_ws( ' ', summa1, summa2, summa3, summa4 ) FROM contract_balance WHERE cid=9201 AND " + yymm ) );
	}

	@Test
	public void limitCheckerLocksACreditContractUnderItsLimit() throws Exception
	{
		// Both contracts have a balance of 5 this month; 9301 has close sum 10 and 9302 has 0.
		sql( "INSERT INTO contract ( id, title, mode, closesumma, date2 ) VALUES ( 9301, 'LC1', 0, 10, '2001-01-01' ), ( 9302, 'LC2', 0, 0, '2001-01-01' );"
			+ "INSERT INTO contract_balance ( yy, mm, cid, summa1 ) VALUES ( year(now()), month(now()), 9301, 5 ), ( year(now()), month(now()), 9302, 5 );"
			+ "INSERT INTO contract_status VALUES ( 9301, 1, 0 ), ( 9302, 1, 0 )" );
		new LimitChecker().join();
		// A balance of 5 below the limit of 10 locks 9301 with status 2; 9302's 5 is not below 0,
		// so it keeps 0.
		assertEquals( "2", TestServer.value( "SELECT status FROM contract_status WHERE cid=9301" ) );
		assertEquals( "0", TestServer.value( "SELECT status FROM contract_status WHERE cid=9302" ) );
	}

	@Test
	public void parameterConvertorMovesValuesToTheParameterId() throws Exception
	{
		// 9402 takes the old id 9401, which is also 77's new id: each row moves once
		sql( "INSERT INTO contract_parameters_pref ( id, title, pid ) VALUES ( 9401, 'old 77', 77 ), ( 9402, 'old 9401', 9401 );"
			+ "INSERT INTO contract_parameter_type_1 VALUES ( 9401, 77, 'x' ), ( 9402, 9401, 'y' )" );
		ParameterConvertor.main( new String[0] );
		// 9401's row moves from 77 to 9401 and stops there; a second move would carry it on to
		// 9402.
		assertEquals( "9401", TestServer.value( "SELECT pid FROM contract_parameter_type_1 WHERE cid=9401" ) );
		assertEquals( "9402", TestServer.value( "SELECT pid FROM contract_parameter_type_1 WHERE cid=9402" ) );
		// rows of sort 0 would upset the parameter moves of AdminTest
		sql( "DELETE FROM contract_parameters_pref WHERE id>9400" );
	}

	@Test
	public void convertorAddressFindsTheHouseOfAnAddressWithoutFraction() throws Exception
	{
		// House 3 on street 9701 of city 9701; the address row names the same city, street and
		// house, with an empty box_index.
		sql( "INSERT INTO address_house ( id, cityid, streetid, house ) VALUES ( 9701, 9701, 9701, 3 );"
			+ "INSERT INTO contract_parameter_type_2 ( cid, pid, cityid, areaid, quarterid, streetid, house, box_index ) VALUES ( 9701, 1, 9701, 0, 0, 9701, 3, '' )" );
		ConvertorAddress.main( new String[0] );
		assertEquals( "9701", TestServer.value( "SELECT hid FROM contract_parameter_type_2 WHERE cid=9701" ) );
	}

	@Test
	public void deleteIPRemovesAddressesEndedBeforeTheDate() throws Exception
	{
		sql( "INSERT INTO ip_user VALUES ( 9501, '2000-01-01' ), ( 9502, NULL ), ( 9503, '2099-01-01' );"
			+ "INSERT INTO ip_user_source VALUES ( 9501 ), ( 9502 ), ( 9503 )" );
		// Addresses that ended before the given date are deleted along with their source rows:
		// 9501 ended before it, 9502 has no end, and 9503 ends after it.
		DeleteIP.main( new String[] { "2024-01-31" } );
		assertEquals( "9502,9503", TestServer.value( "SELECT group_concat( id ORDER BY id ) FROM ip_user WHERE id>9500" ) );
		assertEquals( "9502,9503", TestServer.value( "SELECT group_concat( aid ORDER BY aid ) FROM ip_user_source WHERE aid>9500" ) );
	}

	@Test
	public void sessionRecalcCreditsAFailingSessionNoMoreOnARerun() throws Exception
	{
		// One session of login 9701 (contract 9701) with a cost of -1 in a monthly log table, plus
		// an account row for the contract's service 2 with no sum given.
		sql( "CREATE TABLE data_log_2_200310 ( id int, lid int, session_start datetime, session_stop datetime, session_time int, session_cost decimal(9,2),"
			+ " input_octets bigint, output_octets bigint );"
			+ "CREATE TABLE user_login_2 ( id int, cid int );"
			+ "INSERT INTO data_log_2_200310 VALUES ( 1, 9701, NULL, '2003-10-05 12:00', 100, -1, 0, 0 );"
			+ "INSERT INTO user_login_2 VALUES ( 9701, 9701 );"
			+ "INSERT INTO contract_account ( yy, mm, cid, sid ) VALUES ( year(now()), month(now()), 9701, 2 )" );
		SessionRecalc.main( new String[0] );
		// Runs twice in a row; after both runs the account sum is expected to be 0.0000, so the
		// rerun adds nothing.
		SessionRecalc.main( new String[0] );
		assertEquals( "0.0000", TestServer.value( "SELECT summa FROM contract_account WHERE cid=9701" ) );
	}

	@Test
	public void balanceKorektorWritesCostsWithTwoDecimals() throws Exception
	{
		sql( "INSERT INTO mtree_node ( id, mtree_id, type, data ) VALUES ( 9601, 40, 'costout', '12,5' )" );
		BalanceKorektor.main( new String[0] );
		// '12,5' comes back with a point and two decimals.
		assertEquals( "12.50", TestServer.value( "SELECT data FROM mtree_node WHERE id=9601" ) );
	}
}
