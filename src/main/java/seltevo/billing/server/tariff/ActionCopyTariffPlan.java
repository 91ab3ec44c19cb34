/*
 * Copies a whole tariff plan. The title gets a copy suffix, every tariff_service row of the plan
 * is duplicated under the new plan id, and then each service's tariff_condition rows are
 * duplicated under the new service id. ConditionID pairs collected in the service pass carry each
 * old service id to its new one for the condition pass. Finally getTariffPlan reports the new
 * plan. A tpid of -1 stops at once.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class ActionCopyTariffPlan extends ActionBase {

	public void doAction() throws SQLException {

        int tpid = getIntParameter("tpid", -1);
        if (tpid == -1) {
        	return;
        }

        // If no plan has this id, the title stays empty and a copy with an empty title is still
        // inserted.
        String title = "";
        query="SELECT concat( title, ' ( копия )' ) FROM tariff_plan where id=?";
        ps = getPreparedStatement(query);
        ps.setInt(1, tpid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
        	title = rs.getString(1);
        }
        rs.close();

        query = "INSERT INTO tariff_plan ( title ) values ( ? )";
        ps = getPreparedStatement(query);
        ps.setString(1, title);
        ps.executeUpdate();

        int new_tpid = lastInsertId();

        // добавим записи для услуг
        query = "INSERT INTO tariff_service ( tpid, sid, unit, cost, amount1, amount2, date1, date2, comment, sort, for_time ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        PreparedStatement psInsert = getPreparedStatement(query);
        // Parameter 1 is set once, before the loop, because every copied service belongs to the
        // new plan; only parameters 2 to 11 change per row.
        psInsert.setInt(1, new_tpid);

        Vector serviceID = new Vector();
        query = "SELECT id, sid, unit, cost, amount1, amount2, date1, date2, comment, sort, for_time FROM tariff_service where tpid=?";
        ps = getPreparedStatement(query);
        ps.setInt(1, tpid);
        rs = ps.executeQuery();
        while (rs.next()) {
        	psInsert.setInt(2, rs.getInt(2));
        	psInsert.setInt(3, rs.getInt(3));
        	psInsert.setFloat(4, rs.getFloat(4));
        	psInsert.setLong(5, rs.getLong(5));
        	psInsert.setLong(6, rs.getLong(6));
        	psInsert.setDate(7, rs.getDate(7));
        	psInsert.setDate(8, rs.getDate(8));
        	psInsert.setString(9, rs.getString(9));
        	psInsert.setInt(10, rs.getInt(10));
        	psInsert.setInt(11, rs.getInt(11));
        	psInsert.executeUpdate();
        	// lastInsertId() is read right after each insert so that it returns this service row's
        	// new id, paired here with the source id from column 1.
        	serviceID.addElement(new ConditionID(rs.getInt(1), lastInsertId()));
        }
        rs.close();

        // добавим записи для условий
        query = "INSERT INTO tariff_condition ( tsid, hh, dw, dm, mm ) values ( ?, ?, ?, ?, ? )";
        psInsert = getPreparedStatement(query);

        query = "SELECT hh, dw, dm, mm FROM tariff_condition where tsid=?";
        ps = getPreparedStatement(query);

        // Conditions are copied only after all services exist. Rows are read by the old id
        // (oldId) and inserted under the new id (newId).
        for (int i=0; i < serviceID.size(); i++) {
         	ConditionID cid = (ConditionID)serviceID.elementAt(i);

         	ps.setInt(1, cid.oldId);
         	rs = ps.executeQuery();
             while (rs.next()) {
                 psInsert.setInt(1, cid.newId);
                 psInsert.setInt(2, rs.getInt(1));
                 psInsert.setInt(3, rs.getInt(2));
                 psInsert.setInt(4, rs.getInt(3));
                 psInsert.setInt(5, rs.getInt(4));
                 psInsert.executeUpdate();
             }
             rs.close();
        }

        // получим данные по новому тарифному плану
        getTariffPlan(new_tpid);
    }
}
