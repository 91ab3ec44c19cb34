package seltevo.billing.server.load;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Lists the sources of a mid as table/data/row elements, ordered by title. Each row holds the id
 * in f0, the title in f1, a validity period built by period from date1 and date2 in f2, and the
 * comment in f3.
 */
public class ActionSourceInfo extends ActionBase
{

    public void doAction()
        throws SQLException
    {
        int mid = getIntParameter("mid", -1);
        // Only a missing mid, which becomes -1, is rejected here; other negative values still run
        // the query.
        if (mid == -1)
            return;
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        query = "SELECT id, title, comment, date1, date2 FROM source WHERE mid=? ORDER BY title";
        ps = getPreparedStatement(query);
        ps.setInt(1, mid);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            Element row = createElement(data, "row");
            row.setAttribute("f0", rs.getString(1));
            row.setAttribute("f1", rs.getString(2));
            row.setAttribute("f2", period(rs.getDate(4), rs.getDate(5)));
            // f3 takes column 3, the comment, and f2 comes from columns 4 and 5.
            row.setAttribute("f3", rs.getString(3));
        }

        rs.close();
    }
}
