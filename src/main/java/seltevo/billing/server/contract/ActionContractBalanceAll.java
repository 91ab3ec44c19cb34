/*
 * Builds a month-by-month contract report by running four helper actions over every calendar month
 * between two dates. The request supplies a contract id and two day.month.year dates, and the
 * contract title and comment are copied onto the root element. For each month, the method creates
 * a month element with four children: balance, account, charge and payment. One instance of each
 * helper is loaded by class name, initialised with that month's child element, asked for its
 * balance over the month, and then has its connection released. The same four instances are reused
 * for every month.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class ActionContractBalanceAll extends ActionBase
{
	public ActionContractBalanceAll()
	{
	}

	public void doAction() throws SQLException
	{
		int cid = getIntParameter( "cid", -1 );
		String date1 = getParameter( "date1" );
		String date2 = getParameter( "date2" );

		// Both dates must be in day.month.year form; if either parse yields null, the check at the
		// top of balance reports it and stops.
		balance( TimeUtils.parseCalendar( date1, "dd.MM.yyyy" ), TimeUtils.parseCalendar( date2, "dd.MM.yyyy" ), cid );
	}

	public void balance( Calendar d1, Calendar d2, int cid )
	{
		try
		{
			// Bad input stops the method before the document is touched, so no attributes are
			// written at all.
			if ( cid < 0 || d1 == null || d2 == null )
			{
				System.err.println( "Error in params ActionContractBalanceAll::balance()" );
				return;
			}

			String xslUrl = setup.getStringValue( "contract.xslt", null );
			if ( xslUrl != null )
			{
				rootNode.setAttribute( "xslt", xslUrl );
			}

			query = "SELECT title, comment FROM contract WHERE id=?";
			ps = getPreparedStatement( query );
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() )
			{
				rootNode.setAttribute( "contractTitle", rs.getString( "title" ) );
				rootNode.setAttribute( "comment", rs.getString( "comment" ) );
			}
			rs.close();

			rootNode.setAttribute( "date1", TimeUtils.format( d1, "dd.MM.yyyy" ) );
			rootNode.setAttribute( "date2", TimeUtils.format( d2, "dd.MM.yyyy" ) );

			// The helper class names are built by adding a suffix to this prefix.
			String name = "seltevo.billing.server.contract.ActionContract";

			ActionContractBalance balanceAction = null;
			ActionContractAccounts accountsAction = null;
			ActionContractCharges chargesAction = null;
			ActionContractPayments paymentsAction = null;

			try
			{
				balanceAction = ( ActionContractBalance ) Class.forName( name + "Balance" ).newInstance();
				accountsAction = ( ActionContractAccounts ) Class.forName( name + "Accounts" ).newInstance();
				chargesAction = ( ActionContractCharges ) Class.forName( name + "Charges" ).newInstance();
				paymentsAction = ( ActionContractPayments ) Class.forName( name + "Payments" ).newInstance();
			}
			catch ( Exception ex )
			{
				// If any class fails to load or instantiate, only the header attributes written so
				// far stay in the document.
				System.err.println( "class = - not found!" );
				return;
			}

			if ( balanceAction == null || accountsAction == null || chargesAction == null || paymentsAction == null )
			{
				return;
			}

			Calendar now = new GregorianCalendar();
			if ( d1 == null )
			{
				d1 = ( Calendar ) now.clone();
			}

			if ( d2 == null )
			{
				d2 = ( Calendar ) now.clone();
			}

			// A range from day 15 of month M to day 10 of month M+2 runs three times: from day 15
			// to the end of M, then all of M+1, then all of M+2. The last month is not cut at day
			// 10, because d1 sits on day 1 of M+2, which is not after d2.
			while ( d1.before( d2 ) || d1.equals( d2 ) )
			{
				Element month = createElement( rootNode, "month" );
				String mmyy = Utils.monthNames[d1.get( Calendar.MONTH )] + "  " + d1.get( Calendar.YEAR );
				month.setAttribute( "title", mmyy );

				// The clone keeps the current position, so only the first month can start
				// mid-month. Afterwards d1 is moved to day 1 and advanced, so every later month
				// starts on day 1.
				Calendar date1 = ( Calendar ) d1.clone();

				d1.set( Calendar.DAY_OF_MONTH, 1 );
				Calendar date2 = ( Calendar ) d1.clone();

				// Moving to day 1 of the next month and stepping back one day gives the month's
				// last day, whatever its length.
				date2.add( Calendar.MONTH, 1 );
				date2.set( Calendar.DAY_OF_MONTH, 1 );
				date2.add( Calendar.DAY_OF_YEAR, -1 );

				d1.add( Calendar.MONTH, 1 );

				Element balance = createElement( month, "balance" );
				// Each helper is re-initialised with this month's element before it runs and frees
				// its connection after it runs. This order repeats for every month because the
				// same instances are reused.
				balanceAction.init( setup, balance, mid );
				balanceAction.balance( cid, date1, date2 );
				balanceAction.freeConnection();

				Element account = createElement( month, "account" );
				accountsAction.init( setup, account, mid );
				accountsAction.balance( cid, date1, date2 );
				accountsAction.freeConnection();

				Element charge = createElement( month, "charge" );
				chargesAction.init( setup, charge, mid );
				chargesAction.balance( cid, date1, date2 );
				chargesAction.freeConnection();

				Element payment = createElement( month, "payment" );
				paymentsAction.init( setup, payment, mid );
				paymentsAction.balance( cid, date1, date2 );
				paymentsAction.freeConnection();
			}
		}
		catch ( Exception ex )
		{
			// An exception partway through leaves the months already built in the document.
			ex.printStackTrace();
		}
	}

}
