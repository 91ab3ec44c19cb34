/*
 * Builds the admin shell's menu and toolbar into the response root. doAction first stamps the
 * closed-period date and, when known, the firm title as root attributes; then menuBar and toolBar
 * each parse an XML file from the classpath and append its root element, so the menu always comes
 * before the toolbar. menuBar also expands two placeholder elements into one item per row of the
 * module table. Both builders catch every exception and print its stack trace, so a missing or
 * unparsable resource just leaves that part out of the response.
 */
package seltevo.billing.server.admin;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Загружает меню из xml и расширяет файл дочерними узлами для модулей.
 * Также возвращает дату закрытия расчетного периода.
 */
public class ActionMenuAndToolBar extends ActionBase {

    public void doAction() throws SQLException {
        rootNode.setAttribute("date", formatDate(periodCloseDate.getTime()));
        String firmTitle = setup.getLM().getFirmTitle();
        // A null firm title leaves the attribute off rather than writing an empty one.
        if (firmTitle!=null)
            rootNode.setAttribute("firmTitle", firmTitle);

        menuBar();
        toolBar();
    }

   private void menuBar() throws SQLException {
        DocumentBuilderFactory dFactory;
        DocumentBuilder docBuilder = null;

        try {
            dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            docBuilder = dFactory.newDocumentBuilder();

            URL url = ActionMenuAndToolBar.class.getResource("/data/menu.xml");

            Document doc = docBuilder.parse(url.toString());

            Element menuBar = doc.getDocumentElement();
            NodeList modulesList = menuBar.getElementsByTagName("modules");
            // getElementsByTagName searches all descendants in document order, so only the first
            // modules element anywhere under the root is used; without one, no config items are
            // added.
            Element  modules = (modulesList!=null && modulesList.getLength()>0) ? (Element)modulesList.item(0) : null;
            NodeList reportsList = menuBar.getElementsByTagName("reports");
            Element  reports = (reportsList!=null && reportsList.getLength()>0) ? (Element)reportsList.item(0) : null;

            query = "SELECT id, title, package_client FROM module ORDER BY title";
            ps = getPreparedStatement(query);
            ResultSet rs = ps.executeQuery();
            // Rows arrive sorted by title and each new item is inserted just before its
            // placeholder, so the items end up in title order in front of it.
            while (rs.next()) {
                Element menuItem = doc.createElement("menuItem");
                menuItem.setAttribute("mid", rs.getString(1));
                menuItem.setAttribute("title", rs.getString(2));
                String packageClient = rs.getString(3);
                if (modules!=null) {
                    menuItem.setAttribute("className", packageClient + ".ActionServiceConfig");
                    modules.getParentNode().insertBefore(menuItem, modules);
                }
                if (reports!=null) {
                    // The deep clone copies mid and title (and the config className if one was
                    // set), and setAttribute then replaces className; for package_client "p.q" the
                    // two items get "p.q.ActionServiceConfig" and "p.q.ActionServiceReport".
                    Element reportItem = (Element)menuItem.cloneNode(true);
                    reportItem.setAttribute("className", packageClient + ".ActionServiceReport");
                    reports.getParentNode().insertBefore(reportItem, reports);
                }
            }
            rs.close();
            // The placeholders are removed only after the loop, because every insertBefore used
            // them as its anchor.
            if (modules!=null)
                modules.getParentNode().removeChild(modules);
            if (reports!=null)
                reports.getParentNode().removeChild(reports);
            // importNode copies the tree into the response document, since nodes from the parsed
            // document cannot be appended there directly; nothing is appended if any earlier step
            // threw.
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(menuBar, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void toolBar() throws SQLException {
        DocumentBuilderFactory dFactory;
        DocumentBuilder docBuilder = null;

        try {
            dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            docBuilder = dFactory.newDocumentBuilder();

            URL url = ActionMenuAndToolBar.class.getResource("/data/toolbar.xml");

            Document doc = docBuilder.parse(url.toString());

            Element toolBar = doc.getDocumentElement();
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(toolBar, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
