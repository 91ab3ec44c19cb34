/*
 * Base for scheduled jobs, each running on its own Thread. initTask stores the setup data and
 * parameters, borrows a pooled connection and calls the subclass initTask() hook. run then
 * executes the subclass executeTask() only if that hook succeeded, records the start and finish
 * times, and returns the connection in a finally block. Log lines carry the scheduled time and the
 * task id.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

abstract public class TaskBase extends Thread implements Task
{
	private int status = STATUS_NOTSTARTED;

	private Calendar start_time = null;
	private Calendar finish_time = null;
	private Calendar operating_time = null;

	private int task_id = 0;
	/**
	 * Holds the result of the subclass initTask(). When it is false, run logs an error and skips
	 * executeTask.
	 */
	private boolean initOk = true;

	protected Connection con = null;
	protected SetupData setup = null;
	protected String params = null;
	private Logger logger = Logger.getLogger("scheduler");
	
	public void initTask(SetupData setup_data, int task_id, String params)
	{
		this.task_id = task_id;
		this.setup = setup_data;
		this.params = params;
		// The connection may be null when no pool exists or borrowing fails. It is returned in
		// run's finally block.
		con = setup.getDBConnectionFromPool();
		// The hook runs after con, setup and params are set, so it can use all of them.
		initOk = initTask();
	}
		
	public void run()
	{
		try
		{
			if( initOk )
			{
				start_time = new GregorianCalendar();
				status = STATUS_WORKING;
				executeTask();
				finish_time = new GregorianCalendar();
				// For example, a start at 10:00:00.000 and a finish at 10:00:01.250 log "time=1250
				// ms.".
				addInfoString("time="+(finish_time.getTimeInMillis()-start_time.getTimeInMillis())+" ms.");
				status = STATUS_FINISHED;
			}
			else
				addErrorString("Task init error!");
		}
		finally
		{
			// The connection is returned on every path, so a failed init or a task that throws
			// still gives it back.
			setup.returnConToPool( con );
		}
	}

	public void setTaskPriority(int value)
	{
		setPriority(value);
	}

	public void setExecutingTime(Calendar working_time)
	{
		// The calendar is cloned so that later changes to the caller's calendar do not move this
		// task's scheduled time.
		operating_time = (Calendar)working_time.clone();
	}

	public void startTask()
	{
		// Thread.start runs run() on a new thread. A second call throws
		// IllegalThreadStateException.
		start();
	}
		
	public void interruptTask()
	{
		// interrupt only sets the thread's interrupt flag, and executeTask has to notice it. If
		// executeTask then returns normally, run overwrites finish_time and sets STATUS_FINISHED.
		interrupt();
		status = STATUS_FINISHED_INTERRUPTED;
		finish_time = new GregorianCalendar();
	}

	public Calendar getStartTime()
	{
		return start_time;
	}

	public Calendar getFinishTime()
	{
		return finish_time;
	}

	public long getWorkingTime()
	{
		// Returns 0 until run has set both times, for example before the thread starts or when
		// init failed.
		if( finish_time == null ) return 0;
		if( start_time == null ) return 0;
		return finish_time.getTime().getTime() - start_time.getTime().getTime();
	}
	
	public int getTaskStatus()
	{
		return status;
	}

	protected Calendar getOperatingTime()
	{
		return operating_time;	
	}
		
	public void addErrorString(String value)
	{
		// getAllAppenders lists only the appenders attached directly to the "scheduler" logger.
		// Messages are dropped when it has none of its own.
		if( logger.getAllAppenders().hasMoreElements() ) logger.error(getLogMessage(value));
	}

	public void addInfoString(String value)
	{
		if( logger.getAllAppenders().hasMoreElements() ) logger.info(getLogMessage(value));
	}
	
	public void addDebugString(String value)
	{
		if( logger.getAllAppenders().hasMoreElements() ) logger.debug(getLogMessage(value));
	}
	
	private String getLogMessage(String msg)
	{
		StringBuffer sb = new StringBuffer("[ ");
		// This produces a prefix such as "[ 14:05:00; 17 ] " from the scheduled time and the task
		// id.
		sb.append(TimeUtils.format(operating_time, "HH:mm:ss"));
		sb.append("; ");
		sb.append(task_id);
		sb.append(" ] ");
		sb.append(msg);
		
		return sb.toString();
	}
	
	public void setParams(String value)
	{
		params = value;
	}
	
	/**
	 * Subclass hooks. Returning false from initTask stops run from calling executeTask, and
	 * executeTask does the work using con, setup and params.
	 */
	protected abstract boolean initTask();
	protected abstract void executeTask();
}
