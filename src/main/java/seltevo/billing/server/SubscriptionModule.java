/*
 * Appends two "item" elements to the given node, with ids made from the module id plus a
 * subscription number and titles for a short and a detailed balance; for mid 7 the ids are "7_1"
 * and "7_2".
 */
package seltevo.billing.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Пример реализации интерфейса {@link Subscription}
 */
public class SubscriptionModule implements Subscription
{
  public void getSubscriptionList( int mid, Node maillist )
  { Element item= null;

    // Created through the node's own document, because DOM only accepts children from the same
    // owner document.
    item= maillist.getOwnerDocument().createElement( "item" );
    item.setAttribute( "id", mid + "_1" );     //  mid+"_"+№ подписки
    item.setAttribute( "title", "Баланс (краткий)" );
    maillist.appendChild( item );

    item= maillist.getOwnerDocument().createElement( "item" );
    item.setAttribute( "id", mid + "_2" );     //  mid+"_"+№ подписки
    item.setAttribute( "title", "Баланс (развернутый)" );
    maillist.appendChild( item );
  }
}
