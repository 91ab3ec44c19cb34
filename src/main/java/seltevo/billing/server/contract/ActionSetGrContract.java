/*
 * Writes the pgid parameter into the pgid column of contract cid. The update is skipped when cid
 * is -1 or pgid is negative.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionSetGrContract extends ActionBase{
	public void doAction() throws SQLException{
	 	int pgid=getIntParameter("pgid",-1);
		int cid=getIntParameter("cid", -1);
		if(cid==-1)return;
		if(pgid<0)return;
		
		query = "UPDATE contract SET pgid=? WHERE id=?";
		ps = getPreparedStatement(query);
	       	ps.setInt(1, pgid);
		ps.setInt(2, cid);
		ps.executeUpdate();
	}
}
