/*
 * Runs list, add, delete or rename on whatever table the table parameter names, which is expected
 * to have an id column and a title column. list writes item elements, and add reports the new
 * row's id on the root. Nothing happens when the table parameter is absent, when tableExists
 * rejects it, or when the command is not recognised.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Универсальный класс для работы таблицы с двуми полями id, title.
 */
public class ActionPairsFromTable extends ActionBase {

    public void doAction() throws SQLException {
        String table = getParameter("table");
        String title = getParameter("title");
        // Without a command parameter the action lists the table.
        String command = getParameter("command", "list");

        if (table!=null && tableExists(table)) {
            if (command.equals("list")) {
                Element list = createElement(rootNode, "list");
                // SELECT * is read by position, so column 1 must be the id and column 2 the title
                // for each item to come out right.
                query = "SELECT * FROM " + table + " ORDER BY title";
                ResultSet rs = getPreparedStatement(query).executeQuery();
                while (rs.next()) {
                    Element item = createElement(list, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("value", rs.getString(2));
                }
            } else if (command.equals("add")) {
                query = "INSERT INTO " + table + " ( title ) VALUES (?) ";
                ps = getPreparedStatement(query);
                ps.setString(1, title);
                ps.executeUpdate();
                // lastInsertId is read right after the insert to return the generated key.
                int id = lastInsertId();
                rootNode.setAttribute("id", String.valueOf(id));
            } else if (command.equals("delete")) {
                int id = getIntParameter("id", -1);
                // A missing id falls back to -1, so delete and rename silently do nothing; id 0 is
                // also ignored.
                if (id>0) {
                    query = "DELETE FROM " + table + " WHERE id=?";
                    ps = getPreparedStatement(query);
                    ps.setInt(1, id);
                    ps.executeUpdate();
                }
            } else if (command.equals("rename")) {
                int id = getIntParameter("id", -1);
                if ((id>0) && (title!=null)) {
                    query = "UPDATE " + table + " SET title=? WHERE id=?";
                    ps = getPreparedStatement(query);
                    ps.setString(1, title);
                    ps.setInt(2, id);
                    ps.executeUpdate();
                }
            }
        }
    }
}
