package seltevo.billing.server.load;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Returns the id and title of each source of a mid as "item" entries under a "sources" element,
 * sorted by title.
 */
public class ActionSourceList extends ActionBase
{

    public void doAction()
        throws SQLException
    {
        int mid = getIntParameter("mid", -1);
        if (mid == -1)
            return;
        Element sources = createElement(rootNode, "sources");
        query = "SELECT id, title FROM source WHERE mid=? ORDER BY title";
        ps = getPreparedStatement(query);
        ps.setInt(1, mid);
        // The loop has no body: its update step adds one list item for the current row, and
        // rs.next() runs before each one.
        for (ResultSet rs = ps.executeQuery(); rs.next(); addListItem(sources, "item", rs.getString(1), rs.getString(2)));
    }
}
