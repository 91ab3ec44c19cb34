/*
 * Creates or renames a module record from request parameters. With id "new" plus a base module
 * name and title, it copies the base module's server and client packages from installed_modules
 * into a new module row and reads the generated id back. It then loads the class named by the
 * server package plus ".Module" and runs init and install on the shared connection. Any other id
 * just rewrites that row's title.
 */
package seltevo.billing.server.service;

import seltevo.billing.server.ApplicationModule;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionUpdateModule extends ActionBase {

	@Override
	public void doAction() throws SQLException {

		String id = getParameter("id");
		String baseModule = getParameter("baseModule");
		String title = getParameter("title");

		if (id != null) {
			if ("new".equals(id) && baseModule != null && title != null) {
				query = "SELECT pack_server, pack_client FROM installed_modules WHERE name=?";
				ps = getPreparedStatement(query);
				ps.setString(1, baseModule);
				ResultSet rs = ps.executeQuery();

				String packServer = null;
				String packClient = null;
				// When no installed_modules row matches the name, nothing is inserted or
				// installed.
				if (rs.next()) {
					packServer = rs.getString(1);
					packClient = rs.getString(2);

					query = "INSERT INTO module ( title, package_client, package_server, name ) VALUES ( ?, ?, ?, ? )";
					ps = getPreparedStatement(query);
					ps.setString(1, title);
					ps.setString(2, packClient);
					ps.setString(3, packServer);
					ps.setString(4, baseModule);
					ps.executeUpdate();
					
					query = "SELECT last_insert_id()";
					ps = getPreparedStatement(query);
					rs = ps.executeQuery();
					// Stays 0 if last_insert_id() yields no row, and that 0 is passed to install.
					int mid = 0;
					if (rs.next()) {
						mid = rs.getInt(1);
					}
					
					// install module
					try {
						ApplicationModule module = (ApplicationModule) Class.forName(
								new StringBuffer()
								.append(packServer)
								.append(".Module")
								.toString()
							).newInstance();
						module.init(con);
						module.install(con,mid);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {

				query = "UPDATE module set title=? where id=?";
				ps = getPreparedStatement(query);
				ps.setString(1, title);
				ps.setString(2, id);
				ps.executeUpdate();
			}
		}
	}
}
