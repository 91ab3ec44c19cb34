/*
 * Builds month data for a mid in one of two modes. Without source_id it lists the sources whose
 * date1..date2 range overlaps the month. With source_id it writes one "day" element for each of
 * days 1 to 31, holding five hour bitmasks. v1 holds loaded hours, v2 processed and v5 labelled
 * hours from the monthly source_data table. v3 holds queued processing tasks and v4 queued load
 * tasks.
 */
package seltevo.billing.server.load;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionSourceManagerInfo extends ActionBase
{

    public void doAction()
        throws SQLException
    {
        int mid = getIntParameter("mid", -1);
        int source_id = getIntParameter("source_id", -1);
        int month = getIntParameter("month", -1);
        int year = getIntParameter("year", -1);
        // source_id may be absent because it only selects the mode; mid, month and year must all
        // be given.
        if (mid == -1 || month == -1 || year == -1)
            return;
        // month is 1-based input while Calendar months are 0-based, so month=3 gives date1 on the
        // 1st of March and date2 on the 1st of April, a half-open month.
        Calendar date1 = new GregorianCalendar(year, month - 1, 1);
        Calendar date2 = (Calendar)date1.clone();
        date2.add(Calendar.MONTH, 1);
        if (source_id == -1)
        {
            Element sources = createElement(rootNode, "sources");
            // A source overlaps the month when it has no start or starts by the first of the next
            // month, and has no end or ends on or after the first of the month.
            query = "SELECT id, title FROM source WHERE mid=? AND ( isNull(date1) OR date1<=? ) AND ( isNull(date2) OR date2>=? ) ORDER BY title";
            ps = getPreparedStatement(query);
            ps.setInt(1, mid);
            ps.setDate(2, new Date(date2.getTime().getTime()));
            ps.setDate(3, new Date(date1.getTime().getTime()));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                addListItem(sources, "source", rs.getString(1), rs.getString(2));
            }
            rs.close();
        } else
        {
            // per day of month: bitmask of hours (bit N = hour N)
            Element info = createElement(rootNode, "info");
            // Each map is filled with zero for every day 1..31, so the get calls in the output
            // loop never return null, even for days with no data or months shorter than 31 days.
            Hashtable daysLoad = new Hashtable(31);
            Hashtable daysProcess = new Hashtable(31);
            Hashtable daysLabel = new Hashtable(31);
            Integer zero = new Integer(0);
            for (int i = 1; i <= 31; i++)
            {
                Integer day = new Integer(i);
                daysLoad.put(day, zero);
                daysProcess.put(day, zero);
                daysLabel.put(day, zero);
            }

            String tableName = "source_data_" + YYYYMM.format(date1.getTime());
            // The monthly table may not exist for months without data; its three masks then stay
            // zero.
            if (tableExists(tableName))
            {
                query = "SELECT dayofmonth( dt ), hour( dt ), process, modtime FROM " + tableName + " WHERE source_id=?";
                ps = getPreparedStatement(query);
                ps.setInt(1, source_id);
                ResultSet rs = ps.executeQuery();
                for (; rs.next(); ) {
                    Integer value = null;
                    Integer day = new Integer(rs.getInt(1));
                    int hh = rs.getInt(2);
                    // A positive modtime counts the hour as loaded; hour 5 sets 1 << 5 = 32, and
                    // hours 0 and 5 together give 33.
                    if (rs.getLong(4) > 0L)
                    {
                        value = (Integer)daysLoad.get(day);
                        if (value != null)
                        {
                            value = new Integer(value.intValue() | 1 << hh);
                            daysLoad.put(day, value);
                        }
                    }
                    // Bit 1 of process marks a processed hour and bit 2 a labelled one, both
                    // tested on the same row.
                    if ((rs.getInt(3) &1) > 0)
                    {
                        value = (Integer)daysProcess.get(day);
                        if (value != null)
                        {
                            value = new Integer(value.intValue() | 1 << hh);
                            daysProcess.put(day, value);
                        }
                    }
                    if ((rs.getInt(3) &2) > 0)
                    {
                        value = (Integer)daysLabel.get(day);
                        if (value != null)
                        {
                            value = new Integer(value.intValue() | 1 << hh);
                            daysLabel.put(day, value);
                        }
                    }
                }

                rs.close();
            }
            Hashtable daysInProcess = new Hashtable(31);
            for (int i = 1; i <= 31; i++)
                daysInProcess.put(new Integer(i), zero);

            // param=0 also matches processing tasks queued for the whole mid, not just for this
            // source.
            query = "SELECT dayofmonth( dt ), hour( dt ) FROM task_proccess WHERE mid=? AND ( param=0 OR param=? ) AND dt>=? AND dt<?";
            ps = getPreparedStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, source_id);
            ps.setDate(3, new Date(date1.getTime().getTime()));
            ps.setDate(4, new Date(date2.getTime().getTime()));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Integer day = new Integer(rs.getInt(1));
                Integer value;
                value = (Integer)daysInProcess.get(day);
                if (value == null)
                    continue;
                // Math.pow(2, h) cast to int gives the same mask bit as 1 << h for hours 0..23.
                value = new Integer(value.intValue() | (int)Math.pow(2D, rs.getInt(2)));
                daysInProcess.put(day, value);
            }
            rs.close();
            Hashtable daysInLoad = new Hashtable(31);
            for (int i = 1; i <= 31; i++){
                daysInLoad.put(new Integer(i), zero);
            }

            // The join to source keeps only load tasks whose source belongs to this mid.
            query = "SELECT dayofmonth( dt ), hour( dt ) FROM task_load AS t1, source AS t2 WHERE t1.param=t2.id AND t2.mid=? AND param=? AND dt>=? AND dt<?";
            ps = getPreparedStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, source_id);
            ps.setDate(3, new Date(date1.getTime().getTime()));
            ps.setDate(4, new Date(date2.getTime().getTime()));
            for (rs = ps.executeQuery(); rs.next();)
            {
                Integer day = new Integer(rs.getInt(1));
                Integer value = new Integer(0);
                // Days outside the preset keys start from 0 instead of null.
                if (daysInLoad.containsKey(day))
                    value = (Integer)daysInLoad.get(day);
                value = new Integer(value.intValue() | (int)Math.pow(2D, rs.getInt(2)));
                daysInLoad.put(day, value);
            }

            rs.close();
            // Days 1..31 are always written, so the output has 31 elements whatever the month
            // length.
            for (int i = 1; i <= 31; i++)
            {
                Integer day = new Integer(i);
                Element element = createElement(info, "day");
                element.setAttribute("id", day.toString());
                element.setAttribute("v1", daysLoad.get(day).toString());
                element.setAttribute("v2", daysProcess.get(day).toString());
                element.setAttribute("v3", daysInProcess.get(day).toString());
                element.setAttribute("v4", daysInLoad.get(day).toString());
                element.setAttribute("v5", daysLabel.get(day).toString());
            }

        }
    }
}
