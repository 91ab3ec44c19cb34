/*
 * Creates contracts and loads them from the database through one shared JDBC connection.
 * createFromPattern inserts a contract row, copying fields from a ContractPattern when one exists,
 * and then reads the row back with getContractByID. For a pattern it also copies the pattern's
 * services and its tariff plan into the new contract, using the stored contract's dates.
 * setRealtimeTariffTreeSet fills a contract's tariff tree and tariff plan map from the tariff
 * plans that have not ended by a given time. Errors are printed and give a null or unchanged
 * result.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.util.Period;
import seltevo.billing.server.util.TimeUtils;
import seltevo.billing.server.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Vector;

public class ContractManager {

    private Connection con;

    public ContractManager(Connection con) {
        this.con = con;
    }

    // create contract from pattern
    public BGContract createFromPattern(int pattern_id, String title, Calendar date, String pswd) {
        BGContract result = null;

        String query = null;
        PreparedStatement ps = null;

        try {
            // A missing pattern does not stop creation; it switches to the two-column insert
            // below.
            ContractPattern pattern = new ContractPatternManager(con).getPattern(pattern_id);
            if (pattern != null) {
                query = "INSERT into contract ( gr, title, pswd, date1, date2, closesumma, mode, pgid, pfid, fc ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
                ps = con.prepareStatement(query);

                ps.setLong(1, pattern.getGroups());
                ps.setString(2, title);
                ps.setString(3, pswd);
                ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date));

                // A daysToLive of 0 means no end date. Otherwise date2 is date1 plus daysToLive -
                // 1, so the contract lasts daysToLive days counting both ends; for example, day 10
                // of the year with 30 days gives day 39.
                if (pattern.getDaysToLive() == 0) {
                    ps.setDate(5, null);
                } else {
                    // The date is cloned so that the caller's Calendar is not moved by add.
                    Calendar end = (Calendar) date.clone();
                    end.add(Calendar.DAY_OF_YEAR, pattern.getDaysToLive() - 1);
                    ps.setDate(5, TimeUtils.convertCalendarToSqlDate(end));
                }

                ps.setFloat(6, pattern.getClosesumma());
                ps.setInt(7, pattern.getMode());
                ps.setInt(8, pattern.getParamsGroupID());
                ps.setInt(9, pattern.getFirmID());
                ps.setInt(10, pattern.getFc());

                // create contract
                ps.executeUpdate();
            } else {
                query = "INSERT INTO contract ( title, date1 ) VALUES ( ?, ? )";
                ps = con.prepareStatement(query);
                ps.setString(1, title);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));

                // create contract
                ps.executeUpdate();
            }
            ps.close();

            // The id is taken from the connection right after the insert, so no other insert may
            // run on this connection in between.
            int id = Utils.lastInsertId(con);
            // The contract is read back from the database so that date1 and date2 below are the
            // stored values.
            result = getContractByID(id);


            if (result != null && pattern != null) {
                // add services by date1
                Vector service = new Vector();
                query = "SELECT sid from contract_pattern_services where pid=?";

                ps = con.prepareStatement(query);
                ps.setInt(1, pattern_id);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // Service IDs are read and bound as strings, and each one becomes a row in
                    // contract_service.
                    service.addElement(rs.getString(1));
                }
                rs.close();
                ps.close();

                query = "INSERT INTO contract_service ( cid, sid, date1, date2 ) VALUES ( ?, ?, ?, ? )";
                ps = con.prepareStatement(query);
                ps.setInt(1, result.getID());
                // Every copied service gets the contract's own date range; only the sid parameter
                // changes in the loop.
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(result.getDate1()));
                ps.setDate(4, TimeUtils.convertCalendarToSqlDate(result.getDate2()));
                for (int i = 0; i < service.size(); i++) {
                    ps.setString(2, (String) service.elementAt(i));
                    ps.executeUpdate();
                }
                ps.close();

                query = "INSERT INTO contract_tariff ( cid, tpid, date1, date2 ) VALUES ( ?, ?, ?, ? )";
                ps = con.prepareStatement(query);
                ps.setInt(1, result.getID());
                // A pattern holds a single tariff plan, so exactly one contract_tariff row is
                // added.
                ps.setInt(2, pattern.getTariffPlanID());
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(result.getDate1()));
                ps.setDate(4, TimeUtils.convertCalendarToSqlDate(result.getDate2()));
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including one after the contract row was inserted, makes the method
            // return null.
            result = null;
        }
        return result;
    }

    // get contract by ID
    public BGContract getContractByID(int cid) {
        BGContract result = null;
        try {
            String query = "SELECT * FROM contract where id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();

            // The loop keeps the last row read; with no row for the id the result stays null.
            while (rs.next()) {
                result = new BGContract();
                result.setID(cid);
                result.setTitle(rs.getString("title"));
                result.setPswd(rs.getString("pswd"));
                result.setComment(rs.getString("comment"));
                result.setBalanceMode(rs.getInt("mode"));
                result.setLimit(rs.getFloat("closesumma"));
                result.setGroups(rs.getLong("gr"));
                result.setFc(rs.getInt("fc"));
                result.setFirmID(rs.getInt("pfid"));
                result.setParamGroup(rs.getInt("pgid"));

                result.setDate1(TimeUtils.converDateToCalendar(rs.getDate("date1")));
                result.setDate2(TimeUtils.converDateToCalendar(rs.getDate("date2")));

                result.setDel(rs.getInt("del"));
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    // builds the contract's tariff tree set from tariff plans still active at the given time
    public void setRealtimeTariffTreeSet(BGContract contract, Calendar time, String module, int mid, boolean useCache) {
        try {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            TariffTreeSet tts = new TariffTreeSet(module, mid, ttb, contract.getID(), useCache);

            // date2='0000-00-00' is checked as well as NULL, so both forms count as an open-ended
            // plan.
            String query = "SELECT tpid, date1, date2 FROM contract_tariff WHERE cid=? and ( isNull(date2) or date2='0000-00-00' or date2>=? )";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, contract.getID());
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(time));

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                int tpid = rs.getInt(1);
                Calendar dateFrom = TimeUtils.converDateToCalendar(rs.getDate(2));
                Calendar dateTo = TimeUtils.converDateToCalendar(rs.getDate(3));

                tts.addTariffPlan(tpid, dateFrom, dateTo);
                // Each plan is added both to the tree set and to the contract's map, so the two
                // hold the same plans.
                contract.addTariffPlan(tpid, new Period(dateFrom, dateTo));
            }

            // The contract's tree set is replaced only when the query succeeds; after a failure
            // its map may hold only some of the plans.
            contract.setTts(tts);
            ps.close();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
