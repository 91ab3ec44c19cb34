/*
 * Collects every License entry read for one module name; both queries take the current time on
 * each call and consider only entries still valid then.
 */
package seltevo.billing.server.admin;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

class ModuleLicense
{
    private Vector _licenses = new Vector();

    public void addLicense(License lic)
    {
        _licenses.add(lic);
    }

    public boolean hasValidLicense()
    {
        boolean result = false;
        Calendar now = new GregorianCalendar();
        int size = _licenses.size();
        for(int i = 0; i < size; i++)
        {
            License lic = (License)_licenses.get(i);
            if(lic.isValid(now))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sums the counts of all currently valid entries; valid entries of 50 and 30 give 80, and LM
     * treats a sum of 0 as no limit.
     */
    public int getCompetentContractCount()
    {
        int cnt = 0;
        GregorianCalendar now = new GregorianCalendar();
        int size = _licenses.size();
        for(int i = 0; i < size; i++)
        {
            License lic = (License)_licenses.get(i);
            if(lic.isValid(now))
                cnt += lic.getCol();
        }
        return cnt;
    }
}
