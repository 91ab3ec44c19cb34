/*
 * Removes queued load tasks for one source, on one date, for the comma-separated hours, through
 * TaskGenerator in ACTION_DEL mode.
 */
package seltevo.billing.server.load;

import java.sql.SQLException;
import java.util.Date;

public class ActionDeleteLoadTasks extends seltevo.billing.server.ActionBase
{

    public void doAction()
        throws SQLException
    {
        Date date = getDateParameter("date", null);
        int sourceID = getIntParameter("source", -1);
        String hour = getParameter("hour");
        // A missing date or hour list, or a negative source id, returns at once and nothing is
        // deleted.
        if (date == null || sourceID < 0 || hour == null)
        {
            return;
        } else
        {
            TaskGenerator task = new TaskGenerator(con);
            task.loadTask(TaskGenerator.ACTION_DEL, date, sourceID, parseString(hour, ","));
            return;
        }
    }
}
