/*
 * Appends the serviceInfo result for the given id, then the services list with a prompt entry, to
 * rootNode.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionServiceInfo extends ActionBase {
	
    public void doAction() throws SQLException {

        int id = getIntParameter("id", -1);
        rootNode.appendChild(serviceInfo(id));
        rootNode.appendChild(getListServices("Выберите услугу"));

    }
}
