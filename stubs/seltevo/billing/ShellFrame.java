package seltevo.billing;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import seltevo.billing.module.common.SetupData;

/**
 * Stand-in for the main frame of the administrator's desktop client (not in this tree): a frame with
 * tabs. Its main does the host's part for one action: makes the frame, calls the action named by the
 * first argument (default admin.ActionScheduledTasks) and shows the frame.
 */
public class ShellFrame extends JFrame
{
	public JTabbedPane tabs = new JTabbedPane();

	public ShellFrame()
	{
		super( "Billing" );
		getContentPane().add( tabs );
		setSize( 640, 480 );
		setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	}

	public void addTab( JComponent panel )
	{
		tabs.addTab( panel.getName(), panel );
	}

	public static void main( String[] args ) throws Exception
	{
		String name = args.length > 0 ? args[0] : "seltevo.billing.server.admin.ActionScheduledTasks";
		ShellFrame frame = new ShellFrame();
		( (seltevo.billing.module.common.BillingAction)Class.forName( name ).newInstance() ).doAction( frame, new SetupData(), null );
		frame.setVisible( true );
	}
}
