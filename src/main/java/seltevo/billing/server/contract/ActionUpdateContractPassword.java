/*
 * Stores the digest of a new password for contract cid and logs which user changed it.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.util.Utils;

import java.sql.SQLException;

public class ActionUpdateContractPassword extends ActionBase {

	public void doAction() throws SQLException {

		int cid = getIntParameter("cid", -1);
		String value = getParameter("value");
		if ( cid < 0 || value == null ) return;

		query = "UPDATE contract SET pswd=? WHERE id=?";
		ps = getPreparedStatement(query);
		// The digest from Utils.getDigest is written, never the plain value.
		ps.setString(1, Utils.getDigest(value));
		ps.setInt(2, cid);
		int row = ps.executeUpdate();
		// No log entry is made when cid matched no contract.
		if ( row > 0 ) {
			query = "INSERT INTO log_contract_pswd VALUES ( now(), ?, ? )";
			ps = getPreparedStatement(query);
			ps.setInt(1,userID);
			ps.setInt(2,cid);
			ps.executeUpdate();
		}
	}
}
