/*
 * Raises a contract's limit by the limit parameter for period days. It logs the new limit, stores
 * it in closesumma, then records the increment with its expiry date in contract_limit_period. The
 * contract is loaded through ContractManager to read the current limit, and an unknown contract
 * ends the request without writing anything.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BGContract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.TimeUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActionUpdateContractLimitPeriod extends ActionBase {

	public void doAction() throws SQLException {
		
		float limit = getFloatParameter("limit",0.0F);
		int period = getIntParameter("period", -1);
		
		// cid is an inherited field and is not read from a request parameter here. A period of 0
		// is accepted.
		if(cid<1 || period<0) {
			setErrorStatus("Ошибка в параметрах cid=" + cid + "; period=" + period);
			return; 
		}
		
		ContractManager cm = new ContractManager(con);
		BGContract contract = cm.getContractByID(cid);
		
		if(contract==null)
			return;
		
		float current_limit = contract.getLimit();
		// Example: a current limit of 100 and a limit of 50 give 150; a negative limit lowers it.
		float new_limit = current_limit + limit;
		
		query = "INSERT INTO log_contract_limit ( dt, uid, nvalue, cid ) " +
				"VALUES ( now(), ?, ?, ? )";
		ps=getPreparedStatement(query);
		ps.setInt(1,userID);
		ps.setFloat(2,new_limit);
		ps.setInt(3,cid);
		ps.executeUpdate();
		
		query = "UPDATE contract SET closesumma=? WHERE id=?";
		ps=getPreparedStatement(query);
		ps.setFloat(1,new_limit);
		ps.setInt(2,cid);
		ps.executeUpdate();
		
		// date until which the temporary limit increase applies
		Calendar dt = new GregorianCalendar();
		// Example: period 7 sets the date one week from today.
		dt.add(Calendar.DAY_OF_YEAR, period);
		
		query = "INSERT INTO contract_limit_period ( uid, cid, dt, value ) VALUES( ?, ?, ?, ? )";
		ps = getPreparedStatement(query);
		ps.setInt(1,userID);
		ps.setInt(2,cid);
		ps.setDate(3,TimeUtils.convertCalendarToSqlDate(dt));
		ps.setFloat(4,limit);
		
		ps.executeUpdate();
		
		
	}
}
