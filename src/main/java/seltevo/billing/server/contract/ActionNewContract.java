/*
 * Creates a contract from a pattern through ContractManager on the inherited connection. The new
 * contract's id is reported in a contract element.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BGContract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

public class ActionNewContract extends ActionBase{
    public void doAction() throws SQLException{
	String title = getParameter("contract_title","New contract");
	Date date = getDateParameter("date", new Date());
	int pid = getIntParameter("pattern_id",-1);

	// Without pattern_id nothing is created and no contract element is written.
	if (pid < 0)
	    return;

	// The title is the title and, as its digest, the password. The date defaults to now.
	BGContract cont = new ContractManager(con).
	    createFromPattern(pid,title,TimeUtils.converDateToCalendar(date),Utils.getDigest(title));

	Element contract = createElement(rootNode,"contract");
	contract.setAttribute("id",String.valueOf(cont.getID()));    
    }
}
