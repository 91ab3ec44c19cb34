/*
 * Lists all tariff plans by id and title, sorted by title, under the name tariffPlans through
 * buildListItem.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

public class ActionListTariffPlans extends ActionBase {
	
	public void doAction() throws SQLException {
		
		query = "SELECT id, title FROM tariff_plan ORDER BY title";
		buildListItem(query, "tariffPlans");
	}
}
