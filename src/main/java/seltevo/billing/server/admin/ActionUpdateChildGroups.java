/*
 * Replaces the child list of group gid in user_group_entry. It deletes every row whose
 * parent_gr_code is gid, then inserts one row per comma-separated child code.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**Апдейтит таблицу user_group_entry
 * параметрами подкодов
 */
public class ActionUpdateChildGroups extends ActionBase {


    public void doAction() throws SQLException {

        int gid = getIntParameter("gid", -1);
        String childs = getParameter("childs");
        // An empty childs string passes this test and leaves the group with no children.
        if (gid>0 && childs!=null) {
            query = "DELETE FROM user_group_entry WHERE parent_gr_code=?";
            ps = getPreparedStatement(query);
            ps.setInt(1, gid);
            ps.executeUpdate();

            query = "INSERT INTO user_group_entry (gr_code, parent_gr_code) VALUES (?, ?)";
            ps = getPreparedStatement(query);
            // A bound parameter keeps its value across executions, so the parent is set once and
            // only the child code changes per row.
            ps.setInt(2, gid);
            StringTokenizer st = new StringTokenizer(childs, ",");
            while (st.hasMoreTokens()) {
                String childCode = st.nextToken().trim();
                // "3, 7,,9" yields children 3, 7 and 9, because tokens are trimmed and empty ones
                // skipped; a non-numeric token throws NumberFormatException after the earlier rows
                // are already written.
                ps.setInt(1, Integer.parseInt(childCode));
                ps.executeUpdate();
            }
        }

    }

}
