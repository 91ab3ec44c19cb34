/*
 * Emits the enabled contract groups, sorted by title, as the groups list built by the inherited
 * buildListItem.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;

public class ActionListGroups extends ActionBase {
	public void doAction() throws SQLException {
		query = "SELECT id, title FROM contract_group WHERE enable = 1 ORDER BY title";
		buildListItem(query, "groups");
	}
}
