/*
 * Builds small tariff trees from row tables and sends TariffRequest objects through them, then
 * checks acceptance, response parameters and the request amounts that nodes reduce. tree creates
 * each node class by name, initialises it with its data string, groups the children by parent id
 * and hands that map to the root's loadChilds. ask sets the action and the name and value pairs,
 * then calls processRequest on the root. Counters that nodes keep per cid last across calls on the
 * same tree, which is why the tests send reset.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

/** The node rules a tree's cost rests on, on trees built as TariffModuleTree builds them. */
public class TariffRulesTest
{
	/** Rows {id, parent, class, data}; parent 0 is the root. */
	static TariffTreeNode tree( String[][] rows ) throws Exception
	{
		// Stays null if no row has parent 0, and then loadChilds throws a NullPointerException.
		TariffTreeNode root = null;
		HashMap childs = new HashMap();
		for( int i = 0; i < rows.length; i++ )
		{
			// Class names are resolved inside the tariff package; newInstance needs a public
			// no-argument constructor.
			TariffTreeNode node = (TariffTreeNode)Class.forName( "seltevo.billing.server.tariff." + rows[i][2] ).newInstance();
			node.init( rows[i][3], 0, Integer.parseInt( rows[i][0] ) );
			Integer parent = new Integer( rows[i][1] );
			if( parent.intValue() == 0 ) root = node;
			else
			{
				// Children are stored under their Integer parent id, in row order.
				if( !childs.containsKey( parent ) ) childs.put( parent, new Vector() );
				((Vector)childs.get( parent )).add( node );
			}
		}
		root.loadChilds( childs );
		return root;
	}

	static TariffRequest ask( TariffTreeNode root, String action, Object[] params )
	{
		TariffRequest r = new TariffRequest();
		r.setRequestParam( "action", action );
		// params alternates name and value; an odd length throws ArrayIndexOutOfBoundsException.
		for( int i = 0; i < params.length; i += 2 ) r.setRequestParam( (String)params[i], params[i + 1] );
		root.processRequest( r );
		return r;
	}

	@Test
	public void timeMasksAndPeriodBounds() throws Exception
	{
		// a: hour 10 on a Sunday (bit 0) of March (bit 2), day 3 (bit 2); b: hours 0 and 1; date2 is a whole day
		TariffTreeNode root = tree( new String[][] { { "1", "0", "DefaultTariffTreeNode", "" },
			{ "2", "1", "PeriodTariffTreeNode", "date1&01.01.2024%date2&04.03.2024" },
			{ "3", "2", "TimeFilterTariffTreeNode", "a&hour_1024_dayOfWeek_1_month_4_dayOfMonth_4%b&hour_3" },
			{ "4", "3", "OutgoingCostTariffTreeNode", "1.5" } } );
		// GregorianCalendar months count from 0, so 2 is March, and 3 March 2024 is a Sunday. 3
		// Mar 10:00 fits a; 11:00 fits neither mask; 10 Mar 10:00 is on day 10, not day 3; 1 Jan
		// 00:00 fits b on the first day of the period; 4 Mar 01:00 fits b on date2; 5 Mar is after
		// the period; 31 Dec 2023 is before it.
		Object[][] times = { { new GregorianCalendar( 2024, 2, 3, 10, 0 ), Boolean.TRUE }, { new GregorianCalendar( 2024, 2, 3, 11, 0 ), Boolean.FALSE },
			{ new GregorianCalendar( 2024, 2, 10, 10, 0 ), Boolean.FALSE }, { new GregorianCalendar( 2024, 0, 1, 0, 0 ), Boolean.TRUE },
			{ new GregorianCalendar( 2024, 2, 4, 1, 0 ), Boolean.TRUE }, { new GregorianCalendar( 2024, 2, 5, 0, 0 ), Boolean.FALSE },
			{ new GregorianCalendar( 2023, 11, 31, 1, 0 ), Boolean.FALSE } };
		for( int i = 0; i < times.length; i++ )
		{
			TariffRequest r = ask( root, "calculate", new Object[] { "call_type", new Integer( 1 ), "time", times[i][0] } );
			assertEquals( r.toString(), times[i][1], Boolean.valueOf( r.wasAccepted() ) );
		}
	}

