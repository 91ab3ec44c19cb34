/*
 * Saves one service row of a tariff plan from request parameters and then rebuilds its tariff
 * conditions. Missing required input ends the action silently. The id "new" inserts a row, and any
 * other id updates the existing row. Both branches finish by passing the row id and tc to
 * insertTariffCondition.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;
import java.util.Date;

/**
 * 
 * Модификация услуги в тарифном плане
 */
public class ActionUpdateService extends ActionBase {

    public void doAction() throws SQLException {
        
        String id = getParameter("id");
        // tpid and sid default to -1, the marker the guard below tests for when the parameter is
        // absent.
        int tpid = getIntParameter("tpid", -1);
        int sid = getIntParameter("sid", -1);
        String cost = getParameter("cost");
        // unit defaults to 1, so an absent unit passes the unit < 1 check; an explicit 0 or a
        // negative value does not.
        int unit = getIntParameter("unit", 1);
        long amount1 = getLongParameter("amount1", 0);
        long amount2 = getLongParameter("amount2", 0);
        int for_time = getIntParameter("for_time", 0);
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment");
        int sort = getIntParameter("sort", 0);
        String tc = getParameter("tc");
        // The guards return without any error response, so a caller cannot tell a rejected request
        // from a saved one.
        if ( id == null || tpid == -1 || sid == -1 ) {
            return;
        }
        if ( cost == null || unit < 1 ) { 
            return;
        }
        // The literal "new" selects insertion; every other id is bound as a string into the
        // update's WHERE clause.
        if ( "new".equals(id) ) {
            
            query = "INSERT INTO tariff_service ( tpid, sid, cost, unit, amount1, amount2," +
            		" for_time, date1, date2, comment, sort ) " +
            		"values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
            
            ps = getPreparedStatement(query);
            
            ps.setInt(1, tpid);
            ps.setInt(2, sid);
            ps.setString(3, cost);
            ps.setInt(4, unit);
            ps.setLong(5, amount1);
            ps.setLong(6, amount2);
            ps.setInt(7, for_time);
            ps.setDate(8, convertDateToSQL(date1));
            ps.setDate(9, convertDateToSQL(date2));
            // A null comment is stored as an empty string in both branches rather than as SQL
            // NULL.
            ps.setString(10, comment == null ? "" : comment);
            ps.setInt(11, sort);
            
            ps.executeUpdate();
            
            // The generated key is converted to a String so insertTariffCondition takes the same
            // type as in the update branch.
            insertTariffCondition(String.valueOf(lastInsertId()), tc);
        }
        else {
            // The update does not touch tpid, so a service row never moves to another plan; tpid
            // is still required by the guard.
            query = "UPDATE tariff_service " +
                    "set sid=?, cost=?, unit=?, amount1=?, amount2=?, for_time=?," +
            		" date1=?, date2=?, comment=?, sort=? " +
            		"where id=?";
            
            ps = getPreparedStatement(query);
            
            ps.setInt(1, sid);
            ps.setString(2, cost);
            ps.setInt(3, unit);
            ps.setLong(4, amount1);
            ps.setLong(5, amount2);
            ps.setInt(6, for_time);
            ps.setDate(7, convertDateToSQL(date1));
            ps.setDate(8, convertDateToSQL(date2));
            ps.setString(9, comment == null ? "" : comment);
            ps.setInt(10, sort);
            ps.setString(11, id);
            
            ps.executeUpdate();
            
            // Existing conditions of this row are deleted before the new set is inserted, which
            // turns the save into a replacement. Without the delete, each save would add to the
            // old conditions.
            query = "DELETE FROM tariff_condition where tsid=?";

            ps = getPreparedStatement(query);

            ps.setString(1, id);

            ps.executeUpdate();
            
            insertTariffCondition( id, tc );
        }
    }
}
