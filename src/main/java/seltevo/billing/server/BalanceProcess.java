/*
 * Batch task that recomputes monthly contract accounts and balances, month by month, from the
 * month holding the day two days after the closed period up to the current date. execute prepares
 * every SQL statement in initTask, then executeTask reloads tariff plans for each month. For every
 * contract selected for that month, it deletes and rebuilds the contract_account rows and the
 * contract_balance row. Months run in ascending order because each balance reads the previous
 * month's stored row as its opening remainder. All statements share the inherited connection con,
 * which the setup-taking constructor opens.
 */
package seltevo.billing.server;

import seltevo.billing.server.tariff.dp.ContrAccountKey;
import seltevo.billing.server.tariff.dp.TariffPlan;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class BalanceProcess extends TaskBase {

    protected PreparedStatement psSelectContract = null;
    protected PreparedStatement psSelectContractTariff = null;
    protected PreparedStatement psInsertContractAccount = null;
    protected PreparedStatement psDeleteContractAccount = null;
    protected PreparedStatement psDeleteContractBalance = null;
    protected PreparedStatement psInsertContractBalance = null;
    protected PreparedStatement psSelectContractSumma0 = null;
    protected PreparedStatement psSelectContractSumma1 = null;
    protected PreparedStatement psSelectContractSumma2 = null;
    protected PreparedStatement psSelectContractSumma3 = null;
    /**
     * Tariff plans keyed by Integer id, rebuilt for each month by loadTariffPlans.
     */
    protected Hashtable tariff_planes = new Hashtable();
    /**
     * Per-contract scratch map from ContrAccountKey to Float. It is cleared before each contract,
     * passed to the tariff plans and written out by updateContractAccount.
     */
    protected Hashtable contract_account = new Hashtable();

    public BalanceProcess() {

    }

    /**
     * Opens a dedicated connection from setup; on failure the error is printed and con is not
     * assigned. The no-argument constructor sets neither setup nor con.
     */
    public BalanceProcess(SetupData setup) {
        this.setup = setup;
        if (setup != null) {
            try {
                con = setup.getDBConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the contract_balance row for the month of date and returns its closing remainder.
     * It must run after that month's contract_account rows exist, since summa2 is read from them.
     * Example: previous remainder 100, payments 50, accounts 30 and charges 20 give 100 + 50 - 30
     * - 20 = 100.
     */
    protected float updateBalanceForContractByMonth(Calendar date, int contractID) throws SQLException {
        ResultSet rs = null;
        // Cloned so that stepping back a month below does not move the caller's calendar.
        Calendar calendar = (Calendar) date.clone();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH) + 1;

        float summa0 = 0, summa1 = 0, summa2 = 0, summa3 = 0;

        // удаляем записи об остатке за месяц date
        psDeleteContractBalance.setInt(1, yy);
        psDeleteContractBalance.setInt(2, mm);
        psDeleteContractBalance.setInt(3, contractID);
        // Deleting first keeps reruns for the same month from stacking duplicate balance rows.
        psDeleteContractBalance.executeUpdate();

        // remain1 = sum(contract_payment.summa) за текущий месяц
        psSelectContractSumma1.setInt(1, yy);
        psSelectContractSumma1.setInt(2, mm);
        psSelectContractSumma1.setInt(3, contractID);
        rs = psSelectContractSumma1.executeQuery();
        while (rs.next()) {
            // A SUM over no rows is SQL NULL, which getFloat returns as 0, so a month without
            // payments contributes 0.
            summa1 = rs.getFloat(1);
        }
        rs.close();

        // remain2 = sum(contract_account.summa) за текущий месяц
        psSelectContractSumma2.setInt(1, yy);
        psSelectContractSumma2.setInt(2, mm);
        psSelectContractSumma2.setInt(3, contractID);
        rs = psSelectContractSumma2.executeQuery();
        while (rs.next()) {
            summa2 = rs.getFloat(1);
        }
        rs.close();

        // remain3 = sum(contract_charge.summa) за текущий месяц
        psSelectContractSumma3.setInt(1, yy);
        psSelectContractSumma3.setInt(2, mm);
        psSelectContractSumma3.setInt(3, contractID);
        rs = psSelectContractSumma3.executeQuery();
        while (rs.next()) {
            summa3 = rs.getFloat(1);
        }
        rs.close();

        // новая запись в contract_balance
        // yy=?, mm=?, cid=?
        psInsertContractBalance.setInt(1, yy);
        psInsertContractBalance.setInt(2, mm);
        psInsertContractBalance.setInt(3, contractID);
        // получаем summa0

        calendar.add(Calendar.MONTH, -1);
        yy = calendar.get(Calendar.YEAR);
        mm = calendar.get(Calendar.MONTH) + 1;

        // remain = balance.summa1 + balance.summa2 - balance.summa3 -
        // balance.summa4 за предыдущий месяц
        psSelectContractSumma0.setInt(1, yy);
        psSelectContractSumma0.setInt(2, mm);
        psSelectContractSumma0.setInt(3, contractID);
        rs = psSelectContractSumma0.executeQuery();
        while (rs.next()) {
            // With no balance row for the previous month, as in the first month ever processed,
            // summa0 stays 0.
            summa0 = rs.getFloat(1);
        }
        rs.close();

        // заполняем остальные данные в contract_balance
        psInsertContractBalance.setFloat(4, summa0);
        psInsertContractBalance.setFloat(5, summa1);
        psInsertContractBalance.setFloat(6, summa2);
        psInsertContractBalance.setFloat(7, summa3);
        psInsertContractBalance.executeUpdate();

        return summa0 + summa1 - summa2 - summa3;
    }

    /**
     * For each selected contract, clears and recomputes its accounts before its balance, because
     * the balance sums those accounts; mm and yy feed only the debug line.
     */
    protected void updateBalanceForMonth(Calendar date) throws Exception {
        int mm = date.get(Calendar.MONTH) + 1;
        int yy = date.get(Calendar.YEAR);
        psSelectContract.setDate(1, new java.sql.Date(date.getTime().getTime()));
        ResultSet rs = psSelectContract.executeQuery();
        while (rs.next()) {
            int cid = rs.getInt(1);
            long time = System.currentTimeMillis();
            clearContractAccount(date, cid);
            float accSumma = updateAccountForContractByMonth(date, cid);
            float balanceSumma = updateBalanceForContractByMonth(date, cid);
            long time1 = System.currentTimeMillis();
            if (debug1) {
                System.out.println("cid = " + rs.getInt(1) + " date = " + mm + "." + yy + " accSumma = " + accSumma
                        + " balanceSumma = " + balanceSumma + " time = " + (time1 - time));
            }
        }
        rs.close();
    }

    /**
     * Sums what every tariff plan bound to cid charges within the month starting at fromDate and
     * stores the per-key amounts. fromDate is expected to be a month's first day, so toDate
     * becomes that month's last day: the 1st plus one month minus one day is the 30th in a 30-day
     * month.
     */
    protected float updateAccountForContractByMonth(Calendar fromDate, int cid) throws SQLException {
        float sum = 0;
        // Cleared so one contract's amounts never carry into the next contract's inserts.
        contract_account.clear();
        GregorianCalendar toDate = (GregorianCalendar) fromDate.clone();
        toDate.add(Calendar.MONTH, 1);
        toDate.add(Calendar.DAY_OF_MONTH, -1);

        psSelectContractTariff.setInt(1, cid);
        psSelectContractTariff.setDate(2, new java.sql.Date(fromDate.getTime().getTime()));
        psSelectContractTariff.setDate(3, new java.sql.Date(toDate.getTime().getTime()));

        ResultSet rs = psSelectContractTariff.executeQuery();

        while (rs.next()) {
            int tpid = rs.getInt(1);
            Calendar date1 = getCalendar(rs.getDate(2));
            Calendar date2 = getCalendar(rs.getDate(3));

            // период действия тарифа ограничиваем рамками месяца
            Calendar date3 = date1 == null || date1.before(fromDate) ? fromDate : date1;
            Calendar date4 = date2 == null || date2.after(toDate) ? toDate : date2;

            // Plans come from the map loaded for this month, so loadTariffPlans must run first for
            // the same date.
            TariffPlan tp = (TariffPlan) tariff_planes.get(new Integer(tpid));
            sum += tp.countSumForContract_by_Time(date3, date4, cid, contract_account);
        }

        // Writes whatever the plans put into contract_account, using each key's own year, month,
        // cid and sid.
        updateContractAccount(cid, fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH) + 1);

        return sum;
    }

    /**
     * Returns null for a null date or one at or before the epoch, which the caller treats as an
     * open tariff bound.
     */
    protected Calendar getCalendar(java.sql.Date date) {
        Calendar calendar = null;
        if (date != null && date.getTime() > 0) {
            calendar = new GregorianCalendar();
            calendar.setTime(date);
        }
        return calendar;
    }

    /**
     * Builds one TariffPlan per tariff_plan id for the given month's date, replacing the previous
     * month's set.
     */
    protected void loadTariffPlans(Calendar date) throws SQLException {
        tariff_planes.clear();

        Statement st = con.createStatement();

        ResultSet rs = st.executeQuery("SELECT id FROM tariff_plan");

        while (rs.next()) {
            int id = rs.getInt(1);

            tariff_planes.put(new Integer(id), new TariffPlan(id, con, date));

        }
        rs.close();
        st.close();
    }

    /**
     * Removes the month's existing account rows for cid, so the recomputation replaces them rather
     * than adding to them.
     */
    protected void clearContractAccount(Calendar date, int cid) throws SQLException {
        psDeleteContractAccount.setInt(1, date.get(Calendar.YEAR));
        psDeleteContractAccount.setInt(2, date.get(Calendar.MONTH) + 1);
        psDeleteContractAccount.setInt(3, cid);
        psDeleteContractAccount.executeUpdate();
    }

    protected void updateContractAccount(int cid, int year, int month) throws SQLException {
        ContrAccountKey key;
        Float value;
        // Inserts one row per map entry, with columns ordered year, month, cid, sid, summa to
        // match the five placeholders.
        for (Enumeration en = contract_account.keys(); en.hasMoreElements();) {
            key = (ContrAccountKey) en.nextElement();
            value = (Float) contract_account.get(key);
            psInsertContractAccount.setInt(1, key.year);
            psInsertContractAccount.setInt(2, key.month);
            psInsertContractAccount.setInt(3, key.cid);
            psInsertContractAccount.setInt(4, key.sid);
            psInsertContractAccount.setFloat(5, value.floatValue());
            psInsertContractAccount.executeUpdate();
        }
    }

    public static void main(String[] args) {
        // Passing "debug" as the first argument turns on the per-contract and total timing output.
        debug1 = args.length > 0 && args[0].equals("debug");

        long time = System.currentTimeMillis();
        // Reads setup from data.data, runs the whole task and then exits the JVM explicitly.
        BalanceProcess bp = new BalanceProcess(new SetupData("data.data"));
        bp.execute();

        if (debug1) {
            System.out.println("time = " + (System.currentTimeMillis() - time));
        }

        System.exit(0);
    }

    /**
     * initTask must precede executeTask, because executeTask uses the statements it prepares.
     */
    public void execute() {
        initTask();
        executeTask();
    }

    protected void executeTask() {
        // Moves the closed-period date two days ahead and snaps it to the first of that month with
        // the time fields reset. A period closing on a month's last day starts the walk on the
        // first of the next month; one closing mid-month starts on the first of the same month.
        Calendar closed_period = Utils.getClosePeriodDate(setup);
        closed_period.add(Calendar.DATE, 2);
        closed_period.set(Calendar.DAY_OF_MONTH, 1);
        closed_period.set(Calendar.AM_PM, 0);
        closed_period.clear(Calendar.HOUR_OF_DAY);
        closed_period.clear(Calendar.MINUTE);
        closed_period.clear(Calendar.SECOND);
        closed_period.set(Calendar.MILLISECOND, 1);
        closed_period.add(Calendar.MILLISECOND, -1);

        try {
            Calendar cur_date = new GregorianCalendar();
            Calendar date = (Calendar) closed_period.clone();
            // One iteration per month until a month start is no longer before the current moment,
            // so the current month is included.
            while (date.before(cur_date)) {
                if (debug) {
                    System.out.println(
                            "BalanceProcess => loading tariff_planes year:" + cur_date.get(Calendar.YEAR) + " month:"
                                    + cur_date.get(Calendar.MONTH));
                }
                // Plans are reloaded each month because each TariffPlan is built for a specific
                // date.
                loadTariffPlans(date);
                updateBalanceForMonth(date);
                date.add(Calendar.MONTH, 1);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Prepares every statement the other methods use; if any preparation fails, it prints the
     * error and returns false.
     */
    protected boolean initTask() {
        try {
            String query = null;

            // A contract counts for a month when its mode is 0 and it has no end date or ends
            // after the month's first day.
            query = "SELECT id, title FROM contract WHERE mode=0 AND ( isNull( date2 ) OR date2>? )";
            psSelectContract = con.prepareStatement(query);

            // A tariff row overlaps the month when it has no end or ends on or after the first
            // day, and has no start or starts on or before the last day.
            query = "SELECT tpid, date1, date2 FROM contract_tariff WHERE  cid=? and ( isNull( date2 ) " +
                    "or date2>=? ) and ( isNull( date1 ) or date1<=? )";
            psSelectContractTariff = con.prepareStatement(query);

            query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? ) ";
            psInsertContractAccount = con.prepareStatement(query);

            query = "DELETE FROM contract_account WHERE yy=? and mm=? and cid=?";
            psDeleteContractAccount = con.prepareStatement(query);

            query = "DELETE FROM contract_balance WHERE yy=? and mm=? and cid=?";
            psDeleteContractBalance = con.prepareStatement(query);

            query = "INSERT INTO contract_balance VALUES ( ?, ?, ?, ?, ?, ?, ? )";
            psInsertContractBalance = con.prepareStatement(query);

            query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE yy=? and " +
                    "mm=? and cid=?";
            psSelectContractSumma0 = con.prepareStatement(query);

            query = "SELECT sum(summa) FROM contract_payment WHERE  year(dt)=? and month(dt)=? and cid=?";
            psSelectContractSumma1 = con.prepareStatement(query);

            query = "SELECT sum(summa) FROM contract_account WHERE  yy=? and mm=? and cid=?";
            psSelectContractSumma2 = con.prepareStatement(query);

            query = "SELECT sum(summa) FROM contract_charge WHERE  year(dt)=? and month(dt)=? and cid=?";
            psSelectContractSumma3 = con.prepareStatement(query);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean debug = false;
    private static boolean debug1 = false;

}
