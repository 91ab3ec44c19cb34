/*
 * Deletes one contract_service row by id, but only if its date1 lies after the period close date.
 * When no row is deleted, it sets an error status.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteContractService extends ActionBase
{

	public void doAction() throws SQLException {

		int id = getIntParameter("id", -1);

		if (id == -1) 
		{
			return;
		}

		query = "DELETE FROM contract_service WHERE id=? AND date1>?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		ps.setDate(2, convertDateToSQL(periodCloseDate.getTime()));
		if (ps.executeUpdate() == 0) 
		{
			setErrorStatus("Услуга не может быть удалена.");
		}
	}
}
