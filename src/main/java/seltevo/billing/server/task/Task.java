/*
 * Contract for a scheduled job that runs on its own thread. It covers priority, the scheduled
 * time, parameters, status, timing and logging.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.util.SetupData;

import java.util.Calendar;

public interface Task
{
	/**
	 * These equal the Thread constants, so TaskBase can pass them straight to Thread.setPriority.
	 */
	public static final int MAX_PRIORITY = Thread.MAX_PRIORITY;
	public static final int NORMAL_PRIORITY = Thread.NORM_PRIORITY;
	public static final int MIN_PRIORITY = Thread.MIN_PRIORITY;

	/**
	 * Codes returned by getTaskStatus.
	 */
	public static final int STATUS_NOTSTARTED = 0;
	public static final int STATUS_WORKING = 1;
	public static final int STATUS_FINISHED	= 2;
	public static final int STATUS_FINISHED_INTERRUPTED = 4;

	public void setTaskPriority(int value);
	/**
	 * TaskData.startTask calls setTaskPriority, then setExecutingTime, then initTask, and only
	 * then startTask.
	 */
	public void initTask(SetupData setup_data, int task_id, String params);
	public void setExecutingTime(Calendar working_time);
	public void startTask();
	public int getTaskStatus();
	public void interruptTask();
	public void setParams(String value);
	
	public void addErrorString(String value);
	public void addInfoString(String value);
	public void addDebugString(String value);
	
	public Calendar getStartTime();
	public Calendar getFinishTime();
	/**
	 * Milliseconds between start and finish. TaskBase returns 0 until both times are known.
	 */
	public long getWorkingTime();
}
