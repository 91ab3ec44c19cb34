/*
 * Recomputes billing for contracts still open after the last closed period. For each such contract
 * it clears that contract's newer error rows and tags each hourly usage row after the close date
 * with a tariff-plan service id. It then rebuilds monthly account and balance rows from the close
 * month through the current month. Tariff plans and service names are loaded once into Hashtables
 * before the contract loop, and every statement uses the one connection in con. Each month's
 * opening amount is read from the previous month's balance row, so months are processed in
 * ascending order, and error counts are mailed at the end.
 */
package seltevo.billing.server;

import seltevo.billing.server.tariff.ContractTariffPlan;
import seltevo.billing.server.tariff.TariffPlanService;
import seltevo.billing.server.tariff._TariffPlan;
import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * getTariffPlans and getServiceNames read the con field, so they only work after updateBalance has
 * assigned it.
 */
public class DataProcess {
    private Connection con = null;
    private SetupData setup = null;

    /**
     * Runs the whole recalculation in one pass; any exception is printed and the method returns
     * without rethrowing.
     */
    public void updateBalance() {
        setup = new SetupData("data.data");
        Calendar toMonth = new GregorianCalendar();
        // The loop stops once curMonth is not before this date. Setting day 2 makes the first day
        // of the current month count, so the current month is included. For example, with the
        // period closed on 15.03 and today 10.05, months 3, 4 and 5 are rebuilt.
        toMonth.set(Calendar.DAY_OF_MONTH, 2);
        // The close date is turned into a string before the day is reset, so dateClosePeriod keeps
        // the real close day while fromMonth moves to day 1; with a close on 15.03, rows are
        // filtered after the 15th but months are rebuilt from 1 March.
        Calendar fromMonth = Utils.getClosePeriodDate(setup);
        String dateClosePeriod = TimeUtils.convertCalendarToDateString(fromMonth);
        fromMonth.set(Calendar.DAY_OF_MONTH, 1);
        try {
            Vector contractTariffPlans;
            ContractTariffPlan CTP;
            _TariffPlan plan;
            String query = null;
            con = setup.getDBConnection();
            // Plans are keyed by Integer plan id and reused for every usage row of every contract.
            Hashtable plans = getTariffPlans();
            Hashtable serviceNames = getServiceNames();

            PreparedStatement psInsertContractError;
            PreparedStatement psDeleteContractError;
            PreparedStatement psSelectContractTariff;
            PreparedStatement psSelectContractData;
            PreparedStatement psUpdateContractData;
            PreparedStatement psDeleteContractAccount;
            PreparedStatement psInsertContractAccount;
            PreparedStatement psSelectContractSumma0;
            PreparedStatement psSelectContractSumma1;
            PreparedStatement psSelectContractSumma2;
            PreparedStatement psSelectContractSumma3;
            PreparedStatement psDeleteContractBalance;
            PreparedStatement psInsertContractBalance;
            PreparedStatement psSelectContractError;
            PreparedStatement psSelectContract;
 
            query = "INSERT INTO contract_error " +
                    "( dt, hh, cid, msg_title, msg_data ) values ( ?, ?, ?, ?, ? )";
            psInsertContractError = con.prepareStatement(query);
            query = "DELETE FROM contract_error where dt>? and cid=?";
            psDeleteContractError = con.prepareStatement(query);
            // Returns plan intervals that have not ended on or before the close date; a zero date2
            // is treated like NULL, as an open end.
            query = "SELECT tpid, date1, date2 FROM contract_tariff " +
                    "WHERE  cid=? and ( isNull( date2 ) or date2='0000-00-00' or date2>? )";
            psSelectContractTariff = con.prepareStatement(query);
            // Only usage strictly after the close date is retagged; the hour string is parsed back
            // into a Calendar for each row.
            query = "SELECT date_format( ymdh, '%d.%m.%Y %H:00:00' ), sid from contract_data " +
                    "where ymdh>? and cid=?";
            psSelectContractData = con.prepareStatement(query);
            query = "UPDATE contract_data set tpsid=? " +
                    "WHERE  ymdh=? and cid=? and sid=?";
            psUpdateContractData = con.prepareStatement(query);
            query = "DELETE FROM contract_account where yy=? and mm=? and cid=?";
            psDeleteContractAccount = con.prepareStatement(query);
            // Totals are grouped per service, each usage amount divided by the unit and multiplied
            // by the cost; rows whose tpsid matches no tariff_service id add nothing.
            query = "INSERT INTO contract_account SELECT " +
                    "year(ymdh), month(ymdh), cid, t1.sid, sum(amount/unit*cost) from contract_data as t1, " +
                    "tariff_service as t2 WHERE  t1.tpsid=t2.id and year(ymdh)=? and month(ymdh)=? and cid=? " +
                    "group by t1.sid";
            psInsertContractAccount = con.prepareStatement(query);
            // Gives the closing amount of a month: the first two summa columns minus the last two;
            // it is read for the previous month to become the opening value.
            query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE  yy=? and mm=? and cid=?";
            psSelectContractSumma0 = con.prepareStatement(query);
            query = "SELECT sum(summa) FROM contract_payment WHERE  year(dt)=? and month(dt)=? and cid=?";
            psSelectContractSumma1 = con.prepareStatement(query);
            query = "SELECT sum(summa) FROM contract_account WHERE  yy=? and mm=? and cid=?";
            psSelectContractSumma2 = con.prepareStatement(query);
            query = "SELECT sum(summa) FROM contract_charge WHERE  year(dt)=? and month(dt)=? and cid=?";
            psSelectContractSumma3 = con.prepareStatement(query);
            query = "DELETE FROM contract_balance where yy=? and mm=? and cid=?";
            psDeleteContractBalance = con.prepareStatement(query);
            query = "INSERT INTO contract_balance values ( ?, ?, ?, ?, ?, ?, ? )";
            psInsertContractBalance = con.prepareStatement(query);
            // Counts every contract_error row, including rows at or before the close date, which
            // the per-contract delete leaves in place.
            query = "SELECT t2.title, count(t1.id) FROM contract_error as t1, contract as t2 " +
                    "WHERE  t1.cid=t2.id group by t1.cid order by t2.title";
            psSelectContractError = con.prepareStatement(query);
            // As in the tariff query, a NULL date2 is an open contract.
            query = "SELECT id, title FROM contract WHERE  isNull( date2 ) or date2='0000-00-00' or date2>?";
            psSelectContract = con.prepareStatement(query);

            ResultSet rs;
            ResultSet rs1;
            int contractID;
            String contractName;
            Calendar           curMonth;

            psSelectContract.setString(1, dateClosePeriod);
            rs = psSelectContract.executeQuery();
            Calendar date;
            String dateStr;
            String dateStrFull;
            int serviceID;
            int yy;
            int mm;


            // Progress counter printed to stderr with each contract.
            int c = 1;
            while ( rs.next() ) {
                rs1 = null;

                contractID = rs.getInt(1);
                contractName = rs.getString(2);

                System.err.println( (c++) + ". " + contractName + " [ " + contractID + " ]" );


                // Errors after the close date are removed before retagging, so a rerun writes each
                // error once and does not add duplicates.
                psDeleteContractError.setString (1, dateClosePeriod);
                psDeleteContractError.setInt    (2, contractID);
                psDeleteContractError.executeUpdate();

                contractTariffPlans = new Vector(5);
                psSelectContractTariff.setInt   (1, contractID);
                psSelectContractTariff.setString(2, dateClosePeriod);

                rs1 = psSelectContractTariff.executeQuery();

                while (rs1.next()) {
                    ContractTariffPlan plan1 = new ContractTariffPlan(rs1.getInt(1), rs1.getDate(2), rs1.getDate(3));
                    contractTariffPlans.addElement(plan1);
                }
                rs1.close();

                psSelectContractData.setString  (1, dateClosePeriod);
                psSelectContractData.setInt (2, contractID);

                rs1 = psSelectContractData.executeQuery();

                while (rs1.next()) {
                    // dateStr keeps only the day for the error row, while dateStrFull has the hour
                    // and is used to match ymdh in the update.
                    date = TimeUtils.convertFullStringToCalendar(rs1.getString(1));
                    dateStr = TimeUtils.convertCalendarToDateString(date);
                    dateStrFull = TimeUtils.convertCalendarToDateTimeString(date);
                    serviceID = rs1.getInt(2);

                    plan = null;
                    // A copy with the hour zeroed is compared against plan intervals and service
                    // periods at the start of the day; date itself keeps its hour for the error
                    // row.
                    Calendar dd = (Calendar) date.clone();
                    dd.set(Calendar.HOUR_OF_DAY, 0);
                    // The first interval that includes the day wins, in the order the tariff query
                    // returns rows, which has no ORDER BY.
                    for (int i = 0; i < contractTariffPlans.size(); i++) {
                        CTP = (ContractTariffPlan) contractTariffPlans.elementAt(i);
                        if (CTP.include(dd)) {
                            // If no plan was loaded under that id, plan stays null and the row is
                            // logged as an error below.
                            plan = (_TariffPlan) plans.get(CTP.getID());
                            break;
                        }
                    }
                    // Without a plan the usage row keeps its old tpsid, and an error row records
                    // day, hour and contract.
                    if (plan == null) {
                        psInsertContractError.setString(1, dateStr);
                        psInsertContractError.setInt(2, date.get(Calendar.HOUR_OF_DAY));
                        psInsertContractError.setInt(3, contractID);
                        psInsertContractError.setString(4, "В контракте не указан тарифный план");
                        psInsertContractError.setString(5, "Договор = " + contractName);
                        psInsertContractError.executeUpdate();
                    } else {
                        // A result of 0 is treated as no price for this service on this day.
                        int tpsid = plan.getTariffPlansServiceID(serviceID, dd);

                        // The update matches hour, contract and service, so every row sharing
                        // those three values gets the same tpsid.
                        if ( tpsid != 0 ) {
                            psUpdateContractData.setInt    (1, tpsid);
                            psUpdateContractData.setString (2, dateStrFull);
                            psUpdateContractData.setInt    (3, contractID);
                            psUpdateContractData.setInt    (4, serviceID);
                            psUpdateContractData.execute();
                        } else {
                            // A service missing from the service table is still reported, with a
                            // fixed placeholder name.
                            Integer SID = new Integer(serviceID);
                            String serviceName = serviceNames.containsKey(SID) ?
                                    (String) serviceNames.get(SID) : "не определена";

                            StringBuffer sb = new StringBuffer();
                            sb.append("Договор = " + contractName + " [ " + contractID + " ]; ");
                            sb.append("План = " + plan.getTitle() + " [ " + plan.getID() + " ]; ");
                            sb.append("Услуга = " + serviceName + " [ " + serviceID + " ]");

                            psInsertContractError.setString(1, dateStr);
                            psInsertContractError.setInt(2, date.get(Calendar.HOUR_OF_DAY));
                            psInsertContractError.setInt(3, contractID);
                            psInsertContractError.setString(4, "В тарифном плане не найдена цена");
                            psInsertContractError.setString(5, sb.toString());
                            psInsertContractError.executeUpdate();
                        }
                    }
                }
                rs1.close();


                // Cloned so fromMonth stays at the start month for the next contract.
                curMonth = (Calendar) fromMonth.clone();

                while ( curMonth.before(toMonth) ) {
                    yy = curMonth.get(Calendar.YEAR);
                    mm = curMonth.get(Calendar.MONTH) + 1;

                    // Account rows for the month are deleted and then rebuilt from the freshly
                    // tagged usage, so repeated runs replace rather than add.
                    psDeleteContractAccount.setInt  (1, yy);
                    psDeleteContractAccount.setInt  (2, mm);
                    psDeleteContractAccount.setInt  (3, contractID);
                    psDeleteContractAccount.executeUpdate();

                    psInsertContractAccount.setInt  (1, yy);
                    psInsertContractAccount.setInt  (2, mm);
                    psInsertContractAccount.setInt  (3, contractID);
                    psInsertContractAccount.executeUpdate();

                    // Each sum query returns one row even when nothing matches; SQL NULL reads as
                    // 0 through getFloat, so a month with no payments keeps 0.
                    float summa0 = 0.00f;
                    float summa1 = 0.00f;
                    float summa2 = 0.00f;
                    float summa3 = 0.00f;

                    // The old balance row goes before the new one is inserted, keeping one row per
                    // year, month and contract.
                    psDeleteContractBalance.setInt(1, yy);
                    psDeleteContractBalance.setInt(2, mm);
                    psDeleteContractBalance.setInt(3, contractID);
                    psDeleteContractBalance.executeUpdate();


                    // Payments for the month.
                    psSelectContractSumma1.setInt(1, yy);
                    psSelectContractSumma1.setInt(2, mm);
                    psSelectContractSumma1.setInt(3, contractID);
                    rs1 = psSelectContractSumma1.executeQuery();
                    while (rs1.next()) {
                        summa1 = rs1.getFloat(1);
                    }
                    rs1.close();

                    // Must run after the account insert above, since it sums the rows just
                    // rebuilt.
                    psSelectContractSumma2.setInt(1, yy);
                    psSelectContractSumma2.setInt(2, mm);
                    psSelectContractSumma2.setInt(3, contractID);
                    rs1 = psSelectContractSumma2.executeQuery();
                    while (rs1.next()) {
                        summa2 = rs1.getFloat(1);
                    }
                    rs1.close();

                    // Charges for the month.
                    psSelectContractSumma3.setInt(1, yy);
                    psSelectContractSumma3.setInt(2, mm);
                    psSelectContractSumma3.setInt(3, contractID);
                    rs1 = psSelectContractSumma3.executeQuery();
                    while (rs1.next()) {
                        summa3 = rs1.getFloat(1);
                    }
                    rs1.close();

                    // Year, month and contract are bound now because yy and mm are overwritten
                    // below with the previous month.
                    psInsertContractBalance.setInt(1, yy);
                    psInsertContractBalance.setInt(2, mm);
                    psInsertContractBalance.setInt(3, contractID);

                    // opening balance is the previous month's closing balance
                    curMonth.add(Calendar.MONTH, -1);
                    // Stepping back from month 1 gives month 12 of the previous year, as Calendar
                    // carries the year.
                    yy = curMonth.get(Calendar.YEAR);
                    mm = curMonth.get(Calendar.MONTH) + 1;

                    psSelectContractSumma0.setInt(1, yy);
                    psSelectContractSumma0.setInt(2, mm);
                    psSelectContractSumma0.setInt(3, contractID);
                    // When the previous month has no balance row, summa0 stays 0, as for the first
                    // month a contract ever has.
                    rs1 = psSelectContractSumma0.executeQuery();
                    while (rs1.next()) {
                        summa0 = rs1.getFloat(1);
                    }
                    rs1.close();

                    psInsertContractBalance.setFloat(4, summa0);
                    psInsertContractBalance.setFloat(5, summa1);
                    psInsertContractBalance.setFloat(6, summa2);
                    psInsertContractBalance.setFloat(7, summa3);

                    // Amounts are written as float, so fractions carry float rounding.
                    psInsertContractBalance.executeUpdate();

                    // Together with the earlier step back one month, this moves curMonth forward
                    // by one month overall, to the next month to rebuild.
                    curMonth.add(Calendar.MONTH, 2);
                }
            }
            // The error report is built only after every contract is processed.
            rs.close();

            StringBuffer sb = new StringBuffer();

            rs = psSelectContractError.executeQuery();
            while ( rs.next() ) {
                sb.append(rs.getString(1));
                sb.append(" - ");
                sb.append(rs.getString(2));
                sb.append(" ошибок!\n");
            }
            // Mail is sent only when a recipient is configured and at least one contract has
            // errors.
            String email = (String) setup.getValue("mail.to.email");
            if (email != null && sb.length() > 0)
                new MailMsg(setup).sendMessage(email, "REPORT => Balance", sb.toString());
            con.close();

        } catch (Exception e) {
            // Errors are only printed to stderr, so the caller gets no sign of failure.
            e.printStackTrace();
        }
    }

