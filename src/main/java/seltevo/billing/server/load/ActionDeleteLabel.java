/*
 * Removes the label from hours of one day for several sources by clearing bit 2 of process in that
 * month's source_data table. The comma-separated source and hour lists are crossed, and one UPDATE
 * runs for each pair.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.CommonUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ActionDeleteLabel extends seltevo.billing.server.ActionBase
{

    public void doAction()
        throws SQLException
    {
        Date date = getDateParameter("date", null);
        String source = getParameter("source");
        String hour = getParameter("hour");
        // Any missing parameter ends the action with no change.
        if (date == null || source == null || hour == null)
            return;
        Vector sourceValues = parseString(source, ",");
        Vector hourValues = parseString(hour, ",");
        // clears the label bit (2) of "process"
        query = "UPDATE source_data_" + YYYYMM.format(date) + " SET process=process & 0xFFFFFFFD WHERE source_id=? AND dt=?";
        // Unlike adding a label, nothing is inserted here; an hour without a row is left as is.
        ps = getPreparedStatement(query);
        for (int s = 0; s < sourceValues.size(); s++)
        {
            int ss = CommonUtils.parseIntString((String)sourceValues.elementAt(s), -1);
            if (ss == -1)
                continue;
            ps.setInt(1, ss);
            // The calendar starts from date for each source and only its hour field is replaced
            // below, so every update stays on the same day.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            for (int h = 0; h < hourValues.size(); h++)
            {
                // Hour entries that parse to -1 are skipped; "1,a,2" clears hours 1 and 2 only.
                int hh = CommonUtils.parseIntString((String)hourValues.elementAt(h), -1);
                if (hh == -1)
                {
                    continue;
                }
                calendar.set(Calendar.HOUR_OF_DAY, hh);
                long time = calendar.getTime().getTime();
                ps.setTimestamp(2, new Timestamp(time));
                ps.executeUpdate();
            }

        }
    }
}
