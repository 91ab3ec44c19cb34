/*
 * Holds one service line of a tariff plan: service id, unit, cost, an amount range and an optional
 * validity period, all set and read through plain accessors. include checks a date against that
 * period.
 */
package seltevo.billing.server.tariff;

import java.util.Calendar;
import java.util.Hashtable;

public class TariffPlanService {
    /**
     * -1 marks an id that has not been set.
     */
    private int id = -1;
    private int sid = -1;
    private int unit = 1;
    private float cost = 0.0F;
    private int amount1 = 0;
    private int amount2 = 0;
    private Calendar date1 = null;
    private Calendar date2 = null;
    private String comment = null;
    private Hashtable condition = new Hashtable();

    public void setID(int value) {
        this.id = value;
    }

    public void setServiceID(int value) {
        this.sid = value;
    }

    public void setUnit(int value) {
        this.unit = value;
    }

    public void setCost(float value) {
        this.cost = value;
    }

    public void setAmountStart(int value) {
        this.amount1 = value;
    }

    public void setAmountEnd(int value) {
        this.amount2 = value;
    }

    public void setPeriodStart(Calendar value) {
        this.date1 = value;
    }

    public void setPeriodEnd(Calendar value) {
        this.date2 = value;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public int getID() {
        return this.id;
    }

    public int getServiceID() {
        return this.sid;
    }

    public int getUnit() {
        return this.unit;
    }

    public float getCost() {
        return this.cost;
    }

    public int getAmountStart() {
        return this.amount1;
    }

    public int getAmountEnd() {
        return this.amount2;
    }

    public Calendar getPeriodStart() {
        return this.date1;
    }

    public Calendar getPeriodEnd() {
        return this.date2;
    }

    public String getComment() {
        return this.comment;
    }

    /**
     * A null date is never included. A null start or end leaves that side open, and both ends are
     * inclusive because before and after are strict: a date equal to the period's end is still
     * included, while a date one millisecond later is not.
     */
    public boolean include(Calendar date) {
        boolean fl = true;
        if (date == null)
            fl = false;
        else if ((this.date1 != null) && (date.before(this.date1)))
            fl = false;
        else if ((this.date2 != null) && (date.after(this.date2))) fl = false;
        return fl;
    }
}
