/*
 * Removes queued load tasks for all sources of a mid, on one date, for the listed hours, via
 * TaskGenerator.loadTaskAll with ACTION_DEL.
 */
package seltevo.billing.server.load;

import java.sql.SQLException;
import java.util.Date;

public class ActionDeleteLoadTasksAll extends ActionBase
{

    public void doAction()
        throws SQLException
    {
        Date date = getDateParameter("date", null);
        String hour = getParameter("hour");
        int mid = getIntParameter("mid", -1);
        // Any missing or negative parameter stops the action before a TaskGenerator is created.
        if (date == null || hour == null || mid < 0)
        {
            return;
        } else
        {
            TaskGenerator task = new TaskGenerator(con);
            task.loadTaskAll(TaskGenerator.ACTION_DEL, date, mid, parseString(hour, ","));
            return;
        }
    }
}
