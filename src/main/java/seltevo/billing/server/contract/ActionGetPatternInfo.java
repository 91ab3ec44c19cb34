/*
 * Returns one contract pattern. Its contract_pattern columns become attributes of a pattern
 * element, some renamed (closesumma to limit, tpid to tariff, fc to face). Each service linked in
 * contract_pattern_services becomes a service child.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetPatternInfo extends ActionBase{

    public void doAction() throws SQLException {
	int pid = getIntParameter("pid",-1);
	// A missing or negative pid ends the action with nothing written.
	if(pid<0)return;

	Element pattern = createElement(rootNode,"pattern");
	query = "SELECT title,closesumma,tpid,groups,mode,pgid,pfid,fc,dtl FROM contract_pattern WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1,pid);

	ResultSet rs = ps.executeQuery();
	// With no matching row the pattern element is still added, bare apart from any service
	// children.
	while(rs.next()){
	    pattern.setAttribute("title",rs.getString(1));
	    pattern.setAttribute("limit",rs.getString(2));
	    pattern.setAttribute("tariff",rs.getString(3));
	    pattern.setAttribute("groups",rs.getString(4));
	    pattern.setAttribute("mode",rs.getString(5));
	    pattern.setAttribute("pgid",rs.getString(6));
	    pattern.setAttribute("pfid",rs.getString(7));
	    pattern.setAttribute("face",rs.getString(8));
	    pattern.setAttribute("dtl",rs.getString(9));
	}
	rs.close();

	query = "SELECT sid FROM contract_pattern_services WHERE pid=?";
	ps = getPreparedStatement(query);
	ps.setInt(1,pid);

	rs = ps.executeQuery();
	while(rs.next()){
	    Element service = createElement(pattern,"service");
	    service.setAttribute("id",rs.getString(1));
	}
	rs.close();

    }
}
