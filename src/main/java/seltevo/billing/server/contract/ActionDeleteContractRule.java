/*
 * Empties the contract_delete table: the statement has no WHERE clause, so every row is removed.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionDeleteContractRule extends ActionBase
{

	public void doAction() throws SQLException {

		query = "DELETE FROM contract_delete ";
		ps = getPreparedStatement(query);
		ps.executeUpdate();

	}
}
