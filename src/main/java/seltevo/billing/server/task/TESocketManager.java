/*
 * Command-line front end for the task executer, built on the inherited SocketManager. The
 * constructor sets a default port and hands the arguments to the inherited executeCommand. The
 * class also supplies the usage text and a startApplication method that creates a TaskExecuter on
 * the chosen port.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.manager.SocketManager;

public class TESocketManager extends SocketManager
{
	public TESocketManager( String[] args )
	{
		// The default is assigned before the arguments are handled, so it is in place by the time
		// any argument processing runs.
		port = 9066;
		executeCommand( args );	
	}

	protected String getHelpMessage()
	{
		StringBuffer sb = new StringBuffer();
		// Help text listing the options -?, -help, -h, -p and -e, along with the command names
		// sent through -e.
		sb.append("\nUsage: [-?|-help] [-h<host>] [-p<port>] -e<command>");
		sb.append("\nParametrs:");
		sb.append("\n\t -?|-help        show this help");
		sb.append("\n\t -h<host>  value of host(127.0.0.1 as default)");
		sb.append("\n\t -p<port>  value of port(9066 as defalut)");
		sb.append("\n\t -e<command>   execution one of the following commands:");
		sb.append("\n\t\t debug=on/off - switch on/off of debugging");
		sb.append("\n\t\t start        - starting the TaskExecuter"); 
		sb.append("\n\t\t status       - show the current status of TaskExecuter");
		sb.append("\n\t\t resume       - make active TaskExecuter");
		sb.append("\n\t\t pause        - suspend of TaskExecuter");
		sb.append("\n\t\t stop         - finishing TaskExecuter");
		sb.append("\n\t\t reload       - reload tasks from database");
		sb.append("\n\nExample1: scheduler.sh -estart");
		sb.append("\nExample2: scheduler.sh -ereload");
		sb.append("\nExample2: scheduler.sh -estop");
		return sb.toString();
	}

	protected void startApplication()
	{
		// Creates the executer on the current port value, which is either 9066 or whatever the
		// inherited argument handling left in port.
		new TaskExecuter( port );
	}

}
