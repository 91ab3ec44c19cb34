/*
 * Switches contract cid between debit and credit balance mode and logs the change with the acting
 * user.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BGContract;

import java.sql.SQLException;

public class ActionUpdateContractMode extends ActionBase {

	public void doAction() throws SQLException {

		int cid = getIntParameter("cid", -1);
		String value = getParameter("value");
		if ( cid < 0 || value == null ) return;

		query = "UPDATE contract SET mode=? WHERE id=?";
		ps = getPreparedStatement(query);
		// Only the exact string "debet" selects debit mode; any other value selects credit.
		ps.setInt(1, "debet".equals(value) ? BGContract.DEBET_BALANCE_MODE : BGContract.CREDIT_BALANCE_MODE);
		ps.setInt(2, cid);
		ps.executeUpdate();

		// Log values are positional: time, user, mode, contract.
		query = "INSERT INTO log_contract_mode VALUES ( now(), ?, ?, ? )";
		ps = getPreparedStatement(query);
		ps.setInt(1,userID);
		ps.setInt(2,("debet".equals(value) ? BGContract.DEBET_BALANCE_MODE : BGContract.CREDIT_BALANCE_MODE) );
		ps.setInt(3,cid);
		ps.executeUpdate();
	}
}
