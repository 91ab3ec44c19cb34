/*
 * Scheduled task that applies pending limit changes from contract_limit_period once their date has
 * come. initTask prepares the statements and binds the operating date as the cutoff, so it must
 * run before executeTask. For each due row, executeTask deletes the row and subtracts its value
 * from the contract's closesumma. When the contract is found, it also writes the resulting limit
 * to log_contract_limit.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.BGContract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LimitRestorer extends TaskBase
{
	private ContractManager cm;
	private PreparedStatement psSelectPeriodLimits,
							psDeletePeriodLimit,
							psInsertLog, 
							psUpdateLimit;

	protected boolean initTask()
	{
		boolean result = false;
		try 
		{
			String query = "SELECT id, cid, value FROM contract_limit_period WHERE dt<=?";
			psSelectPeriodLimits = con.prepareStatement(query);
			// The cutoff is bound once here, so later executeTask calls use the operating date
			// from initialisation.
			psSelectPeriodLimits.setDate(1, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));
			
			query = "DELETE FROM contract_limit_period WHERE id=?";
			psDeletePeriodLimit = con.prepareStatement(query);
			
			query = "INSERT INTO log_contract_limit ( dt, uid, nvalue, cid ) VALUES ( ?, 0, ?, ? )";
			psInsertLog = con.prepareStatement(query);
			
			query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
			psUpdateLimit = con.prepareStatement(query);
			
			cm = new ContractManager(con);
		
			result = true;
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();		
		}
	
		return result;		
	}

	protected void executeTask()
	{
		try 
		{
			// A copy is advanced, so the task's own operating time is not changed.
			Calendar now = (Calendar)getOperatingTime().clone();
			ResultSet rs = psSelectPeriodLimits.executeQuery();
			while (rs.next()) 
			{
				int id = rs.getInt(1);
				int cid = rs.getInt(2);
				float value = rs.getFloat(3);
				
				psDeletePeriodLimit.setInt(1, id);
				psDeletePeriodLimit.executeUpdate();
				// A zero value only removes the pending row; no update or log entry is made.
				if ( value != 0f ) 
				{
					psUpdateLimit.setFloat(1, value);
					psUpdateLimit.setInt(2, cid);
					
					psUpdateLimit.executeUpdate();
					BGContract contract=cm.getContractByID(cid);
					if (contract!=null) 
					{
						psInsertLog.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(now));
						// The limit is read after the update, so the log records the new value,
						// with uid fixed at 0.
						psInsertLog.setFloat(2, contract.getLimit());
						psInsertLog.setInt(3, cid);
					
						psInsertLog.executeUpdate();
						
						// Each logged entry is one second after the previous one, so three
						// contracts get now, now+1s and now+2s.
						now.add(Calendar.SECOND, 1);
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();		
		}
	}
	
	
	public static void main(String[] argv)
	{
		SetupData sd = new SetupData("data.data");	
		LimitRestorer lr = new LimitRestorer();
		lr.setExecutingTime(new GregorianCalendar());
		lr.initTask(sd, 1, "");
		lr.executeTask();
	}
}
