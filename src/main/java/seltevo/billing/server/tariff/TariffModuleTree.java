/*
 * Builds and runs one tariff tree for a module. load first reads the module's tariff config,
 * decoded as Cp1251, into a map from node type to node class name. It then fetches the tree's
 * items, creates and initialises one node per item by reflection, groups the non-root nodes by
 * parent id and lets the root link its children. The modification time read after loading lets
 * isActual tell whether the stored tree has changed since. Requests go to the root node one at a
 * time.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.CommonUtils;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TariffModuleTree {
  private TariffTreeNode _rootNode;
  private HashMap _typesClasses;
  private int _treeID;
  private int _mid;
  private String _module;
  private long _lmTimeAtInit;

  public TariffModuleTree(String module, int treeID, int mid) {
    _typesClasses = new HashMap();
    // -1 means not loaded, and load leaves it unchanged when the config can't be read.
    _lmTimeAtInit = -1;

    _module = module;
    _treeID = treeID;
    _mid = mid;
  }

  /**
   * Загрузка дерева
   *
   * @param ttb - провайдер данных для дерева
   */
  public void load(TariffTreeBuilder ttb) {
    if (init(ttb, _module)) {
      loadTree(ttb, _treeID, _mid);
      _lmTimeAtInit = ttb.getLastModificationTimeForTree(_treeID, _mid);
    }
  }

  /**
   * ID дерева для модуля
   *
   * @return id дерева
   */
  public int getTreeId() {
    return _treeID;
  }

  /**
   * MID модуля
   *
   * @return mid
   */
  public int getMid() {
    return _mid;
  }

  /**
   * Является ли дерево актуальным
   *
   * @param ttb - провайдер данных для дерева
   * @return результат
   */
  public boolean isActual(TariffTreeBuilder ttb) {
    return _lmTimeAtInit == ttb.getLastModificationTimeForTree(_treeID, _mid);
  }

  private boolean init(TariffTreeBuilder ttb, String module) {
    boolean result = false;
    String refStr = null;

    // Any exception while fetching or decoding the config leaves refStr null, so init returns
    // false and load builds nothing.
    try {
      refStr = new String(
          ttb.getModuleTariffConfig(module),
          "Cp1251");
    } catch (Exception ex) {
    }

    if (refStr != null) {
      loadChildsClasses(CommonUtils.parseDoc(refStr));
      result = true;
    }

    return result;
  }

  private void loadTree(TariffTreeBuilder ttb, int treeID, int mid) {
    Element tree = CommonUtils.newDoc().createElement("tree");
    ttb.addMTreeItems(treeID, mid, tree, true, 0);
    NodeList nl = tree.getElementsByTagName("item");
    int size = nl.getLength();
    HashMap childsByParents = new HashMap();
    for (int i = 0; i < size; i++) {
      Element item = (Element) nl.item(i);
      // A bad id becomes -1, but a bad deep or parent value throws and stops the whole load.
      int id = CommonUtils.parseIntString(item.getAttribute("id"), -1);
      String type = item.getAttribute("type");
      String data = item.getAttribute("data");
      int deep = Integer.parseInt(item.getAttribute("deep"));
      int parent = Integer.parseInt(item.getAttribute("parent"));
      TariffTreeNode node = createNode(type);
      if (node != null) {
        node.init(data, deep, id);

        // Parent 0 marks the root, and a later item with parent 0 replaces an earlier one.
        if (parent == 0) {
          _rootNode = node;
        } else {
          Vector childs = (Vector) childsByParents.get(new Integer(parent));
          if (childs == null) {
            childs = new Vector();
            childsByParents.put(new Integer(parent), childs);
          }
          childs.add(node);
        }
      } else {
        // Such an item is skipped, though nodes naming it as their parent are still grouped under
        // its id.
        System.err.println("Не создан узел: " + type);
      }
    }
    // Load childs
    if (_rootNode != null) {
      _rootNode.loadChilds(childsByParents);
    }
  }

  private void loadChildsClasses(Document doc) {
    if (doc != null) {
      NodeList types = CommonUtils.getElementsByPath(doc, "/data/tree/node");
      int size = types.getLength();
      for (int i = 0; i < size; i++) {
        Element item = (Element) types.item(i);
        String type = item.getAttribute("type");
        String className = item.getAttribute("class2");
        // For a repeated type the later class name wins.
        _typesClasses.put(type, className);
      }
    }
  }

  private TariffTreeNode createNode(String type) {
    TariffTreeNode result = null;
    String className = (String) _typesClasses.get(type);
    if (className != null) {
      try {
        // The class needs a public no-argument constructor; on any failure the stack trace is
        // printed and null is returned.
        result = (TariffTreeNode) Class.forName(className).newInstance();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Обработка запроса
   *
   * @param request - запрос
   */
  public synchronized void processRequest(TariffRequest request) {
    if (_rootNode != null) {
      _rootNode.processRequest(request);
    } else {
      request.addError("Root node for tariff wasn't found!");
    }
  }
}
