/*
 * Deletes a tariff plan only when no contract_tariff row refers to it; otherwise it sets an error
 * status asking to delete those contracts first and leaves the plan in place.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionDeleteTariffPlan extends ActionBase {
	
    public void doAction() throws SQLException {

		int tpid = getIntParameter("tpid", -1);
		if (tpid < 0) {
			return;
		}

		int c = 0;
		query="SELECT count(*) as c FROM contract_tariff WHERE tpid=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, tpid);
		ResultSet rs = ps.executeQuery();
		// count(*) returns a single row, so c ends up as the number of referencing contracts.
		while (rs.next()) {
			c = rs.getInt(1);
		}
		rs.close();

		if (c > 0) {
			setErrorStatus("Тарифный план не может быть удален, так как есть договора ссылающиеся на него. Удалите сначала их.");
			return;
		}

		query = "DELETE FROM tariff_plan WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, tpid);
		ps.executeUpdate();
    }
	
}
