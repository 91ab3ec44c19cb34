/*
 * Builds the XML reply used to edit a contract pattern. It lists all patterns, then five lookup
 * sections under rootNode: services, tariff plans, enabled contract groups, parameter groups and
 * firms, each sorted by title. The pid parameter is only checked for presence; its value is not
 * used in any query. Each section reuses the inherited query field and one local ResultSet, which
 * is closed before the next query runs.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionShowPattern extends ActionBase {

	public void doAction() throws SQLException {
		String pid = getParameter("pid");
		// Without pid, none of the sections are appended to the reply.
		if ( pid == null ) return;
		ResultSet rs;
		Element patterns;

		//Patterns
		patterns = createElement(rootNode,"patterns");
		query = "SELECT id, title FROM contract_pattern ORDER BY title";
		rs = executeQuery(query);
		while ( rs.next() ) addListItem(patterns,"item", rs.getString(1), rs.getString(2));
		rs.close();

		//SERVICES
		Element services = createElement(rootNode,"services");
		Element data = createElement(services,"data");
		query = "SELECT id, title FROM service ORDER BY title";
		rs = executeQuery(query);
		while ( rs.next() ) {
			Element element = createElement(data,"row");
			element.setAttribute("f0", rs.getString(1));
			// Service and group rows put the title in f2 and leave f1 empty, while tariff,
			// parameter and firm rows put it in f1, so readers must look in a different attribute
			// per section.
			element.setAttribute("f1","");
			element.setAttribute("f2", rs.getString(2));
		}
		rs.close();

		//TARIFFS
		Element tariffs = createElement(rootNode,"tariffs");
		data = createElement(tariffs,"data");
		query = "SELECT id, title FROM tariff_plan ORDER BY title";
		rs = executeQuery(query);
		while ( rs.next() ) {
			Element element = createElement(data,"row");
			element.setAttribute("f0", rs.getString(1));
			element.setAttribute("f1", rs.getString(2));
		}
		rs.close();

		//CONTRACT GROUPS
		Element groups = createElement(rootNode,"groups");
		data = createElement(groups,"data");
		// Only groups with enable=1 are listed.
		query = "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY title";
		rs = executeQuery(query);
		while ( rs.next() ) {
			Element element = createElement(data,"row");
			element.setAttribute("f0", rs.getString(1));
			element.setAttribute("f1","");
			element.setAttribute("f2",rs.getString(2));
		}
		rs.close();

		//PARAMETERS
		Element parameters = createElement(rootNode,"parameters");
		data = createElement(parameters,"data");
		// A fixed row with id 0 comes before the table rows, so it stays first whatever the title
		// sort gives.
		Element element = createElement(data,"row");
		element.setAttribute("f0", "0");
		element.setAttribute("f1","По умолчанию (все параметры)");
		query = "SELECT id, title FROM contract_parameter_group_name ORDER BY title";
		rs = executeQuery(query);
		while ( rs.next() ) {
			element = createElement(data,"row");
			element.setAttribute("f0", rs.getString(1));
			element.setAttribute("f1", rs.getString(2));
		}
		rs.close();

		//FIRMS
		Element firms = createElement(rootNode,"firms");
		data = createElement(firms,"data");
		// A fixed row with id 0 and title "-" is listed ahead of the sorted firms.
		element = createElement(data,"row");
		element.setAttribute("f0", "0");
		element.setAttribute("f1","-");
		query = "SELECT id, title FROM firm ORDER BY title";
		rs = executeQuery(query);
		while ( rs.next() ) {
			element = createElement(data,"row");
			element.setAttribute("f0", rs.getString(1));
			element.setAttribute("f1", rs.getString(2));
		}
		rs.close();
	}
}
