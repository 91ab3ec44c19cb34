package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionSaveModuleTariffTree extends ActionBase {

    public void doAction() throws SQLException {

        int mid = getIntParameter("mid", -1);
        String xml_data = getParameter("data");

        if (mid > 0 && xml_data != null) {
            String query = null;

            // Only updates an existing row; if module_tariff_tree has no row for mid, nothing is
            // saved.
            query = "UPDATE module_tariff_tree SET data=? WHERE mid=?";
            ps = getPreparedStatement(query);
            ps.setString(1, xml_data);
            ps.setInt(2, mid);
            ps.executeUpdate();

        }
    }
}
