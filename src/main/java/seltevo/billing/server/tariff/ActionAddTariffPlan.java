/*
 * Inserts a tariff plan with a fixed default title, then calls getTariffPlan with the id of the
 * new row.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionAddTariffPlan extends ActionBase {
	
    public void doAction() throws SQLException {

        query = "INSERT INTO tariff_plan ( title ) values ( 'New tariff plan' )";
        ps = getPreparedStatement(query);
        ps.executeUpdate();
        getTariffPlan(lastInsertId());

    }
}
