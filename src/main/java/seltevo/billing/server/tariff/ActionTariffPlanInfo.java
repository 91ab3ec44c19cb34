/*
 * Adds the tariff plan with the given tpid as a list item under rootNode, then appends the
 * services list with a caption entry. A negative tpid does nothing.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionTariffPlanInfo extends ActionBase {

    public void doAction() throws SQLException {

        int tpid = getIntParameter("tpid", -1);
        if (tpid < 0) {
        	return;
        }

		query = "SELECT id, title FROM tariff_plan where id=? order by title";
		ps = getPreparedStatement(query);
		ps.setInt(1, tpid);
		ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            addListItem(rootNode, "tariffPlan", rs.getString(1), rs.getString(2));
        }
        rs.close();

        rootNode.appendChild(getListServices("Все услуги"));
    }
}
