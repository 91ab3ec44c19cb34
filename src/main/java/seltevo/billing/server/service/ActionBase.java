/*
 * Shared parent for the service package actions. It adds nothing to the general action base.
 */
package seltevo.billing.server.service;

public abstract class ActionBase extends seltevo.billing.server.ActionBase
{

    
}
