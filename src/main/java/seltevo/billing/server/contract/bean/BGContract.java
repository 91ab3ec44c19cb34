/*
 * Holds one contract's data in memory: balance mode, credit limit, dates, group value and the
 * other columns that ContractManager reads from the contract table. It also keeps maps of service
 * and tariff plan IDs to their Periods, and the TariffTreeSet that
 * ContractManager.setRealtimeTariffTreeSet builds. getBalanceRest asks ContractUtils for the
 * stored balance and subtracts the limit.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.util.Period;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;

public class BGContract {
        /**
         * balanceMode starts as CREDIT_BALANCE_MODE; toString reports DEBET only for the value 1
         * and CREDIT for any other value.
         */
        public static final int CREDIT_BALANCE_MODE = 0;
        public static final int DEBET_BALANCE_MODE = 1;
        
        private TariffTreeSet tts;
        /**
         * Both maps use Integer IDs as keys and Period values; their getters return the map
         * objects themselves, so callers share and can change them.
         */
        private HashMap serviceList = new HashMap();
        private HashMap tariffPlans = new HashMap();
        /**
         * -1 until setID is called; ContractManager sets it to the contract table's row id.
         */
        private int ID = -1;
        private int balanceMode = CREDIT_BALANCE_MODE;
        private String title = null;
        private String pswd = null;
        /**
         * Filled from the contract table's closesumma column and subtracted in getBalanceRest.
         */
        private float limit;

        /**
         * Filled from the contract table's "gr" column, which in turn comes from the pattern's
         * groups.
         */
        private long groups = 0;

        private int    firmID;
        private int    paramGroup;
        private int    fc;
        private Calendar date1;
        private Calendar date2;
        private String comment;
        private int    del;

        public int getID() {
            return ID;
        }

        public void setID(int ID) {
            this.ID = ID;
        }

        public void setBalanceMode(int balanceMode) {
            this.balanceMode = balanceMode;
        }

        public int getBalanceMode() {
            return balanceMode;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public float getLimit() {
            return limit;
        }

        public void setLimit(float limit) {
            this.limit = limit;
        }

        public TariffTreeSet getTts() {
            return tts;
        }

        public void setTts(TariffTreeSet tts) {
            this.tts = tts;
        }

        /**
         * A repeated service ID replaces the earlier Period, so each service keeps only its last
         * period.
         */
        public void addService(int id, Period per ) {
            serviceList.put( new Integer(id), per);
        }

        /**
         * As with services, a repeated tariff plan ID keeps only the last Period added.
         */
        public void addTariffPlan( int id, Period per ) {
            tariffPlans.put( new Integer(id), per);
        }

        /**
         * Example: a balance of 500 with a limit of -100 gives 600, and a limit of 100 gives 400.
         */
        public float getBalanceRest(Connection con, Calendar time ){
            return new ContractUtils(con).getBalance(time, getID()) - getLimit();
        }

    public long getGroups() {
        return groups;
    }

    public void setGroups(long groups) {
        this.groups = groups;
    }

    public HashMap getTariffPlans() {
        return tariffPlans;
    }

    public void setTariffPlans(HashMap tariffPlans) {
        this.tariffPlans = tariffPlans;
    }

    public HashMap getServiceList() {
        return serviceList;
    }

    public int getFirmID() {
        return firmID;
    }

    public int getParamGroup() {
        return paramGroup;
    }

    public int getFc() {
        return fc;
    }

    public Calendar getDate1() {
        return date1;
    }

    public Calendar getDate2() {
        return date2;
    }

    public int getDel() {
        return del;
    }

    public String getComment() {
        return comment;
    }

    public String getPswd() {
        return pswd;
    }

    public void setServiceList(HashMap serviceList) {
        this.serviceList = serviceList;
    }

    public void setFirmID(int firmID) {
        this.firmID = firmID;
    }

    public void setParamGroup(int paramGroup) {
        this.paramGroup = paramGroup;
    }

    public void setFc(int fc) {
        this.fc = fc;
    }

    public void setDate1(Calendar date1) {
        this.date1 = date1;
    }

    public void setDate2(Calendar date2) {
        this.date2 = date2;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDel(int del) {
        this.del = del;
    }

    public void setPswd(String pswd) {
        this.pswd = pswd;
    }

    @Override
    public String toString() {
        // 40 is only the buffer's starting capacity; longer titles make it grow.
        StringBuffer result=new StringBuffer(40);
        result.append("Contract: ");
        result.append(this.title);
        result.append("; limit: ");
        result.append(this.limit);
        result.append("; mode: ");
        result.append( (this.balanceMode == BGContract.DEBET_BALANCE_MODE)? "DEBET" : "CREDIT");


        return result.toString();
    }
}
