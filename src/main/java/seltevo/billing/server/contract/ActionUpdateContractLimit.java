package seltevo.billing.server.contract;

import seltevo.billing.server.util.Utils;

import java.sql.SQLException;

public class ActionUpdateContractLimit extends ActionBase {

	public void doAction() throws SQLException {

		int cid =getIntParameter("id", -1);
		// The limit update and the lock use the id parameter.
		if (cid<1) return;
		updateData("contract","closesumma");

		Utils.updateLock(request, cid, userID);

		// The log entry is written for the same contract. It is skipped when value is missing, but
		// the limit update above has already run.
		int id = getIntParameter("id", -1);
		String value = getParameter("value");
		if ( id < 0 || value == null ) return;

		query = "INSERT INTO log_contract_limit ( dt, uid, nvalue, cid ) " +
				"VALUES ( now(), ?, ?, ? )";
		ps = getPreparedStatement(query);
		ps.setInt(1,userID);
		ps.setString(2, value);
		ps.setInt(3, id);
		ps.executeUpdate();
	}
}
