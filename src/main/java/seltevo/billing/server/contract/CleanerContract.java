/*
 * Scheduled task that deletes contracts under two sets of rules active today. initTask reads
 * limits and a notification address from the task parameters and prepares both rule queries, so it
 * must succeed before executeTask runs. executeTask gathers ids from deleteByClose (closed longer
 * than a rule's month count) and deleteByBalance (balance at or below a threshold with no recent
 * account movement). It then mails the contract titles and passes the ids to ContractRemover.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.DefaultServerSetup;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.SetupData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CleanerContract extends TaskBase {

  /**
   * Limit on ids gathered by deleteByClose; the count is shared across all rules and tested after
   * each add.
   */
  private int _max_by_close = 10;
  private int _max_by_balance = 10;
  private String _email;

  private PreparedStatement psSelectRulesMoney;
  private PreparedStatement psSelectRulesTime;

  protected boolean initTask() {
    // Parameters are read as lines split on "\r\n"; keys that are absent keep the defaults of 10
    // and a null email.
    DefaultServerSetup setup = new DefaultServerSetup(params, "\r\n");
    _max_by_close = setup.getIntValue("max_closed", _max_by_close);
    _max_by_balance = setup.getIntValue("max_balance", _max_by_balance);
    _email = setup.getStringValue("email", _email);

    try {
      String query = null;
      //выборка таблицы количества мес закрытия и сгрупированые по гр
      query = "SELECT time,gr FROM contract_delete_time WHERE " +
          "( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
      psSelectRulesTime = con.prepareStatement(query);


      query = "select time,gr,money FROM contract_delete_money WHERE " +
          "( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";

      psSelectRulesMoney = con.prepareStatement(query);

    } catch (Exception ex) {
      ex.printStackTrace();

      addErrorString(ex.getMessage());
      return false;
    }

    return true;
  }

  public void executeTask() {

    try {
      Vector cids = new Vector();

      ResultSet rsRule = null;
      rsRule = psSelectRulesTime.executeQuery();
      cids.addAll(deleteByClose(rsRule));

      rsRule = psSelectRulesMoney.executeQuery();
      cids.addAll(deleteByBalance(rsRule));

      ContractUtils cu = new ContractUtils(con);
      StringBuffer msg = new StringBuffer();
      for (int k = 0; k < cids.size(); k++) {
        Integer cid = (Integer) cids.get(k);
        msg.append("\n");
        msg.append(cu.getContractTitle(cid.intValue(), true));
      }

      // Mail is sent only if an address is configured and at least one contract was collected.
      if (_email != null) {
        if (msg.length() > 0) {
          MailMsg mail = new MailMsg(setup);
          mail.sendMessage(_email, "These contracts was deleted!", msg.toString());
        }
      }

      addInfoString("Removing " + cids);

      // The titles are gathered before the removal runs.
      ContractRemover remover = new ContractRemover(setup, con);
      remover.removeContracts(cids, true);


    } catch (Exception e1) {
      e1.printStackTrace();
    }

  }

  private Vector deleteByClose(ResultSet rsRules) {
    Vector cids = new Vector();           //массив id договоров которые надо удалить

    int count = 0;
    try {

      // Selects contracts with a closing date more than the rule's months ago whose group bitmask
      // shares a bit with the rule's; for example, rule gr 5 matches contract gr 4 but not gr 2.
      String query = "SELECT id FROM contract WHERE !(date2 is NULL) && date2 < date_sub(curdate(), interval ? month) AND gr&?>0 " +
          "ORDER BY title";
      PreparedStatement ps = con.prepareStatement(query);
      while (rsRules.next()) {
        int gr = rsRules.getInt("gr");
        int months = rsRules.getInt("time");

        ps.setInt(1, months);
        ps.setInt(2, gr);
        ResultSet rsCids = ps.executeQuery();
        while (rsCids.next()) {
          cids.add(new Integer(rsCids.getInt(1)));
          count++;

          // Once count exceeds the limit, this scan stops, and each later rule's scan stops after
          // its first added id.
          if (count > _max_by_close) {
            break;
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return cids;

  }

  private Vector deleteByBalance(ResultSet rsRules) {
    Vector cids = new Vector();           //массив id договоров которые надо удалить
    String query = null;
    PreparedStatement ps = null;
    ContractUtils cu = new ContractUtils(con);
    int count = 0;

    try {
      while (rsRules.next()) {
        int gr = rsRules.getInt("gr");
        float money = rsRules.getFloat("money");

        int months = rsRules.getInt("time");
        // A rule gr of 0 or less applies to every contract, not just one group.
        if (gr > 0) {
          // Contracts qualify only if they have no start date or started at least the rule's
          // months ago.
          query = "SELECT id FROM contract WHERE ( ( date1 IS NULL ) OR " +
              "DATE_ADD( date1, INTERVAL ? MONTH )<=NOW() ) AND gr&?>0";
          ps = con.prepareStatement(query);
          ps.setInt(1, months);
          ps.setInt(2, gr);
        } else {
          query = "SELECT id FROM contract WHERE ( date1 IS NULL ) OR " +
              "DATE_ADD( date1, INTERVAL ? MONTH )<=NOW()";
          ps = con.prepareStatement(query);
          ps.setInt(1, months);
        }
        ResultSet rsCidFromGroups = ps.executeQuery();

        while (rsCidFromGroups.next()) {
          int cid = rsCidFromGroups.getInt(1);
          // The balance at the operating time must be at or below the rule's money threshold.
          if (cu.getBalance(getOperatingTime(), cid) <= money) {
            boolean delete = true;
            // если было движение по счету за последние time мес- не удаляем 
            for (int i = 0; i < months; i++) {
              // The clone keeps the shared operating time from being shifted by add.
              Calendar time = (Calendar) getOperatingTime().clone();
              time.add(Calendar.MONTH, -i);
              if (cu.wasMoveByAccount(time, cid)) {
                delete = false;
                break;
              }
            }
            if (delete) {
              cids.add(new Integer(cid));
              count++;
              // As in deleteByClose, this break leaves only the current rule's scan, and the count
              // carries over to later rules.
              if (count > _max_by_balance) {
                break;
              }
            }
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return cids;
  }


  /**
   * Runs the task standalone from a setup file, using the current time and limits of 100 by
   * balance and 12 by closing.
   */
  public static void main(String[] args) {
    SetupData setup = new SetupData("data.data");
    CleanerContract task = new CleanerContract();
    task.setTaskPriority(Thread.NORM_PRIORITY);
    task.setExecutingTime(new GregorianCalendar());

    task.initTask(setup, 1, "max_balance=100\n" +
        "max_closed=12\n" +
        "email=cleaner@mail.example");
    task.startTask();
  }

}
