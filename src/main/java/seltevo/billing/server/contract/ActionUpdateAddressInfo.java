/*
 * Saves, replaces or removes one address value (parameter pid) of contract cid in
 * contract_parameter_type_2. When setup value house.need_check is 1 and a positive flat is given,
 * it refuses an address that another contract already uses, writing an error status and text into
 * rootNode. hid 0 deletes the row. Any other hid first tries an UPDATE and inserts when no row
 * matched.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionUpdateAddressInfo extends ActionBase {

	public void doAction() throws SQLException {
		int pid = getIntParameter("pid", -1);
		int cid = getIntParameter("cid", -1);
		int flat = getIntParameter("flat", -1);
		int pod = getIntParameter("pod", -1);
		int floor = getIntParameter("floor", -1);
		int hid = getIntParameter("hid", -1);
		String comment = getParameter("comment", "");
		String address = getParameter("address", "");
		int need_check = setup.getIntValue("house.need_check", 0);

		// Missing parameters default to -1. hid 0 passes this check because it means delete, and
		// flat, pod and floor may stay -1 and are stored as given.
		if ( pid < 0 || cid < 0 || hid == -1 ) return;

		if ( need_check == 1 ) {
			// A flat of 0 or a missing flat skips the check, so addresses without a flat never
			// collide.
			if ( flat > 0 ) {
				query = "SELECT count(*) FROM contract_parameter_type_2 WHERE " +
						" cid!=? " +
						" AND hid=? AND flat=?";
				ps = getPreparedStatement(query);
				ps.setInt(1,cid);
				ps.setInt(2,hid);
				ps.setInt(3,flat);
				ResultSet rs = ps.executeQuery();
				// The count leaves out cid itself, so re-saving a contract's own address passes;
				// it does not filter by pid.
				if ( rs.next() && rs.getInt(1) > 0) {
					rootNode.setAttribute("status","error" );
					rootNode.appendChild( rootNode.getOwnerDocument().createTextNode("Такой адрес уже используется") );
					return;
				}
				rs.close();
			}
		}

		// hid == 0 removes the address, otherwise it is updated or inserted
		if ( hid ==  0 ) {
			query = "DELETE FROM contract_parameter_type_2 WHERE cid=? AND pid=?";
			ps = getPreparedStatement(query);
			ps.setInt(1,cid);
			ps.setInt(2,pid);
			ps.executeUpdate();
		} else {
			query = "UPDATE contract_parameter_type_2 SET hid=?, " +
					" flat=?, " +
				    " pod=?, floor=?, address=?, comment=? WHERE cid=? AND pid=?";
			ps = getPreparedStatement(query);
			ps.setInt(1,hid);
			ps.setInt(2,flat);
			ps.setInt(3, pod);
			ps.setInt(4, floor);
			ps.setString(5, address);
			ps.setString(6,comment);
			ps.setInt(7,cid);
			ps.setInt(8,pid);
			// executeUpdate returns the matched row count; 0 means the contract has no row for
			// this pid yet.
			if ( ps.executeUpdate() == 0 ){
				query = "INSERT INTO contract_parameter_type_2 ( cid, pid, hid, flat, " +
						" pod, floor, address, comment) " +
						"VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
				ps = getPreparedStatement(query);
				ps.setInt(1,cid);
				ps.setInt(2,pid);
				ps.setInt(3,hid);
				ps.setInt(4,flat);
				ps.setInt(5,pod);
				ps.setInt(6,floor);
				ps.setString(7,address);
				ps.setString(8,comment);
				ps.executeUpdate();
			}
		}

	}
}
