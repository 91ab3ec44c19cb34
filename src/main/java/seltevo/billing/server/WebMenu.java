/*
 * Hook that lets a module add items to a menu element.
 */
package seltevo.billing.server;

import java.sql.Connection;

import org.w3c.dom.Element;

public interface WebMenu{
  public void addItems(Connection con, Element menu, int mid);
}
