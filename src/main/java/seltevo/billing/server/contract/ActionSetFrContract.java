/*
 * Writes the pfid parameter into the pfid column of contract cid. The update is skipped when cid
 * is -1 or pfid is negative.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionSetFrContract extends ActionBase{
	public void doAction() throws SQLException{
		int fr=getIntParameter("pfid",-1);
		int cid=getIntParameter("cid", -1);
		if(cid==-1)return;
		if(fr<0)return;
		
		query = "UPDATE contract SET pfid=? WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, fr);
		ps.setInt(2, cid);
		ps.executeUpdate();
	}
}
