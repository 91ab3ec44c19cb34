package seltevo.billing.module.common;

import javax.swing.JFrame;

/**
 * Stand-in for the plug-in action interface of the administrator's desktop client (not in this tree):
 * the client calls doAction with its main frame and settings.
 */
public interface BillingAction
{
	public void doAction( JFrame frame, SetupData setup, String code );
}
