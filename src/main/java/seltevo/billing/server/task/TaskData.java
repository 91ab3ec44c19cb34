/*
 * One schedule entry holding month, day, hour and weekday masks, a minute bitmask, a class name, a
 * priority and parameters. canWork tests a moment against the entry. startTask creates the named
 * class by reflection, configures it through the Task interface and starts its thread.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;

import java.util.Calendar;

public class TaskData
{
	private int task_id = 0;

	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int day_of_week = 0;
	/**
	 * Bit n set means minute n, and 0 means any minute. For example, (1L<<0)|(1L<<30) allows
	 * minutes :00 and :30.
	 */
	private long min = 0;

	private String class_name = null;
	private int priority = 0;
	private String params = null;
	
	public TaskData(int month, int day, int hour, int day_of_week, long min)
	{
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.day_of_week = day_of_week;
		this.min = min;
	}

	public void setTaskId(int value)
	{
		task_id = value;
	}

	public int getTaskId()
	{
		return task_id;
	}

	public String getClassName()
	{
		return class_name;
	}

	public void setClassName(String value)
	{
		class_name = value;
	}

	public void setPriority(int value)
	{
		priority = value;
	}

	public int getPriority()
	{
		return priority;
	}
	
	public void startTask(Calendar time, SetupData setup)
	{
		try
		{
			// The class needs a public no-argument constructor. Any reflection or cast failure is
			// printed below and no task starts.
			Task task = (Task)(Class.forName(getClassName())).newInstance();
			
			if( task != null )
			{
				int prior = getPriority();
				// Priority 2 becomes MAX (10), 1 becomes NORMAL (5), and any other value becomes
				// MIN (1).
				task.setTaskPriority( prior == 2 ? Task.MAX_PRIORITY : prior == 1 ? Task.NORMAL_PRIORITY : Task.MIN_PRIORITY );
				// Each task gets its own copy of the time.
				task.setExecutingTime( (Calendar)time.clone() );
				task.initTask( setup, getTaskId(), params );
				task.startTask();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean canWork(Calendar time)
	{
		// At 14:30, bit 30 is tested. A minute mask holding 1L<<30 gives a non-zero result, so the
		// entry runs if the other masks match.
		return TimeUtils.checkMasks(time, hour, day_of_week, month, day) && (min == 0 || (min & (1L<<(time.get(Calendar.MINUTE))))>0);
	}

	public void setParams(String value)
	{
		params = value;
	}
}
