/*
 * Mail-package subclass of the server-level WebActionBase that adds no members.
 */
package seltevo.billing.server.mail;

public abstract class WebActionBase extends seltevo.billing.server.WebActionBase
{
}
