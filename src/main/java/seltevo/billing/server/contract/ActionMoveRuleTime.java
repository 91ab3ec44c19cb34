/*
 * Swaps the contents of two contract_delete_time rows, id1 and id2, while each keeps its id. Both
 * rows are fetched before the first write, so neither update reads the other's output.
 */
package seltevo.billing.server.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionMoveRuleTime extends ActionBase{

    public void doAction() throws SQLException{
	int id1 = getIntParameter("id1",-1);
	int id2 = getIntParameter("id2",-1);

	if((id1<0)||(id2<0))
	    return;

	// The six selected columns map position for position onto the six SET parameters; parameter 7
	// is the row written to.
	query = "SELECT name, date1, date2, time, gr, comment FROM contract_delete_time  WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1,id1);
	ResultSet rs1 = ps.executeQuery();

	ps = getPreparedStatement(query);
	ps.setInt(1,id2);
	ResultSet rs2 = ps.executeQuery();

	query="UPDATE contract_delete_time SET name=?, date1=?, date2=?, time=?, gr=?, comment=? WHERE id=?";
	PreparedStatement ps2 = getPreparedStatement(query);
	if(rs1.next()){
	    ps2.setString(1,rs1.getString(1));
	    ps2.setDate(2,rs1.getDate(2));
	    ps2.setDate(3,rs1.getDate(3));
	    ps2.setString(4,rs1.getString(4));
	    ps2.setString(5,rs1.getString(5));
	    ps2.setString(6,rs1.getString(6));
	    ps2.setInt(7,id2);
	    ps2.executeUpdate();
	}
	// A missing row on either side leaves both rows untouched, since the one update that runs
	// names the absent id.
	if(rs2.next()){
	    ps2.setString(1,rs2.getString(1));
	    ps2.setDate(2,rs2.getDate(2));
	    ps2.setDate(3,rs2.getDate(3)); 
	    ps2.setString(4,rs2.getString(4));
	    ps2.setString(5,rs2.getString(5));
	    ps2.setString(6,rs2.getString(6));
	    ps2.setInt(7,id1);
	    ps2.executeUpdate();
	}
    }

}
