/*
 * Loads one ContractPattern by id from the contract_pattern table over a given connection. It
 * returns null if no row exists or if the query fails.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ContractPatternManager {

    private Connection con;

    public ContractPatternManager(Connection con) {
        this.con = con;
    }

    public ContractPattern getPattern(int id) {

        ContractPattern result = null;

        String query = null;
        PreparedStatement ps = null;

        try {
            query = "SELECT * FROM contract_pattern WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read; the pattern's "groups" column becomes the contract's
            // "gr" column when the contract is created.
            if (rs.next()) {
                result = new ContractPattern();
                result.setClosesumma(rs.getFloat("closesumma"));
                result.setTariffPlanID(rs.getInt("tpid"));
                result.setGroups(rs.getLong("groups"));

                // The "dtl" column holds the pattern's lifetime in days, with 0 meaning the
                // contract has no end date.
                result.setDaysToLive(rs.getInt("dtl"));
                result.setFc(rs.getInt("fc"));
                result.setFirmID(rs.getInt("pfid"));
                result.setID(rs.getInt("id"));
                result.setMode(rs.getInt("mode"));
                result.setParamsGroupID(rs.getInt("pgid"));
                result.setTitle(rs.getString("title"));
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
