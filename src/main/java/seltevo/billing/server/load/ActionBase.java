/*
 * Common base type for the actions in this package, adding no members to the server-wide
 * ActionBase.
 */
package seltevo.billing.server.load;

public abstract class ActionBase extends seltevo.billing.server.ActionBase
{
}
