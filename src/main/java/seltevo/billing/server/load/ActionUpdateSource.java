package seltevo.billing.server.load;

import java.sql.SQLException;

/**
 * Creates a source row when id is "new", otherwise updates the row with that id. Both branches
 * share the same parameter checks and the same value rules. An empty title becomes a fixed
 * placeholder, a missing comment becomes an empty string, and host_or_dir holds host when type is
 * "1" and path for any other type.
 */
public class ActionUpdateSource extends ActionBase {

    public void doAction() throws SQLException {
        String id = getParameter("id");
        int mid = getIntParameter("mid", -1);
        String title = getParameter("title");
        String comment = getParameter("comment");
        String typeID = getParameter("type");
        String host = getParameter("host");
        String path = getParameter("path");
        String user = getParameter("login");
        String pswd = getParameter("passwd");
        String date1 = getParameter("date1");
        String date2 = getParameter("date2");
        // id, mid and title are required; a missing mid becomes -1.
        if (id == null || mid == -1 || title == null) return;
        if (typeID == null || user == null || pswd == null) return;
        // At least one of host and path and at least one of the two dates must be sent; the other
        // may stay null.
        if (host == null && path == null) return;
        if (date1 == null && date2 == null) return;

        if( "new".equals(id) ) {
            query = "INSERT INTO source ( mid, title, date1, date2, comment, source_type, host_or_dir, user, pswd ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
            ps = getPreparedStatement(query);
            ps.setInt(1, mid);
            ps.setString(2, title.length()==0 ? "без названия" : title);
            ps.setDate(3, convertSQLDate(date1));
            ps.setDate(4, convertSQLDate(date2));
            ps.setString(5, comment==null ? "" : comment);
            ps.setString(6, typeID);
            // For type "2" sent with only a host, path is null and null is what gets stored.
            ps.setString(7, "1".equals(typeID) ? host : path );
            ps.setString(8, user);
            ps.setString(9, pswd);
            ps.executeUpdate();
        }
        else {
            // mid is checked above but is not written by the update, so an existing source keeps
            // its owner.
            query = "UPDATE source set title=?, date1=?, date2=?, comment=?, source_type=?, host_or_dir=?, user=?, pswd=? WHERE id=?";
            ps = getPreparedStatement(query);
            ps.setString(1, title.length()==0 ? "без названия" : title);
            ps.setDate(2, convertSQLDate(date1));
            ps.setDate(3, convertSQLDate(date2));
            ps.setString(4, comment==null ? "" : comment);
            ps.setString(5, typeID);
            ps.setString(6, "1".equals(typeID) ? host : path );
            ps.setString(7, user);
            ps.setString(8, pswd);
            ps.setString(9, id);
            ps.executeUpdate();
        }
    }
}
