/*
 * Lists one tariff plan's services as service elements under a tariffPlan element, ordered by sid
 * and then date1, and then appends the full services list. A sid of "0" means all services, and
 * mode "2" keeps only services whose date range covers today. All three parameters are required.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionListServicesTariffPlan extends ActionBase {
	
    public void doAction() throws SQLException {

    	int tpid = getIntParameter("tpid", -1);
    	String mode = getParameter("mode");
    	String sid = getParameter("sid");
    	
		if (sid == null || mode == null || tpid < 0) {
			return;
		}

		Element tariffPlan = createElement(rootNode, "tariffPlan");

		String where1 = "";
		String where2 = "";
		
		// The sid filter is the only bound parameter, so index 1 is set only when this clause is
		// added; tpid goes into the SQL text as an integer.
		if (!"0".equals(sid)) {
			where1 = " and sid=?";
		}
		
		// действующие услуги
        if ("2".equals(mode)) {
            // A missing date1 or date2 counts as an open end of the range.
            where2 = " and ( curdate()>=date1 or isNull(date1) ) and ( curdate()<=date2 or isNull(date2) )";
        }
		
		query = new StringBuffer()
			.append("SELECT id, tpid, sid, cost, unit, date1, date2, comment from tariff_service where tpid=")
			.append(tpid)
			.append(where1)
			.append(where2)
			.append(" ORDER BY sid, date1").toString();
		
		ps = getPreparedStatement(query);
		if (!"0".equals(sid)) {
			ps.setString(1, sid);
		}
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Element service = createElement(tariffPlan, "service");
			service.setAttribute("id", rs.getString(1));
			service.setAttribute("tpid", rs.getString(2));
			service.setAttribute("sid", rs.getString(3));
			service.setAttribute("cost", new StringBuffer()
				.append(String.valueOf(rs.getFloat(4)))
				.append(" / ")
				.append(rs.getString(5))
				.toString());
			service.setAttribute("date1", formatDate(rs.getDate(6)));
			service.setAttribute("date2", formatDate(rs.getDate(7)));
			service.setAttribute("comment", rs.getString(8));
		}
		rs.close();

		rootNode.appendChild(getListServices(null));
	}
}
