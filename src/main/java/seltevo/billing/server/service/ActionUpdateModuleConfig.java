/*
 * Saves a module configuration text and reports the result as a config element under rootNode
 * carrying title, user, timestamp and id. A missing or non-positive config_id inserts a new
 * module_config row; any other value updates that row. Nothing happens unless mid is zero or more
 * and both title and config are given.
 */
package seltevo.billing.server.service;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Element;

public class ActionUpdateModuleConfig extends ActionBase {
	
	public void doAction() throws SQLException {
		
		int config_id = getIntParameter("config_id", 0);
		int mid = getIntParameter("mid", -1);
		String title = getParameter("title");
		String config = getParameter("config");
		
		if (mid >= 0 && title != null && config != null) {
			Element configElement = createElement(rootNode, "config");
			configElement.setAttribute("title", title);
			configElement.setAttribute("user", userName);
			Date now = new Date();
			Timestamp ts = new Timestamp(now.getTime());
			configElement.setAttribute("dt", formatFullDate(ts));

			if (config_id <= 0) {
				// New configs start with active set to 0, and the element's id comes from
				// lastInsertId() right after this insert.
				query = "INSERT INTO module_config (id, mid, dt, title, uid, config, active) VALUES ( null, ?, now(), ?, ?, ?,0 )";
				ps = getPreparedStatement(query);
				ps.setInt(1, mid);
				ps.setString(2, title);
				ps.setInt(3, userID);
				ps.setString(4, config);
				ps.executeUpdate();
				configElement.setAttribute("id", String.valueOf(lastInsertId()));
			} else {
				query = "UPDATE module_config " + " SET dt=now(), title=?, uid=?, config=? WHERE id=?";
				ps = getPreparedStatement(query);
				ps.setString(1, title);
				ps.setInt(2, userID);
				ps.setString(3, config);
				ps.setInt(4, config_id);
				ps.executeUpdate();
				configElement.setAttribute("id", String.valueOf(config_id));
			}
		}		
	}
}
