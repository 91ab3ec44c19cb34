package seltevo.billing.module.admin;

import javax.swing.JLabel;
import javax.swing.JPanel;

import seltevo.billing.module.common.SetupData;

/**
 * Stand-in for the scheduled-tasks panel of the administrator's desktop client (not in this tree):
 * an empty panel named as its tab.
 */
public class ScheduledTasks extends JPanel
{
	public ScheduledTasks( SetupData setup )
	{
		setName( "Scheduled tasks" );
		add( new JLabel( "Scheduled tasks" ) );
	}
}
