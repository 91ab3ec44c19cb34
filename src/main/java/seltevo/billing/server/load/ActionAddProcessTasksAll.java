/*
 * Queues processing tasks for a whole mid on one date and the listed hours, calling the
 * processTask overload that takes no source id, in ACTION_ADD mode.
 */
package seltevo.billing.server.load;

import java.sql.SQLException;
import java.util.Date;

public class ActionAddProcessTasksAll extends ActionBase {

    public void doAction() throws SQLException {
        Date date = getDateParameter("date", null);
        String hour = getParameter("hour");
        int mid = getIntParameter("mid", -1);
        // A missing date or hour list, or a negative mid, skips the work.
        if (mid < 0 || date == null || hour == null) return;

        TaskGenerator task = new TaskGenerator(con);
        task.processTask(TaskGenerator.ACTION_ADD, date, mid, parseString(hour, ","));
    }
}
