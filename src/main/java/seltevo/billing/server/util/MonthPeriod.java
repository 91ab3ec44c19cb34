/*
 * Holds a year, a month and a first and last day within it, starting out as today for both days,
 * and formats either day as dd.MM.yyyy.
 */
package seltevo.billing.server.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthPeriod
{
	private int year;
	private int month;
	private int day_from;
	private int day_to;
	

	public MonthPeriod()
	{	
		GregorianCalendar now = new GregorianCalendar();
		this.year = now.get( Calendar.YEAR );
		// Calendar.MONTH counts from 0, so 1 is added to keep month in 1 to 12.
		this.month = now.get( Calendar.MONTH ) + 1;
		this.day_from = now.get( Calendar.DATE );
		this.day_to = now.get( Calendar.DATE );
	}
	
	public void setData( int year, int month, int day_from, int day_to )
	{
		this.year = year;
		this.month = month;
		this.day_from = day_from;
		this.day_to = day_to;
	}
	
	public String getDate1()
	{
		return getDate( day_from );
	}
	
	public String getDate2()
	{
		return getDate( day_to );
	}
	
	private String getDate( int day )
	{
		StringBuffer sb = new StringBuffer();
		// Day and month get a leading zero below 10, so day 5 of month 3 gives "05.03." followed
		// by the unpadded year.
		sb.append( day < 10 ? "0" + day : String.valueOf( day ) );
		sb.append( "." );
		sb.append( month < 10 ? "0" + month : String.valueOf( month ) );
		sb.append( "." );
		sb.append( year );
		return sb.toString();
	}
	
	public int getYear()
	{
		return year;
	}
	
	public int getMonth()
	{
		return month;
	}
	
	public int getDayFrom()
	{
		return day_from;
	}
	
	public int getDayTo()
	{
		return day_to;
	}
}
