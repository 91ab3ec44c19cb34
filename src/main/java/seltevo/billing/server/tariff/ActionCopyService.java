/*
 * Duplicates one tariff_service row, given by tpsid, together with its tariff_condition rows. The
 * conditions are read first and packed into a string. The service row is then copied with every
 * column unchanged, including tpid, so the copy stays in the same plan. Finally
 * insertTariffCondition attaches the packed conditions to the id from lastInsertId("service"). A
 * negative tpsid does nothing.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionCopyService extends ActionBase {

    public void doAction() throws SQLException {

       int tpsid = getIntParameter("tpsid", -1);
       if (tpsid < 0) {
           return;
       }

       // получим список условий
       StringBuffer buf = new StringBuffer();
       query = "SELECT hh, dw, dm, mm FROM tariff_condition WHERE tsid=?";
       PreparedStatement psSelect = getPreparedStatement(query);
       psSelect.setInt(1, tpsid);
       ResultSet rs = psSelect.executeQuery();
       while (rs.next()) {
           // Each condition is packed as hh_dw_dm_mm, and conditions are joined with '-'; rows
           // (8,1,0,0) and (20,0,0,0) give "8_1_0_0-20_0_0_0".
           if (buf.length() > 0) {
               buf.append('-');
           }
           buf.append(rs.getInt(1)); buf.append('_');
           buf.append(rs.getInt(2)); buf.append('_');
           buf.append(rs.getInt(3)); buf.append('_');
           buf.append(rs.getInt(4));
       }
       rs.close();

       // добавим услугу
       query = "INSERT INTO tariff_service ( tpid, sid, unit, cost, amount1, amount2, date1, date2, comment, sort, for_time ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
       PreparedStatement psInsert = getPreparedStatement(query);

       query = "SELECT tpid, sid, unit, cost, amount1, amount2, date1, date2, comment, sort, for_time FROM tariff_service WHERE id=?";
       psSelect = getPreparedStatement(query);
       psSelect.setInt(1, tpsid);
       rs = psSelect.executeQuery();
       while (rs.next()) {
           psInsert.setInt(1, rs.getInt(1));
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
       }
       // tpsid now holds the new service id, because the source id is not needed after this point.
       tpsid = lastInsertId("service");

       // добавим условия для услуги
       insertTariffCondition(String.valueOf(tpsid), buf.toString());

   }
}
