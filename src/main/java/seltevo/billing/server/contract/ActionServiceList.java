/*
 * For contract cid and parameter pid, emits the directory entries as serviceList, then a
 * parameterList with one entry per type-2 parameter definition. Definitions are limited to the
 * contract's parameter group when it has one; otherwise all are taken. Each entry's sid is the
 * val2 stored in contract_parameter_type_4 for this cid and pid whose val1 equals the definition
 * id, or 0 when no row matches.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

public class ActionServiceList extends ActionBase{    
    public void doAction() throws SQLException {
	int cid = getIntParameter("cid",-1);
	int pid = getIntParameter("pid",-1);
	// Both ids are required; without either, nothing is written.
	if((cid<0)||(pid<0))
	    return;

	query = "SELECT id, title FROM contract_parameter_type_4_directory ORDER BY title";

	buildListItem(query,"serviceList");

	// Stays 0 when the contract is missing or has no group, which selects the unfiltered branch
	// below.
	int pgid=0;

	query = "SELECT pgid FROM contract WHERE id=?";
	ps = getPreparedStatement(query);
	ps.setInt(1,cid);
	ResultSet rs = ps.executeQuery();
	if(rs.next())
	    pgid = rs.getInt(1);
	rs.close();


	// Parallel lists: index i of one pairs with index i of the other.
	Vector parameterGroupId = new Vector();
	Vector parameterGroupTitle = new Vector();

	if(pgid>0){
	    query = "SELECT id,title FROM contract_parameter_group as t1,contract_parameters_pref as t2 " +
		"WHERE t1.gid=? AND t1.pid=t2.id AND t2.pt=2 ORDER BY sort";
	    ps = getPreparedStatement(query);
	    ps.setInt(1,pgid);
	    rs = ps.executeQuery();
	    while(rs.next()){
		parameterGroupId.addElement(new Integer(rs.getInt(1)));
		parameterGroupTitle.addElement(rs.getString(2));
	    }
	} else {
	    query = "SELECT id,title FROM contract_parameters_pref WHERE pt=2 ORDER BY sort";
	    ps = getPreparedStatement(query);
	    rs = ps.executeQuery();
	    while(rs.next()){
		parameterGroupId.addElement(new Integer(rs.getInt(1)));
		parameterGroupTitle.addElement(rs.getString(2));
	    }
	}

	Hashtable dataTypeVal = new Hashtable();

	query = "SELECT val1,val2 FROM contract_parameter_type_4 WHERE cid=? AND pid=?";

	ps = getPreparedStatement(query);
	ps.setInt(1, cid);
	ps.setInt(2, pid);
	rs = ps.executeQuery();

	// Keyed by val1; rows with a duplicate val1 keep the last value read.
	while(rs.next())
	    dataTypeVal.put(new Integer(rs.getInt(1)), rs.getString(2));
	rs.close();

	String value="0";
	Integer id;

	Element parameters = createElement(rootNode,"parameterList");
	for(int i=0,m=parameterGroupId.size(); i<m; i++){
	    id = (Integer) parameterGroupId.elementAt(i);
	    // Reset for each parameter. With stored values {5: 12}, definitions 5 and 7 get sid 12 and
	    // 0.
	    value="0";
	    if((dataTypeVal==null)||(dataTypeVal.containsKey(id)))
		value = (String) dataTypeVal.get(id);

	    Element parameter = createElement(parameters,"parameter");
	    parameter.setAttribute("id", id.toString());
	    parameter.setAttribute("sid", value);
	    parameter.setAttribute("title", (String)parameterGroupTitle.elementAt(i));
	}

    }
}
