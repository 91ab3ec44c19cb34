/*
 * Deletes one tariff service by id. Its tariff_condition rows, which reference it through tsid,
 * are removed first, then the tariff_service row itself. A negative id deletes nothing.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionDeleteService extends ActionBase {
	
    public void doAction() throws SQLException {

        int id = getIntParameter("id", -1);
        if (id < 0) {
        	return;
        }

        // удалим все условия услуги
        query = "DELETE FROM tariff_condition WHERE tsid=?";
        ps = getPreparedStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();

        // удалим услугу
        query = "DELETE FROM tariff_service WHERE id=?";
        ps = getPreparedStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();

    }
}
