package seltevo.billing.server.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Static date helpers: formatting, parsing, SQL conversions and schedule mask checks.
 */
public class TimeUtils
{
	/**
	 * A null date gives "".
	 */
	public static String format( Date date, String pattern )
	{
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}


	public static String format( Calendar time, String pattern )
	{
		return time == null ? "" : format( time.getTime(), pattern );
	}


	/**
	 * Strict parse; null, unparsable or impossible dates (e.g. "00.00.0000") give null.
	 */
	public static Calendar parseCalendar( String value, String pattern )
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat( pattern );
			sdf.setLenient( false );
			return converDateToCalendar( sdf.parse( value ) );
		}
		catch( Exception e )
		{
			return null;
		}
	}


	/**
	 * Request date "dd.MM.yyyy"; null or bad text gives null.
	 */
	public static Calendar convertStringToCalendar( String value )
	{
		return parseCalendar( value, "dd.MM.yyyy" );
	}


	public static Calendar convertFullStringToCalendar( String value )
	{
		return parseCalendar( value, "dd.MM.yyyy HH:mm:ss" );
	}


	/**
	 * SQL date text "yyyy-MM-dd"; null gives "".
	 */
	public static String convertCalendarToDateString( Calendar time )
	{
		return format( time, "yyyy-MM-dd" );
	}


	public static String convertCalendarToDateTimeString( Calendar time )
	{
		return format( time, "yyyy-MM-dd HH:mm:ss" );
	}


	public static Calendar converDateToCalendar( Date date )
	{
		if( date == null ) return null;
		Calendar result = new GregorianCalendar();
		result.setTime( date );
		return result;
	}


	public static java.sql.Date convertCalendarToSqlDate( Calendar time )
	{
		return time == null ? null : new java.sql.Date( time.getTimeInMillis() );
	}


	public static Timestamp convertCalendarToTimestamp( Calendar time )
	{
		return time == null ? null : new Timestamp( time.getTimeInMillis() );
	}


	public static java.sql.Date convertDateToSQL( Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}


	/**
	 * "dd.MM.yyyy" to an SQL date; null or bad text gives null.
	 */
	public static java.sql.Date convertSQLDate( String value )
	{
		Calendar time = convertStringToCalendar( value );
		return convertCalendarToSqlDate( time );
	}


	public static String formatFullDate( Timestamp time )
	{
		return format( time, "dd.MM.yyyy HH:mm:ss" );
	}


	/**
	 * Zeroes minutes, seconds and milliseconds; the hour is kept.
	 */
	public static void clear_MIN_MIL_SEC( Calendar time )
	{
		time.set( Calendar.MINUTE, 0 );
		time.set( Calendar.SECOND, 0 );
		time.set( Calendar.MILLISECOND, 0 );
	}


	/**
	 * Whether time falls on the day of last or before it, whatever its hour: last is a whole day.
	 */
	public static boolean onOrBeforeDay( Calendar time, Calendar last )
	{
		return format( time, "yyyyMMdd" ).compareTo( format( last, "yyyyMMdd" ) ) <= 0;
	}


	/**
	 * Each mask 0 means any value, otherwise the bit of the time's value must be set. Bits: hour h
	 * is bit h, day of week Sunday..Saturday are bits 0..6 (as the tariff SQL pow(2,dayofweek-1)),
	 * month January..December bits 0..11, day of month d is bit d-1.
	 */
	public static boolean checkMasks( Calendar time, int hourMask, int dayOfWeekMask, int monthMask, int dayOfMonthMask )
	{
		return checkBit( hourMask, time.get( Calendar.HOUR_OF_DAY ) )
			&& checkBit( dayOfWeekMask, time.get( Calendar.DAY_OF_WEEK ) - 1 )
			&& checkBit( monthMask, time.get( Calendar.MONTH ) )
			&& checkBit( dayOfMonthMask, time.get( Calendar.DAY_OF_MONTH ) - 1 );
	}


	private static boolean checkBit( int mask, int bit )
	{
		return mask == 0 || (mask & (1 << bit)) != 0;
	}
}
