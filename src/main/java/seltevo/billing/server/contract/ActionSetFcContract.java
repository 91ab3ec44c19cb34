/*
 * Sets the fc column of contract cid to the fc parameter. A cid of -1 or a negative fc makes it a
 * no-op.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionSetFcContract extends ActionBase{
	public void doAction() throws SQLException{
    	 	int fc=getIntParameter("fc",-1);
		int cid=getIntParameter("cid", -1);
		if(cid==-1)return;
		if(fc<0)return;

		query = "UPDATE contract SET fc=? WHERE id =?";
		ps = getPreparedStatement(query);
		ps.setInt(1, fc);
		ps.setInt(2, cid);
		ps.executeUpdate();

	}
}
