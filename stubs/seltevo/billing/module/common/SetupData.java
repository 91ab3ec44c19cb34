package seltevo.billing.module.common;

/**
 * Stand-in for the settings holder of the administrator's desktop client (not in this tree);
 * the client hands it to its actions and panels.
 */
public class SetupData
{
}