	@Test
	public void prefixAndZoneMatching() throws Exception
	{
		TariffTreeNode root = tree( new String[][] { { "1", "0", "DefaultTariffTreeNode", "" },
			{ "2", "1", "DestTariffTreeNode", "7" }, { "3", "2", "PrefixTariffTreeNode", "7495,100-102" }, { "4", "3", "OutgoingCostTariffTreeNode", "1.5" },
			{ "5", "1", "DestTariffTreeNode", "8" }, { "6", "5", "PrefixTariffTreeNode", "7, 8" }, { "7", "6", "OutgoingCostTariffTreeNode", "3" } } );
		// 1015 falls in the range 100-102 by its prefix 101. 74951234 also fits prefix 7 under
		// dest 8, yet the expected reply is 1.5 with dest 7. String.valueOf prints a cost of 3 as
		// "3.0".
		String[][] calls = { { "74951234", "1.5", "7" }, { "78121234", "3.0", "8" }, { "1015", "1.5", "7" } };
		for( int i = 0; i < calls.length; i++ )
		{
			TariffRequest r = ask( root, "calculate", new Object[] { "call_type", new Integer( 1 ), "phone", calls[i][0] } );
			assertEquals( r.toString(), calls[i][1], String.valueOf( r.getResponseParam( "min_cost" ) ) );
			assertEquals( r.toString(), calls[i][2], String.valueOf( r.getResponseParam( "dest" ) ) );
		}
		// a zone passes only when exactly two of its children accept
		root = tree( new String[][] { { "1", "0", "ZoneTariffTreeNode", "Z" },
			{ "2", "1", "PrefixCostTariffTreeNode", "prefix&7495, 7499%cost&2" }, { "3", "1", "HourOfDayCostTariffTreeNode", "mask&1024%cost&1" } } );
		// 7499 matches a prefix, and mask 1024 is bit 10, hour 10, so both children accept.
		assertTrue( ask( root, "calculate", new Object[] { "phone", "7499", "time", new GregorianCalendar( 2024, 0, 1, 10, 0 ) } ).wasAccepted() );
		// At hour 11 only the prefix child accepts, and for 7812 only the hour child accepts, so
		// both zone requests fail.
		assertFalse( ask( root, "calculate", new Object[] { "phone", "7499", "time", new GregorianCalendar( 2024, 0, 1, 11, 0 ) } ).wasAccepted() );
		assertFalse( ask( root, "calculate", new Object[] { "phone", "7812", "time", new GregorianCalendar( 2024, 0, 1, 10, 0 ) } ).wasAccepted() );
	}

	@Test
	public void upLimitsAndRanges() throws Exception
	{
		// the first 100 units cost 2 per 10, the rest 1 per 10
		TariffTreeNode root = tree( new String[][] { { "1", "0", "DefaultTariffTreeNode", "" },
			{ "2", "1", "ServiceRangeTariffTreeNode", "type&0%col&100" }, { "3", "2", "ServiceCostTariffTreeNode", "cost&2%col&10%type&0" },
			{ "4", "1", "ServiceRangeTariffTreeNode", "type&0%col&0" }, { "5", "4", "ServiceCostTariffTreeNode", "cost&1%col&10%type&0" } } );
		Integer cid = new Integer( 1 );
		// Of 150 units, the first 100 cost 2 per 10, giving 20, and the other 50 cost 1 per 10,
		// giving 5, for 25 in all. The amount is used up to 0.
		TariffRequest r = ask( root, "calculate", new Object[] { "cid", cid, "amount", new Long( 150 ) } );
		assertEquals( new Float( 25 ), r.getResponseParam( "costAmount" ) );
		assertEquals( new Long( 0 ), r.getRequestParam( "amount" ) );
		// cid 1 has already passed 100 units, so these 50 cost 1 per 10, giving 5.
		assertEquals( new Float( 5 ), ask( root, "calculate", new Object[] { "cid", cid, "amount", new Long( 50 ) } ).getResponseParam( "costAmount" ) );
		ask( root, "reset", new Object[] { "cid", cid } );
		// After reset, the 50 units fall within the first 100 again: 2 per 10, giving 10.
		assertEquals( new Float( 10 ), ask( root, "calculate", new Object[] { "cid", cid, "amount", new Long( 50 ) } ).getResponseParam( "costAmount" ) );

		// an up-limit of 100 counts "init" amounts and closes its subtree once reached
		root = tree( new String[][] { { "1", "0", "ServiceUpLimitTariffTreeNode", "type&0%col&100" }, { "2", "1", "ServiceCostTariffTreeNode", "cost&2%col&1%type&0" } } );
		// All 70 fit under the limit of 100, so nothing is left in amount.
		r = ask( root, "init", new Object[] { "cid", cid, "amount", new Long( 70 ) } );
		assertEquals( new Long( 0 ), r.getRequestParam( "amount" ) );
		assertEquals( new Float( 2 ), ask( root, "calculate", new Object[] { "cid", cid } ).getResponseParam( "cost" ) );
		// Only 30 more fit to reach 100, so 20 of the 50 come back in amount.
		assertEquals( new Long( 20 ), ask( root, "init", new Object[] { "cid", cid, "amount", new Long( 50 ) } ).getRequestParam( "amount" ) );
		// Once the limit is reached, the subtree gives no cost.
		assertNull( ask( root, "calculate", new Object[] { "cid", cid } ).getResponseParam( "cost" ) );
		ask( root, "reset", new Object[] { "cid", cid } );
		assertEquals( new Float( 2 ), ask( root, "calculate", new Object[] { "cid", cid } ).getResponseParam( "cost" ) );
	}
}