    /**
     * Maps Integer service id to title; used only to name services in error messages.
     */
    private Hashtable getServiceNames() throws Exception {
        // With load factor 5 the table rehashes only when entries exceed five times its capacity.
        Hashtable serviceNames = new Hashtable(5, 5f);
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT id, title FROM service");
        while (rs.next())
            serviceNames.put(new Integer(rs.getInt(1)), rs.getString(2));
        rs.close();
        st.close();
        return serviceNames;
    }

    /**
     * Builds one _TariffPlan per tariff_plan row, keyed by Integer id, each holding its services
     * in the order of their sort column.
     */
    private Hashtable getTariffPlans() throws Exception {
        String query = null;

        Hashtable plans = new Hashtable(5, 5f);

        // Service periods come back as day.month.year text and are parsed by
        // TimeUtils.convertSQLDate.
        query = "SELECT id, sid, unit, cost, date_format( date1, '%d.%m.%Y' ), date_format( date2, '%d.%m.%Y' ) from tariff_service where tpid=? ORDER BY sort";
        // Prepared once and rerun with each plan id inside the loop.
        PreparedStatement psSelectService = con.prepareStatement(query);

        query = "SELECT id, title FROM tariff_plan";
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while (rs.next()) {
            int planID = rs.getInt(1);
            _TariffPlan plan = new _TariffPlan(planID, rs.getString(2));
            plans.put(new Integer(planID), plan);

            psSelectService.setInt(1, planID);
            ResultSet rs1 = psSelectService.executeQuery();
            while (rs1.next()) {
                TariffPlanService tps = new TariffPlanService();
                tps.setID(rs1.getInt(1));
                tps.setServiceID(rs1.getInt(2));
                tps.setUnit(rs1.getInt(3));
                tps.setCost(rs1.getFloat(4));

                // A null parse result becomes a null period start, which the code sets in place of
                // a Calendar.
                Date date = TimeUtils.convertSQLDate(rs1.getString(5));

                if (date == null)
                    tps.setPeriodStart(null);
                else {
                    // A new Calendar for each bound keeps start and end from sharing one instance.
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    tps.setPeriodStart(cal);
                }
                date = TimeUtils.convertSQLDate(rs1.getString(6));
                if (date == null)
                    tps.setPeriodEnd(null);
                else {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    tps.setPeriodEnd(cal);
                }
                plan.addService(tps);
            }
            rs1.close();
        }
        rs.close();
        st.close();
        return plans;
    }

    public static void main(String[] args) {
        DataProcess DP = new DataProcess();

        // Elapsed time is printed in whole seconds; the division truncates, so 1.9 s prints as 1.
        long time = System.currentTimeMillis();
        DP.updateBalance();
        System.err.println("time = " + (System.currentTimeMillis()-time)/1000);
        // Exits with 0 whatever happened, since updateBalance prints its exceptions and does not
        // rethrow them.
        System.exit(0);
    }
}
