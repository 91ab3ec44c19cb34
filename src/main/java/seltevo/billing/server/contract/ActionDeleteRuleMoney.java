/*
 * Deletes one contract_delete_money rule by id. A negative id, including the default -1 for a
 * missing parameter, does nothing.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteRuleMoney extends ActionBase
{

	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);

		if (id < 0) 
		{
			return;
		}

		query = "DELETE FROM contract_delete_money WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();

	}
}
