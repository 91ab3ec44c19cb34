package seltevo.billing.server.load;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;


/**
 * Reads one source row by id and copies its settings into a "source" element under the root node.
 * The columns are written as attributes, and both dates are passed through formatDate.
 */
public class ActionGetSource extends ActionBase {

    public void doAction() throws SQLException {
        int id = getIntParameter("id", -1);
        // A missing or negative id returns before any element is added.
        if ( id < 0 ) return;

	Element source = createElement( rootNode, "source" );
	query = "SELECT title, comment, source_type, host_or_dir, user, pswd, date1, date2 FROM source WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1, id);
	ResultSet rs = ps.executeQuery();
	// With no matching row the element stays without attributes; if several rows matched, each
	// later row would overwrite the attributes of the one before.
	while (rs.next()) {
		source.setAttribute("title", rs.getString(1));
		source.setAttribute("comment", rs.getString(2));
                source.setAttribute("type", rs.getString(3));
                source.setAttribute("host_or_dir", rs.getString(4));
                source.setAttribute("user", rs.getString(5));
                source.setAttribute("pswd", rs.getString(6));
                source.setAttribute("date1", formatDate(rs.getDate(7)));
                source.setAttribute("date2", formatDate(rs.getDate(8)));
	}
	rs.close();
    }
}
