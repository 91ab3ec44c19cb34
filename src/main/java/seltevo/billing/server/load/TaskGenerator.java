/*
 * Queues and removes hourly jobs in two tables: task_load rows hold an hour timestamp, a source id
 * in the param column and a fixed count, and task_proccess rows hold a mid, an hour and a source
 * id. Public entry points take a date and a vector of hour strings, set each valid hour 0..23 on
 * one calendar and pass it to an add or delete helper chosen by the action code. The "all"
 * variants first query the source table for ids whose date window covers the day, optionally
 * filtered by mid, and repeat the single-id step for each id. Every statement is prepared once by
 * initTask on the shared connection and then reused, so initTask must succeed before any other
 * method runs.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.CommonUtils;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class TaskGenerator extends TaskBase
{
	/**
	 * Written into the count column of each task_load row inserted here; the param column receives
	 * the source id instead.
	 */
	private static final int DEFAULT_PARAM = 3;

	/**
	 * Action codes for loadTask, loadTaskAll and both processTask overloads; any other value makes
	 * those loops skip every hour without error.
	 */
	public static final int ACTION_ADD = 0;
	public static final int ACTION_DEL = 1;
	

	/**
	 * Returns source ids whose optional date1..date2 window contains the bound day; a null bound
	 * leaves that side open.
	 */
	private PreparedStatement psSelectSourceList = null;
  /**
   * Same window query as psSelectSourceList, restricted to a single mid as the third parameter.
   */
  private PreparedStatement psSelectSourceListMid = null;

	private PreparedStatement psInsertTaskLoad = null;
	private PreparedStatement psInsertTaskProccess = null;

	private PreparedStatement psDeleteTaskProccess = null;
  private PreparedStatement psDeleteTaskLoad = null;

	
  private PreparedStatement psInsertLabelSet = null;

	/**
	 * Prepares nothing; con must be set and initTask run before any load or process method,
	 * otherwise the statement fields are still null.
	 */
	public TaskGenerator()
	{
	}

	/**
	 * The connection is stored before initTask because every statement is prepared on con; the
	 * boolean result of initTask is ignored.
	 */
	public TaskGenerator( Connection con )
	{
		this.con= con;
		initTask();
	}
	
	/**
	 * Queues load tasks for every source active on the hour before the operating time, e.g. an
	 * operating time of 10:25 gives 09:25, which loadTaskAdd truncates to 09:00.
	 */
	protected void executeTask()
	{
		Calendar time = getOperatingTime();
		
		time.add( Calendar.HOUR_OF_DAY, -1 );

		loadTaskAdd( time );
	}

	/**
	 * If a prepare throws, the statements before it stay prepared, the later ones stay null, the
	 * trace is printed and false is returned.
	 */
	protected boolean initTask()
	{
		String query = null;
		
		try
		{
			query = "SELECT id FROM source WHERE ( isNull(date1) or date1<=? ) AND ( isNull(date2) or date2>=? )";
			psSelectSourceList = con.prepareStatement( query );

      query = "SELECT id FROM source WHERE ( isNull(date1) or date1<=? ) AND ( isNull(date2) or date2>=? ) and mid=?";
      psSelectSourceListMid = con.prepareStatement( query );

			query = "INSERT INTO task_load ( dt, param, count ) VALUES ( ?, ?, ? )";
			psInsertTaskLoad = con.prepareStatement( query );
			
			query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
			psInsertTaskProccess = con.prepareStatement( query );

			query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";
			psDeleteTaskProccess = con.prepareStatement( query );

      query = "DELETE FROM task_load WHERE dt=? AND param=?";
      psDeleteTaskLoad = con.prepareStatement( query );

			return true;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Задание на обновление (удаление) всех счетчиков для группы sourceID
	 * hours - список часов в сутках (0..23)
	 */
	public void loadTask( int action, Date date, int sourceID, Vector hours )
	{
		

		// The calendar starts at date and only its hour field is overwritten per entry; minutes
		// and seconds are cleared later by the helpers.
		if ( date == null || hours == null )
			return;
		
		Calendar calendar = new GregorianCalendar();
			calendar.setTime( date);

			for ( int h=0; h<hours.size(); h++ )
			{
				// Unlike loadTaskAll and processTask, the element is not trimmed before parsing;
				// each element must be a String or the cast throws.
				int hh = CommonUtils.parseIntString( (String)hours.elementAt( h ), -1 );

				// The default -1 and any value outside 0..23 are skipped, e.g. "7" queues 07:00
				// while "24" is ignored; a duplicate hour is handled twice.
				if ( hh > -1 && hh < 24 )
				{
					// One calendar is reused for every entry because clearMinSecMillisec works on
					// a clone, so the helpers never change it.
					calendar.set( Calendar.HOUR_OF_DAY, hh );

					switch( action ) 
					{
						case ACTION_ADD:
							
							loadTaskAdd( calendar, sourceID );
							break;
						case ACTION_DEL:
							
							loadTaskDelete( calendar, sourceID );
							break;
					}
				}
			}
		}

	/**
	 * Задание на обновление (удаление) всех счетчиков для MID
	 * hours - список часов в сутках (0..23)
	 */
	public void loadTaskAll( int action, Date date, int mid, Vector hours )
	{
		if ( date == null || hours == null )
			return;
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTime( date);

		for ( int h=0; h<hours.size(); h++ )
		{
			// Surrounding spaces are removed before parsing; a null element throws
			// NullPointerException here.
			String hValue = ((String)hours.elementAt(h)).trim();
			int hh = CommonUtils.parseIntString( hValue, -1 );

			if ( hh > -1 && hh < 24 )
			{
				calendar.set( Calendar.HOUR_OF_DAY, hh );

				switch( action ) 
				{
				case ACTION_ADD:
					loadTaskAllAdd( calendar, mid );					
					break;
					
				case ACTION_DEL:					
					loadTaskAllDelete( calendar, mid );
					break;
				}
			}
		}
	}

	/**
	 * Добавление задания, на обновление всех счетчиков
	 */
	public void loadTaskAdd( Calendar date )
	{		
		if ( date == null )
			return;

		try
		{
			// The day for the window query comes from the untruncated calendar; only the date part
			// matters to that query.
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );

			psSelectSourceList.setDate( 1, sqlDate );
			psSelectSourceList.setDate( 2, sqlDate );

			ResultSet rs = psSelectSourceList.executeQuery();
			while( rs.next() ) 
			{
				// Each returned source id gets its own insert; an exception stops the loop and
				// keeps the inserts already made.
				loadTaskAdd( date, rs.getInt(1) );
			}
			rs.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
	}

	/**
	 * Добавление задания, на обновление счетчика
	 * @param date - дата и время таска
	 * @param sourceID - идентификатор группы счетчиков
	 */
	public void loadTaskAdd( Calendar date, int sourceID )
	{		
		if ( date == null )
			return;
		
		try
		{
			// Truncates a copy to the hour, e.g. 14:37:12.500 becomes 14:00:00.000, so every task
			// for that hour shares one timestamp.
			date = clearMinSecMillisec( date );

			psInsertTaskLoad.setTimestamp( 1, new Timestamp( date.getTime().getTime() ) );
			psInsertTaskLoad.setInt( 2, sourceID );
			psInsertTaskLoad.setInt( 3, DEFAULT_PARAM );
			psInsertTaskLoad.executeUpdate();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Добавление задания, на обновление всех счетчиков
	 * @param date - дата и время таска
	 * @param mid - идентификатор модуля
	 */
	public void loadTaskAllAdd( Calendar date, int mid )
	{		
		if ( date == null )
			return;

		try
		{
			// Taken before truncation; the window query only needs the day.
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );

			date = clearMinSecMillisec( date );
			Timestamp time = new Timestamp( date.getTime().getTime() );

			// Timestamp and count are bound once; a prepared statement keeps its parameters
			// between executions, so only parameter 2 is rebound for each source row.
			psInsertTaskLoad.setTimestamp( 1, time );
			psInsertTaskLoad.setInt( 3, DEFAULT_PARAM );

			psSelectSourceListMid.setDate( 1, sqlDate );
			psSelectSourceListMid.setDate( 2, sqlDate );
			psSelectSourceListMid.setInt( 3, mid );			
			ResultSet rs = psSelectSourceListMid.executeQuery();

			while( rs.next() )
			{
				psInsertTaskLoad.setInt( 2,  rs.getInt( 1 ) );
				psInsertTaskLoad.executeUpdate();
			}
			
			rs.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}		
	}

	/**
	 * Удаление задания, на обновление счетчика
	 * @param date - дата и время таска
	 * @param source_id - идентификатор группы счетчиков
	 */
	public void loadTaskDelete( Calendar date, int source_id )
	{
		if ( date == null )
			return;
		try 
		{
			// Removes every task_load row at that hour for the source, whatever its count value.
			date = clearMinSecMillisec( date );
			Timestamp time = new Timestamp( date.getTime().getTime() );

			psDeleteTaskLoad.setTimestamp( 1, time );
      psDeleteTaskLoad.setInt( 2, source_id );
      
      psDeleteTaskLoad.executeUpdate();
    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	/**
	 * Удаление задания, на обновление всех счетчиков
	 * @param date - дата и время таска
	 * @param mid - идентификатор модуля
	 */
	public void loadTaskAllDelete( Calendar date, int mid )
	{		
		if ( date == null )
			return;

		try
		{
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );

			date = clearMinSecMillisec( date );
			Timestamp time = new Timestamp( date.getTime().getTime() );

			// Bound once for all rows; only the source id in parameter 2 changes inside the loop
			// below.
			psDeleteTaskLoad.setTimestamp( 1, time );

			psSelectSourceListMid.setDate( 1, sqlDate );
			psSelectSourceListMid.setDate( 2, sqlDate );
			psSelectSourceListMid.setInt( 3, mid );
				
			ResultSet rs = psSelectSourceListMid.executeQuery();
			while( rs.next() )
			{
				psDeleteTaskLoad.setInt( 2, rs.getInt( 1 ) );
				psDeleteTaskLoad.executeUpdate();
			}

			rs.close();
		}
		catch ( Exception e )
		{		
			e.printStackTrace();
		}		
	}

	
	/**
	 * Задание на обработку(удаление) счетчиков группы sourceID для MID
	 * hours - список часов в сутках (0..23)
	 */
	public void processTask( int action, Date date, int mid, int sourceID, Vector hours )
	{
		if ( date== null || hours == null )
			return;

		Calendar calendar = new GregorianCalendar();
		calendar.setTime( date );

		for ( int h=0; h<hours.size(); h++ )
		{
			// Trimmed before parsing, and as in the other loops the default -1 fails the 0..23
			// check below.
			String value = ((String)hours.elementAt(h)).trim();
			int hh = CommonUtils.parseIntString( value, -1 );

			if ( hh > -1 && hh < 24 )
			{
				calendar.set( Calendar.HOUR_OF_DAY, hh );
				
				switch( action )
				{
				case ACTION_ADD:
					
					processTaskAdd( calendar, mid, sourceID );					
					break;
					
				case ACTION_DEL:
					
					processTaskDelete( calendar, mid, sourceID );					
					break;
				}
			}
		}
	}
	
	/**
	 * Задание на обработку(удаление) всех счетчиков для MID
	 * hours - список часов в сутках (0..23)
	 */
	public void processTask( int action, Date date, int mid, Vector hours )
	{
		if ( date== null || hours == null )
			return;
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTime( date );

		for ( int h=0; h<hours.size(); h++ )
		{
			String value = ((String)hours.elementAt(h)).trim();
			int hh = CommonUtils.parseIntString( value, -1 );
		
			if ( hh > -1 && hh < 24 )
			{
				calendar.set( Calendar.HOUR_OF_DAY, hh );
				
				switch( action )
				{
					case ACTION_ADD:
						
						processTaskAdd( calendar, mid );					
						break;
					case ACTION_DEL:
						
						processTaskDelete( calendar, mid );					
						break;
				}
			}
		}
	}

	/**
	 * Добавление задания, на обработку всех счетчиков
	 */
	public void processTaskAdd( Calendar date, int mid )
	{		
		if ( date== null )
			return;
		
		try
		{
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );

			psSelectSourceListMid.setDate( 1, sqlDate );
			psSelectSourceListMid.setDate( 2, sqlDate );
			psSelectSourceListMid.setInt( 3, mid );

			ResultSet rs = psSelectSourceListMid.executeQuery();

			while( rs.next() )
			{
				// Each active source id of this mid becomes the param of its own task_proccess row
				// for the same hour.
				processTaskAdd( date, mid, rs.getInt( 1 ) );
			}
			rs.close();
		}
		catch ( Exception e )
		{		
			e.printStackTrace();
		}		
	}

	/**
	 * Добавление задания, на обработку
	 * @param date - дата и время таска
	 * @param mid - идентификатор модуля
	 * @param param - идентификатор группы счетчиков
	 */
	public void processTaskAdd( Calendar date, int mid, int param )
	{		
		if ( date== null )
			return;
		
		try
		{
			// Truncation to the hour keeps inserts and processTaskDelete matching on the same
			// timestamp.
			date = clearMinSecMillisec( date );
			
			psInsertTaskProccess.setInt( 1, mid );
			psInsertTaskProccess.setTimestamp( 2, new Timestamp( date.getTime().getTime() ) );
			psInsertTaskProccess.setInt( 3, param );
			psInsertTaskProccess.executeUpdate();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}		
	}

	/**
	 * Удаление задания, на обработку всех счетчиков
	 * @param date - дата и время таска
	 * @param mid - идентификатор модуля
	 */
	public void processTaskDelete( Calendar date, int mid )
	{		
		if ( date== null )
			return;

		try
		{
			java.sql.Date sqlDate = new java.sql.Date( date.getTime().getTime() );
			
			psSelectSourceListMid.setDate( 1, sqlDate );
			psSelectSourceListMid.setDate( 2, sqlDate );
			psSelectSourceListMid.setInt( 3, mid );
								
			ResultSet rs = psSelectSourceListMid.executeQuery();
			while( rs.next() )
			{
				// Deletes the rows for the source ids active on that day, so a task whose source
				// has since left its window is not removed here.
				processTaskDelete( date, mid, rs.getInt( 1 ) );
			}

			rs.close();
		}
		catch ( Exception e )
		{		
			e.printStackTrace();
		}		
	}

	/**
	 * Удаление задания, на обработку
	 * @param date - дата и время таска
	 * @param mid - идентификатор модуля
	 * @param param - идентификатор группы счетчиков
	 */
	public void processTaskDelete( Calendar date, int mid, int param )
	{		
		if ( date== null )
			return;
		try
		{
			// Must truncate exactly like processTaskAdd, otherwise the dt equality in the delete
			// would miss the inserted row.
			date = clearMinSecMillisec( date );
			Timestamp time = new Timestamp( date.getTime().getTime() );

			psDeleteTaskProccess.setInt( 1, mid );
			psDeleteTaskProccess.setTimestamp( 2, time );
			psDeleteTaskProccess.setInt( 3, param );
			psDeleteTaskProccess.executeUpdate();
	    }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Возвращает значение даты в которой обнулены 
	 * значения минут, секунд и милисекунд
	 */
	private Calendar clearMinSecMillisec( Calendar time )
	{
		// Works on a clone so the caller's calendar keeps its minutes; cleared fields read back as
		// 0 when the calendar recomputes its time.
		Calendar dateHH = (Calendar)time.clone();

		dateHH.clear( Calendar.MILLISECOND );
		dateHH.clear( Calendar.SECOND );
		dateHH.clear( Calendar.MINUTE );

		return dateHH;
	}	
}
