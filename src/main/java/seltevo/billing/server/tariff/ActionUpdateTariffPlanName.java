/*
 * Renames a tariff plan. The update runs only when tpid is non-negative (it defaults to -1 when
 * absent) and a title is given; otherwise nothing happens and no error is reported.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

/**
 * 
 * Изменить наименование тарифного плана.
 */
public class ActionUpdateTariffPlanName extends ActionBase {

    public void doAction() throws SQLException {
        
        int tpid = getIntParameter("tpid", -1);
        String title = getParameter("title");
        
        if ( tpid >=0 && title != null ) {
            query = "UPDATE tariff_plan SET title=? WHERE id=?";
            ps = getPreparedStatement(query);
            ps.setString(1, title);
            ps.setInt(2, tpid);
            ps.executeUpdate();
        }
    }
}
