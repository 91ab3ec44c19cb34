/*
 * Base WebMenu that keeps the menu's document, the module id and the menu element passed to
 * addItems, builds module settings from the connection, and then calls the subclass's addItems(),
 * whose addItem calls append items tagged with that module id.
 */
package seltevo.billing.server;

import seltevo.billing.server.util.SetupData;

import java.sql.Connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WebMenuBase
  implements WebMenu{

/* ----------------------------------------------- fields */
  private Document doc = null;
  private int mid = 0;
  private Element menu = null;
  protected SetupData moduleSetup;

/* ----------------------------------------------- functions */
  public void addItems(Connection con, Element menu, int mid)
  {
    doc = menu.getOwnerDocument();
    this.mid = mid;
    this.menu = menu;
    this.moduleSetup = new SetupData(con, mid);
    
    addItems();
  }

  /** Функция создания пункта меню */
  protected void addItem(String action, String title, String module){
    // Uses fields set by the public addItems, so it works only while that call is under way or
    // after it.
    Element item = doc.createElement("item");
    item.setAttribute("mid", String.valueOf(mid));
    item.setAttribute("action", action);
    item.setAttribute("title", title);
    item.setAttribute("module", module);
    menu.appendChild(item);
  }

  protected abstract void addItems();
}
