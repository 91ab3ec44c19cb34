/*
 * Removes queued processing tasks for a whole mid on one date and the listed hours, through the
 * processTask overload without a source id, in ACTION_DEL mode.
 */
package seltevo.billing.server.load;

import java.sql.SQLException;
import java.util.Date;

public class ActionDeleteProccessTasksAll extends ActionBase
{

    public void doAction()
        throws SQLException
    {
        int mid = getIntParameter("mid", -1);
        Date date = getDateParameter("date", null);
        String hour = getParameter("hour");
        // A negative mid or a missing date or hour list skips the call.
        if (mid < 0 || date == null || hour == null)
            return;
        TaskGenerator task = new TaskGenerator(con);
        task.processTask(TaskGenerator.ACTION_DEL, date, mid, parseString(hour, ","));
    }
}
