/*
 * Links a tariff plan id to an optional validity window and tests whether a moment falls inside
 * it. A null bound leaves that side of the window open.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContractTariffPlan {

    private Integer id = null;

    private Calendar date1 = null;

    private Calendar date2 = null;

    public ContractTariffPlan(int id, String date1, String date2) {

        this.id = new Integer(id);

        // TimeUtils converts both strings to Calendars.
        this.date1  = TimeUtils.convertStringToCalendar(date1);
        this.date2  = TimeUtils.convertStringToCalendar(date2);
    }
    
    public ContractTariffPlan(int id, Date date1, Date date2) {

        this.id = new Integer(id);

        // A null Date leaves the bound null, which include treats as unbounded.
        if ( date1 != null ) {
            this.date1 = new GregorianCalendar();
            this.date1.setTime( date1 );
        }
        
        if ( date2 != null ) {
            this.date2 = new GregorianCalendar();
            this.date2.setTime( date2 );
        }
    }

    public Integer getID() {

        return id;
    }

    /**
     * Returns the stored Calendar itself, not a copy, so changing it changes this plan's window.
     */
    public Calendar getDate1() {

        return date1;
    }

    public Calendar getDate2() {

        return date2;
    }

    /**
     * Both bounds are inclusive because only strictly before or after rejects a date. The
     * comparison uses the full instant: if date2 holds midnight of a day, noon on that same day is
     * after it and is excluded. A null date is never included.
     */
    public boolean include(Calendar date) {

        boolean fl = true;

        if (date == null) {
            fl = false;
        } else if (date1 != null && date.before(date1)) {
            fl = false;
        } else if (date2 != null && date.after(date2)) {
            fl = false;
        }

        return fl;
    }
    
    /**
     * The text has the form "tpid = <id> [ <date1> - <date2> ]", with each date formatted by
     * TimeUtils.
     */
    public String toString() {
        
        return new StringBuffer().append( "tpid = " ).append( id )
        .append( " [ " )
        .append( TimeUtils.convertCalendarToDateString( date1 ) )
        .append( " - ")
        .append( TimeUtils.convertCalendarToDateString( date2 ) )
        .append( " ]").toString();
    }
}
