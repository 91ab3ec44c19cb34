/*
 * Holds the template values that ContractManager.createFromPattern copies into a new contract: the
 * limit, mode, groups, firm, parameter group and fc columns, one tariff plan, and a lifetime in
 * days. ContractPatternManager fills it from one contract_pattern row.
 */
package seltevo.billing.server.contract.bean;

public class ContractPattern {

    private int ID;
    private String title;
    /**
     * Copied into the new contract's closesumma column, which becomes BGContract's limit.
     */
    private float closesumma;
    /**
     * The single tariff plan that createFromPattern attaches to each contract made from this
     * pattern.
     */
    private int tariffPlanID;
    private long groups;
    private int mode;
    private int paramsGroupID;
    private int firmID;
    private int fc;
    /**
     * The contract's length in days; 0 leaves the contract's date2 empty.
     */
    private int daysToLive;


    public void setID(int ID) {
        this.ID = ID;
    }

    public int getID() {
        return ID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClosesumma(float closesumma) {
        this.closesumma = closesumma;
    }

    public void setTariffPlanID(int tariffPlanID) {
        this.tariffPlanID = tariffPlanID;
    }

    public void setGroups(long groups) {
        this.groups = groups;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setParamsGroupID(int paramsGroupID) {
        this.paramsGroupID = paramsGroupID;
    }

    public void setFirmID(int firmID) {
        this.firmID = firmID;
    }

    public void setFc(int fc) {
        this.fc = fc;
    }

    public void setDaysToLive(int daysToLive) {
        this.daysToLive = daysToLive;
    }

    public String getTitle() {
        return title;
    }

    public float getClosesumma() {
        return closesumma;
    }

    public int getTariffPlanID() {
        return tariffPlanID;
    }

    public long getGroups() {
        return groups;
    }

    public int getMode() {
        return mode;
    }

    public int getParamsGroupID() {
        return paramsGroupID;
    }

    public int getFirmID() {
        return firmID;
    }

    public int getFc() {
        return fc;
    }

    public int getDaysToLive() {
        return daysToLive;
    }

}
