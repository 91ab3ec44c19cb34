/*
 * Scheduled task that sends each active user dispatch: initTask builds a DispatchManager on the
 * task connection, and executeTask fetches the active dispatches and calls send on each with the
 * setup and operating time.
 */
package seltevo.billing.server.mail;

import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.util.SetupData;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public class UserDispatchSender extends TaskBase
{
    private DispatchManager dm;

    protected boolean initTask()
    {
        dm = new DispatchManager(con);
        return true;
    }

    protected void executeTask()
    {
        Vector userDispatchs = dm.getActiveDispatches();
        Iterator it = userDispatchs.iterator();
        while (it.hasNext()) 
        {
            UserDispatch dispatch = (UserDispatch) it.next();
            dispatch.send(setup, getOperatingTime());
        }
    }
    
    /**
     * Runs one pass by hand: loads setup from data.data, initializes through TaskBase, sets the
     * executing time to now and executes.
     */
    public static void main(String[] args) 
    {
        SetupData setup = new SetupData("data.data");

        UserDispatchSender ds = new UserDispatchSender();
        ds.initTask(setup, 0, "");
        ds.setExecutingTime(new GregorianCalendar());
        ds.executeTask();
    }
}
