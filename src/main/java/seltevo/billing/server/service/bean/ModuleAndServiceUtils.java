/*
 * Reads module and service rows over the connection given at construction and maps them into
 * BGModule and Service beans. getSids builds on getServices to turn a module's services into a
 * comma-separated id list. Query errors are printed, and the list built so far is returned, so
 * callers get an empty or partial list instead of an exception.
 */
package seltevo.billing.server.service.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class ModuleAndServiceUtils {

	private Connection _con;

	public ModuleAndServiceUtils(Connection con) {
		_con = con;
	}

	public ArrayList getModules(String name) {
		ArrayList result = new ArrayList();
		try {
			StringBuffer query = new StringBuffer("SELECT * FROM module");
			// A null name lists every module; otherwise only rows with that exact name are
			// returned.
			if (name != null) {
				query.append(" WHERE name=?");
			}
			PreparedStatement ps = _con.prepareStatement(query.toString());
			if (name != null) {
				ps.setString(1, name);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				BGModule module = new BGModule();
				module.setPackageClient(rs.getString("package_client"));
				module.setPackageServer(rs.getString("package_server"));
				module.setID(rs.getInt("id"));
				module.setTitle(rs.getString("title"));
				module.setName(rs.getString("name"));
				result.add(module);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public ArrayList getServices(int mid) {
		ArrayList result = new ArrayList();
		try {
			StringBuffer query = new StringBuffer("SELECT * FROM service");
			// A negative mid lists all services; mid is appended to the SQL as an integer literal
			// rather than bound.
			if (mid >= 0) {
				query.append(" WHERE mid=");
				query.append(mid);
			}
			PreparedStatement ps = _con.prepareStatement(query.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Service service = new Service();
				service.setId(rs.getInt("id"));
				service.setModuleId(rs.getInt("mid"));
				service.setTitle(rs.getString("title"));
				result.add(service);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

    public String getSids(int mid) {
        // Starts with -1 so the result is never empty; services 3 and 7 give "-1,3,7", and no
        // services give "-1".
        StringBuffer sids = new StringBuffer("-1");
        ArrayList services = getServices(mid);
        for (int k=0; k<services.size(); k++) {
            Service service = (Service)services.get(k);
            sids.append(",");
            sids.append(service.getId());
        }
        return sids.toString();
    }

}
