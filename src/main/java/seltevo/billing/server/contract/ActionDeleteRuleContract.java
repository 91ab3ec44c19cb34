/*
 * Deletes one contract_delete rule by id. A negative id, including the default -1 for a missing
 * parameter, does nothing.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteRuleContract extends ActionBase
{

	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);

		if (id < 0) 
		{
			return;
		}

		query = "DELETE FROM contract_delete WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();

	}
}
