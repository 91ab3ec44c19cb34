/*
 * Marks hours of one day with a label for several sources by setting bit 2 of the process column
 * in that month's source_data table. Each source id and each hour from the comma-separated
 * "source" and "hour" parameters are combined, and an UPDATE is tried first. If no row matched, an
 * INSERT creates a row whose process value is just the label.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.CommonUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class ActionAddLabel extends seltevo.billing.server.ActionBase
{

    public void doAction() throws SQLException
    {
        Date date = getDateParameter("date", null);
        String source = getParameter("source");
        String hour = getParameter("hour");
        // All three parameters are required; a missing one ends the action without touching the
        // database.
        if (date == null || source == null || hour == null)
        {
            return;
        }
        Vector sourceValues = parseString(source, ",");
        Vector hourValues = parseString(hour, ",");
        // bit 2 of "process" marks the hour with a label
        query = new StringBuffer().append("UPDATE source_data_").append(YYYYMM.format(date))
                .append(" SET process=process | 2 WHERE source_id=? AND dt=?").toString();
        // The table name is chosen from the month of date, so all hours written here go into that
        // single monthly table.
        PreparedStatement psUpdate = getPreparedStatement(query);
        query = new StringBuffer().append("INSERT INTO source_data_").append(YYYYMM.format(date))
                .append(" ( source_id, dt, process ) VALUES ( ?, ?, 2 )").toString();
        PreparedStatement psInsert = getPreparedStatement(query);
        // Only HOUR_OF_DAY is changed inside the loop; every other field keeps what date holds.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        for (int s = 0; s < sourceValues.size(); s++)
        {
            // Entries that parse to -1 are skipped, so "3,x,5" with hours "0,23" writes four
            // timestamps: sources 3 and 5 at hours 0 and 23.
            int ss = CommonUtils.parseIntString((String) sourceValues.elementAt(s), -1);
            if (ss == -1)
            {
                continue;
            }
            psUpdate.setInt(1, ss);
            psInsert.setInt(1, ss);
            for (int h = 0; h < hourValues.size(); h++)
            {
                int hh = CommonUtils.parseIntString((String) hourValues.elementAt(h), -1);
                if (hh == -1)
                {
                    continue;
                }
                calendar.set(Calendar.HOUR_OF_DAY, hh);
                long time = calendar.getTime().getTime();
                psUpdate.setTimestamp(2, new Timestamp(time));
                // no row for this hour yet - create one carrying the label
                if (psUpdate.executeUpdate() != 0)
                {
                    // A nonzero update count means an existing row already received the bit, so no
                    // insert is needed.
                    continue;
                }
                psInsert.setTimestamp(2, new Timestamp(time));
                psInsert.executeUpdate();
            }

        }
    }
}
