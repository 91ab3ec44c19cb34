/*
 * Collects lookup lists for opening a contract: enabled groups as filters, streets with a
 * placeholder entry first, and parameter definitions grouped by their pt value.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionOpenContract extends ActionBase{
    public void doAction() throws SQLException{
	query = "SELECT id,title FROM contract_group WHERE enable=1 ORDER BY title";
	buildListItem(query,"filters");

	// список улиц
	Element item = createElement(null,"item");
	item.setAttribute("id","0");
	item.setAttribute("title","-----------");
	query = "SELECT id,title FROM address_street ORDER BY title";
	Element streets = buildListItem(query,"streets");
	// The id 0 placeholder goes ahead of the first street. An empty list has no first child, so
	// the placeholder is appended instead.
	if(streets.hasChildNodes()){
	    streets.insertBefore(item, streets.getFirstChild());
	} else streets.appendChild(item);

	// Maps each pt value to its parameters element. Rows arrive in sort order, so pt values 1, 2,
	// 1 yield two elements, with pt 1 holding the first and third items.
	Hashtable paramHash = new Hashtable();

	query = "SELECT id,pt,title FROM contract_parameters_pref ORDER BY sort";
	ps = getPreparedStatement(query);
	ResultSet rs = ps.executeQuery();
	while(rs.next()){
	    String pt = rs.getString(2); 
	    Element parameters = (Element) paramHash.get(pt);
	    if(parameters == null){
		parameters = createElement(rootNode,"parameters");
		parameters.setAttribute("pt",pt);
		paramHash.put(pt,parameters);
	    }

	    item = createElement(parameters,"item");
	    item.setAttribute("id",rs.getString(1));
	    item.setAttribute("title",rs.getString(3));
	}

    }
}
