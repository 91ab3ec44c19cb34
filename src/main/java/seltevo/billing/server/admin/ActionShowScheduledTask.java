/*
 * Writes one item per scheduled task, together with its class title, under table/data, mapping the
 * columns to attributes f0 to f9 for display.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionShowScheduledTask extends ActionBase {

    public void doAction() throws SQLException {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The inner join leaves out any task whose class_id has no scheduled_class row; with no
        // ORDER BY, row order is the database's.
        query = "SELECT t1.title, t2.id, t2.status, t2.mm, t2.hh, t2.dm, t2.dw, t2.min,  t2.date1, t2.date2, t2.prior FROM scheduled_tasks as t2, scheduled_class as t1 WHERE  t1.id = t2.class_id";
        ps = getPreparedStatement(query);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Element element = createElement(data, "item");
            element.setAttribute("f0", rs.getString(2));
            element.setAttribute("f1", rs.getString(1));
            element.setAttribute("f2", period(rs.getDate(9), rs.getDate(10)));
            // f3 to f5 take mm, dm and dw with flag 1, while f6 and f7 take hh and min with flag
            // 0; indexes follow the SELECT list, where title is 1 and id is 2.
            element.setAttribute("f3", convertor(rs.getLong(4),1));
            element.setAttribute("f4", convertor(rs.getLong(6),1));
            element.setAttribute("f5", convertor(rs.getLong(7),1));
            element.setAttribute("f6", convertor(rs.getLong(5),0));
            element.setAttribute("f7", convertor(rs.getLong(8),0));
            element.setAttribute("f8", rs.getInt(3) == 1 ? "работает" : "не работает");
            // Priority 0 is minimal, 1 normal, and any other value, such as 2 or 5, maximal;
            // getInt gives 0 for SQL NULL, so a null priority shows as minimal.
            element.setAttribute("f9", rs.getInt(11) ==0 ? "минимальный" : rs.getInt(11) ==1 ? "нормальный" : "максимальный");

        }
        rs.close();
    }

}
