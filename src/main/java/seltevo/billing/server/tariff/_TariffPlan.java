/*
 * Holds a tariff plan's id, title and its services in insertion order, and finds the service entry
 * that applies to a service id on a date.
 */
package seltevo.billing.server.tariff;

import java.util.Calendar;
import java.util.Vector;

public class _TariffPlan {

    private int id=-1;
    private String title=null;
    private Vector services=new Vector();

    public _TariffPlan(int id, String title) {
        this.id=id;
        this.title=title;
    }

    public int getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void addService(TariffPlanService s) {
        services.addElement(s);
    }

    /**
     * elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus 1.
     */
    public TariffPlanService getServiceAt(int i) {
        return (TariffPlanService)services.elementAt(i);
    }

    /**
     * Returns the id of the first service in insertion order whose service id equals sid and whose
     * include(date) is true. It returns 0 when the date is null or nothing matches.
     */
    public int getTariffPlansServiceID(int sid, Calendar date) {
               int tpsid=0;
               if(date!=null)
               for(int i=0;i<services.size();i++) {
                       TariffPlanService s=(TariffPlanService)services.elementAt(i);
                       if(s.getServiceID()==sid&&s.include(date)) {
                               tpsid=s.getID();
                               break;
                       }
               }
               return tpsid;

       }


}
