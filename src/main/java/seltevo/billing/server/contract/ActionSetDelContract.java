/*
 * Sets the del column of contract cid to the del parameter. Only a cid of -1, its default, blocks
 * the update, while any negative del stops it.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionSetDelContract extends ActionBase{
    public void doAction() throws SQLException{
	int del = getIntParameter("del", -1);
	int cid = getIntParameter("cid", -1);
	if (cid == -1)
	    return;
	if (del < 0)
	    return;

	query = "UPDATE contract SET del=? WHERE id =?";
	ps = getPreparedStatement(query);
	ps.setInt(1, del);
	ps.setInt(2, cid);
	ps.executeUpdate();
	    
    }
}
