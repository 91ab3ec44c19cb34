/*
 * Opens the scheduled-tasks editor, built from the given setup data, as a new tab in the shell
 * window; the frame passed in must be a ShellFrame or the cast fails.
 */
package seltevo.billing.server.admin;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.ScheduledTasks;
import seltevo.billing.module.common.BillingAction;
import seltevo.billing.module.common.SetupData;

import javax.swing.JFrame;

public class ActionScheduledTasks implements BillingAction{

public void doAction(JFrame frame, SetupData setup, String code) {

 ((ShellFrame)frame).addTab(new ScheduledTasks(setup));

}

}
