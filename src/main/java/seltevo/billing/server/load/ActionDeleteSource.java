/*
 * Deletes the source table row whose id is given in the "id" parameter; a missing or negative id
 * does nothing.
 */
package seltevo.billing.server.load;

import java.sql.SQLException;

public class ActionDeleteSource extends ActionBase
{

    public void doAction() throws SQLException
    {

        int id = getIntParameter("id", -1);
        if (id < 0)
        {
            return;
        }
        query = "DELETE FROM source WHERE id=? ";
        ps = getPreparedStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();
    }
}
