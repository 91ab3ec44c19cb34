/*
 * Takes each session in one monthly log table whose cost is below -0.5 and adds its session time
 * to the contract's account and balance rows for the current month. It then walks the session hour
 * by hour from start to stop, taking each slice's seconds off the hourly contract amount and
 * moving them from time to sum in the login's hourly account. Last, the log row is zeroed and the
 * session committed.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SessionRecalc
{
	public static void main( String[] args )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:00" );
			
		int i=0;
	
		String query = null;
		Connection con = null;
			
		try
		{
			SetupData setup = new SetupData( "data.data" );
			con = setup.getDBConnection();
			// Each session is written as one transaction, so a row that fails part way leaves no
			// credit behind and a rerun credits it once.
			con.setAutoCommit( false );

			// If no row exists for this contract in the current month, the update changes nothing
			// and no error is raised.
			query = "UPDATE contract_account SET summa=summa+? WHERE sid=2 AND yy=YEAR(now()) AND mm=MONTH(now()) AND cid=?";
			PreparedStatement psUpdateContractAccount = con.prepareStatement( query );

			query = "UPDATE contract_balance SET summa3=summa3+? WHERE yy=YEAR(now()) AND mm=MONTH(now()) AND cid=?";
			PreparedStatement psUpdateContractBalance = con.prepareStatement( query );

			query = "UPDATE data_log_2_200310 SET session_stop=session_start, session_time=0, session_cost=0, input_octets=0, output_octets=0 WHERE id=?";
			PreparedStatement psUpdateDataLog = con.prepareStatement( query );

			query = "UPDATE contract_data_200310 SET amount=amount+? WHERE sid=2 AND ymdh=? AND cid=?";
			PreparedStatement psUpdateContractData = con.prepareStatement( query );
				
			query = "UPDATE login_account_2_200310 SET sum=sum+?, time=time+? WHERE dm=? AND hh=? AND lid=?";
			PreparedStatement psUpdateLogAccount = con.prepareStatement( query );
			
			Calendar date = null;
			Calendar dateP = null;
			Timestamp sesStart = null;
			Timestamp sesStop = null;
			Calendar ymdh = null;
			int cid = -1;
			int dm = -1;
			int hh = -1;
			long time = 0;
			
			query = "SELECT * FROM data_log_2_200310 AS t1, user_login_2 AS t2 WHERE t1.lid=t2.id AND session_cost<-0.5";
			ResultSet rs = con.createStatement().executeQuery( query );			

			while( rs.next() )
			{
				int id = rs.getInt( "t1.id" );
				int lid = rs.getInt( "t1.lid" );
				cid = rs.getInt( "t2.cid" );
					
				// The session time, not its cost, is the amount added to both the account and the
				// balance.
				int sesTime = rs.getInt( "session_time" );
				System.out.println( "id = " + id );
				System.out.println( "lid = " + lid );
				System.out.println( "cid = " + cid );
				System.out.println( "sesTime = " + sesTime );

				psUpdateContractAccount.setInt( 1, sesTime );
				psUpdateContractAccount.setInt( 2, cid );
				psUpdateContractAccount.executeUpdate();
				
				psUpdateContractBalance.setInt( 1, sesTime );
				psUpdateContractBalance.setInt( 2, cid );
				psUpdateContractBalance.executeUpdate();

				sesStart = rs.getTimestamp( "session_start" );
				sesStop = rs.getTimestamp( "session_stop" );

				date = new GregorianCalendar();
				date.setTimeInMillis( sesStart.getTime() );
				
				dateP = new GregorianCalendar();
				dateP.setTimeInMillis( sesStart.getTime() );
				// dateP becomes the first whole hour after the start: 10:40 gives 11:00, and
				// exactly 10:00 also gives 11:00, a full 3600 s first slice.
				dateP.add( Calendar.HOUR_OF_DAY, 1 );
				dateP.set( Calendar.MINUTE, 0 );
				dateP.set( Calendar.SECOND, 0 );
				dateP.set( Calendar.MILLISECOND, 0 );
				
				// cid and lid are the same for every slice, so they are bound once here while the
				// amount and hour are rebound per slice.
				psUpdateContractData.setInt( 3, cid );
				psUpdateLogAccount.setInt( 5, lid );

				while( dateP.getTime().before( sesStop ) )
				{
					// Seconds from the slice start to the next hour boundary; integer division
					// drops a partial second.
					time = ( dateP.getTimeInMillis() - date.getTimeInMillis() )/1000;
				
					psUpdateContractData.setLong( 1, -time );
					psUpdateLogAccount.setLong( 1, time );
					psUpdateLogAccount.setLong( 2, -time );
					
					ymdh = new GregorianCalendar();
					// Only the first slice can start mid-hour; truncating books 10:40 under hour
					// 10, while later slices already start on the hour.
					ymdh.setTimeInMillis( date.getTimeInMillis() );
					ymdh.set( Calendar.MINUTE, 0 );
					ymdh.set( Calendar.SECOND, 0 );
					ymdh.set( Calendar.MILLISECOND, 0 );

					dm = ymdh.get( Calendar.DATE );
					hh = ymdh.get( Calendar.HOUR_OF_DAY );
					
					System.out.println( "ymdh = " + sdf.format( ymdh.getTime() ) );
					System.out.println( "dm = " + dm );
					System.out.println( "hh = " + hh );

					psUpdateContractData.setTimestamp( 2, new Timestamp( ymdh.getTimeInMillis() ) );
					psUpdateContractData.executeUpdate();

					psUpdateLogAccount.setInt( 3, dm );
					psUpdateLogAccount.setInt( 4, hh );
					psUpdateLogAccount.executeUpdate();

				
					date.setTimeInMillis( dateP.getTimeInMillis() );
					dateP.add( Calendar.HOUR_OF_DAY, 1 );
				}
				
				// Books the last, partial slice. With start 10:40 and stop 12:15, the loop books
				// 1200 s at hour 10 and 3600 s at hour 11 and leaves date at 12:00; this branch
				// then books 900 s at hour 12, 5700 s in all. date equals the stop only when start
				// and stop are equal, so an empty session books nothing here.
				if( !date.getTime().equals( sesStop ) )
				{
					time = ( sesStop.getTime() - date.getTimeInMillis() )/1000;
				
					psUpdateContractData.setLong( 1, -time );
					psUpdateLogAccount.setLong( 1, time );
					psUpdateLogAccount.setLong( 2, -time );
					
					ymdh = new GregorianCalendar();
					ymdh.setTimeInMillis( date.getTimeInMillis() );
					ymdh.set( Calendar.MINUTE, 0 );
					ymdh.set( Calendar.SECOND, 0 );
					ymdh.set( Calendar.MILLISECOND, 0 );

					dm = ymdh.get( Calendar.DATE );
					hh = ymdh.get( Calendar.HOUR_OF_DAY );
					
					System.out.println( "ymdh = " + sdf.format( ymdh.getTime() ) );
					System.out.println( "dm = " + dm );
					System.out.println( "hh = " + hh );

					psUpdateContractData.setTimestamp( 2, new Timestamp( ymdh.getTimeInMillis() ) );
					psUpdateContractData.executeUpdate();
					
					psUpdateLogAccount.setInt( 3, dm );
					psUpdateLogAccount.setInt( 4, hh );
					psUpdateLogAccount.executeUpdate();
				}
	
				// Zeroing the cost takes the row out of the session_cost<-0.5 selection, so a
				// rerun does not credit it again.
				psUpdateDataLog.setInt( 1, id );
				psUpdateDataLog.executeUpdate();
				con.commit();
			} 								
			rs.close();
		}
		catch( Exception ex )
		{
			// A failure on any row, such as a null start or stop, ends the whole run, and that row's
			// changes are rolled back.
			ex.printStackTrace();
			try
			{
				// If the connection was never obtained, con is null and the exception from this
				// call is ignored.
				con.rollback();
			}
			catch( Exception e )
			{}
		}
	}
}
