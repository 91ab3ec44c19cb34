/*
 * Maps text commands to calls on a TaskExecuter and returns a reply string for each one. The
 * constructor stores the executer and port and then calls the inherited start(). The "stop"
 * command also closes the inherited socket field s and clears the inherited run flag.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.manager.ProcessManager;

public class TEProcessManager extends ProcessManager
{
	private TaskExecuter taskExecuter = null;
	
	public TEProcessManager(TaskExecuter te, int aPort)
	{
		// Both fields are set before start() is called, so anything start() triggers already sees
		// them.
		taskExecuter = te;
		port = aPort;
		System.out.println("Starting TEProccessManager on "+port);
		start();
	}
	
	protected String executeCommand(String command)
	{
		// This reply is kept for any text that matches no branch. Matching is exact and
		// case-sensitive, and a null command throws NullPointerException at the first equals call.
		String result = "TEProccessManager => Unknown command : "+command;
		
		if( command.equals("status") )
		{
			result = taskExecuter.getStatusString();
		}
		else if(command.equals("resume"))
		{
			taskExecuter.setStatus( TaskExecuter.STATUS_WORK );
			result = "ok";
		}
		else if(command.equals("pause"))
		{
			taskExecuter.setStatus( TaskExecuter.STATUS_SUSPENDED );
			result = "ok";
		}
		else if(command.equals("stop"))
		{
			taskExecuter.setStatus(TaskExecuter.STATUS_FINISHED );
			result = "ok";

			try
			{
				// A failure while closing is ignored, so run is still cleared below.
				s.close();
			}
			catch(Exception e)
			{
			}
			run = false;
		}
		else if(command.equals("reload"))
		{
			// The current status is saved and put back after the reload. A paused executer
			// therefore stays paused, and a working one resumes.
			int status = taskExecuter.getStatus();
			taskExecuter.setStatus( TaskExecuter.STATUS_SUSPENDED );
			taskExecuter.reloadTasks();
			result = "ok";
			taskExecuter.setStatus( status );
		}
		else if(command.equals("debug=on"))
		{
			taskExecuter.setDebug( true );
			result = "ok";
		}
		else if(command.equals("debug=off"))
		{
			taskExecuter.setDebug( false );
			result = "ok";
		}
		
		return result;
	}
}
