package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionSaveModuleTariffTree extends ActionBase {

    public void doAction() throws SQLException {

        int mid = getIntParameter("mid", -1);
        String xml_data = getParameter("data");

        if (mid > 0 && xml_data != null) {
            String query = null;

            // Saved as the catalogue of the module's name, where the tree loader reads it; an unknown mid saves nothing.
            // The bytes are Cp1251, as the tree loader and the client read them.
            query = "REPLACE INTO tariff_tree_config ( module, data ) SELECT name, ? FROM module WHERE id=?";
            ps = getPreparedStatement(query);
            try {
                ps.setBytes(1, xml_data.getBytes("Cp1251"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new SQLException(ex.toString());
            }
            ps.setInt(2, mid);
            ps.executeUpdate();

        }
    }
}
