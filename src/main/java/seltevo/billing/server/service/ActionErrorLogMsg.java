/*
 * Returns the full message data of one error log entry as text inside a "message" element. The
 * table is chosen the same way as in ActionErrorLogList: mid 0 uses contract_error, and other mids
 * use the monthly table for date1 or the current month.
 */
package seltevo.billing.server.service;

import seltevo.billing.server.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

public class ActionErrorLogMsg extends ActionBase
{
    
    @Override
    public void doAction() throws SQLException
    {
	
	int id=getIntParameter("id", -1);
	int mid=getIntParameter("mid", -1);
	Date date1=getDateParameter("date1", null);

	Element message = createElement(rootNode, "message");

	String yyyymm=YYYYMM.format(date1 ==null? new Date() : date1);

	// A missing mid falls back to -1, which selects the monthly data_log_error table rather than
	// contract_error.
	String tableName=mid==0?"contract_error":"data_log_error_"+yyyymm;
	ResultSet rs;

	// If the log table is missing, the message element stays empty.
	if (Utils.tableExists(con, tableName))
	{

	    query = "SELECT msg_data FROM "+tableName+" WHERE id=?";
	    ps=getPreparedStatement(query);
	    ps.setInt(1, id);
	    rs=ps.executeQuery();

	    // Each matching row appends its own text node to the same message element.
	    while(rs.next())
	    {
		createTextNode(message, rs.getString(1));
	    }
	    rs.close();
	}
    }
}
