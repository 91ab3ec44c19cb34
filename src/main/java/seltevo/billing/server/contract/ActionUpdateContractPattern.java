/*
 * Creates or updates a contract pattern and replaces its service list. pid, title, mode, services
 * and groups are required, and tariff, parameter and firm must not be negative; limit, face and
 * dtl default to 0. pid "new" inserts and takes the generated id, while any other pid updates that
 * row and deletes its old service links. Then one service row is inserted for each comma-separated
 * value, under the final pid.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BGContract;

import java.sql.SQLException;
import java.util.Vector;

public class ActionUpdateContractPattern extends ActionBase {

	public void doAction() throws SQLException {
		String pid = getParameter("pid");
		int limit = getIntParameter("limit", 0);
		String mode = getParameter("mode");
		int face = getIntParameter("face", 0);
		String title = getParameter("title");
		int tariff = getIntParameter("tariff", -1);
		String groups = getParameter("groups");
		String services = getParameter("services");
		int parameter = getIntParameter("parameter", -1);
		int firm = getIntParameter("firm", -1);
		int dtl = getIntParameter("dtl", 0);

		if ( pid == null || title == null || mode == null || services == null ||
			tariff < 0 || groups == null || parameter < 0 || firm < 0 ) return;

		Vector serviceValues = parseString(services, ",");
		Vector groupValues = parseString(groups, ",");
		// The group ids are packed by the inherited packValues into one long, which is stored in
		// the groups column.
		long group = packValues(groupValues, 0);

		if ( "new".equals(pid) ) {
			query = "INSERT INTO contract_pattern " +
						"( title, closesumma, tpid, groups, mode, pgid, pfid, fc, dtl ) " +
						"VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
			ps = getPreparedStatement(query);
			ps.setString(1, title);
			ps.setInt(2, limit);
			ps.setInt(3, tariff);
			ps.setLong(4, group);
			// Only the exact mode "debet" gives debit mode; anything else gives credit.
			ps.setInt(5, "debet".equals(mode) ? BGContract.DEBET_BALANCE_MODE : BGContract.CREDIT_BALANCE_MODE);
			ps.setInt(6, parameter);
			ps.setInt(7, firm);
			ps.setInt(8, face);
			ps.setInt(9,dtl);
			ps.executeUpdate();
			// The new id is read right after the insert and before any service rows are written,
			// so the services below attach to the new pattern.
			pid = "" + lastInsertId();
		} else {
			query = "UPDATE contract_pattern SET title=?, closesumma=?, tpid=?, " +
					"groups=?, mode=?, pgid=?, pfid=?, fc=?, dtl=? WHERE id=?";
			ps = getPreparedStatement(query);
			ps.setString(1, title);
			ps.setInt(2, limit);
			ps.setInt(3, tariff);
			ps.setLong(4, group);
			ps.setInt(5, "debet".equals(mode) ? BGContract.DEBET_BALANCE_MODE : BGContract.CREDIT_BALANCE_MODE);
			ps.setInt(6, parameter);
			ps.setInt(7, firm);
			ps.setInt(8, face);
			ps.setInt(9,dtl);
			// pid is bound as text, so any value other than "new" goes to the WHERE clause
			// unchanged.
			ps.setString(10, pid);
			ps.executeUpdate();
			// Service
			query = "DELETE FROM contract_pattern_services WHERE pid=?";
			ps = getPreparedStatement(query);
			ps.setString(1, pid);
			ps.executeUpdate();
		}

		query = "INSERT INTO contract_pattern_services VALUES ( ?, ? )";
		ps = getPreparedStatement(query);
		ps.setString(1, pid);
		// The statement is prepared once, and one executeUpdate runs per service value.
		for(int i=0; i<serviceValues.size(); i++) {
			ps.setString(2, (String)serviceValues.elementAt(i));
			ps.executeUpdate();
		}

	}
}
