/*
 * Deletes one contract_tariff row by id, but only if its date1 lies after periodCloseDate. When no
 * row is affected, it sets the error status.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.TimeUtils;

import java.sql.SQLException;

public class ActionDeleteContractTariffPlan extends ActionBase
{

	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);

		if (id == -1) 
		{
			return;
		}

		query = "DELETE FROM contract_tariff WHERE id=? and date1>?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		// The close date is bound as a string produced by TimeUtils, not as a SQL date value.
		ps.setString(2, TimeUtils.convertCalendarToDateString(periodCloseDate));
		if (ps.executeUpdate() == 0) 
		{
			setErrorStatus("Услуга не может быть удалена.");
		}
	}
}
