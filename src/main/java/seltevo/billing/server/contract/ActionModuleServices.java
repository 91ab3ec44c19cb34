/*
 * Appends to the root whatever getListServicesFromModule builds for the mid parameter.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

/**
 * Класс выдаёт список услуг модуля
 * 
 */
public class ActionModuleServices extends ActionBase {

	public ActionModuleServices() {
		super();
	}

	public void doAction() throws SQLException {
		// An absent mid is passed on as -1; no check is made here.
		int mid = getIntParameter("mid", -1);

		rootNode.appendChild(getListServicesFromModule(mid));
	}

}
