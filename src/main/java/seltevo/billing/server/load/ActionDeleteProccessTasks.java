/*
 * Removes queued processing tasks for one source of one mid on one date and the comma-separated
 * hours, using TaskGenerator.processTask in ACTION_DEL mode.
 */
package seltevo.billing.server.load;

import java.sql.SQLException;
import java.util.Date;

public class ActionDeleteProccessTasks extends seltevo.billing.server.ActionBase
{

    public void doAction()
        throws SQLException
    {
        int mid = getIntParameter("mid", -1);
        int sourceID = getIntParameter("source", -1);
        Date date = getDateParameter("date", null);
        String hour = getParameter("hour");
        // All four inputs must be present and non-negative, otherwise nothing is deleted.
        if (mid < 0 || sourceID < 0 || date == null || hour == null)
            return;
        TaskGenerator task = new TaskGenerator(con);
        task.processTask(TaskGenerator.ACTION_DEL, date, mid, sourceID, parseString(hour, ","));
    }
}
