/*
 * Lists contract patterns by title as item entries, led by a default entry with id 0.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetPatternList extends ActionBase{
    public void doAction() throws SQLException{
	Element patterns = createElement(rootNode,"patterns");
	// Only the presence of nondef counts: with it, even empty, the id 0 entry is left out.
	if(request.getParameter("nondef")==null)
	    addListItem(patterns,"item","0","По умолчанию");

	query = "SELECT id,title FROM contract_pattern ORDER BY title";
	ResultSet rs = executeQuery(query);
	while(rs.next()){
	    addListItem(patterns,"item",rs.getString(1),rs.getString(2));
	}
	rs.close();
    }
}
