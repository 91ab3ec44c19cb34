/*
 * Runs the scheduled-tasks admin action against a new shell frame and checks that it adds exactly
 * one tab, titled "Scheduled tasks", before the frame is disposed of.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.SetupData;

/** Needs a display (Xvfb in .ci/run). */
public class ActionScheduledTasksTest
{
	@Test
	public void actionAddsTheScheduledTasksTab() throws Exception
	{
		ShellFrame frame = new ShellFrame();
		new ActionScheduledTasks().doAction( frame, new SetupData(), null );
		assertEquals( 1, frame.tabs.getTabCount() );
		assertEquals( "Scheduled tasks", frame.tabs.getTitleAt( 0 ) );
		frame.dispose();
	}
}
