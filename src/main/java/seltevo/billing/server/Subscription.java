package seltevo.billing.server;

import org.w3c.dom.Node;

/**
 * Метод предназначен для формирования списка событий, на которых можно "подписаться",
 * то есть получать уведомления по электронной почте.
 */
public interface Subscription
{
  public void getSubscriptionList( int mid, Node maillist );
}
