package seltevo.billing.server.tariff.dp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * Класс служит для создания и установления связей между
 * услугами в группе. Каждый TempService содержит ссылку на соответствующую
 * услугу, так и на родительскую.
 */

public class TempService {
    private boolean debug = false;

    public int id = 0;

    public int sid = 0;

    public Vector periods = new Vector(5, 5);

    public Period per = null;

    public long up_limit = 0;

    public long down_limit = 0;

    public int for_time = 0;

    public boolean is_used = false;

    public String where_exp = "";

    // ссылка на родительскую услугу
    public TempService up_serv = null;

    private Connection con = null;

    private String table_name = "contract_data_";

    public TempService(Connection con, int id, int sid, Period per,
                       long amount1, long amount2, int for_time, Calendar date) throws SQLException {
        this.con = con;
        this.id = id;
        this.sid = sid;
        this.per = per;
        // amount1 is the lower usage limit and amount2 the upper one. An upper limit of 0 means
        // unbounded.
        down_limit = amount1;
        up_limit = amount2;
        this.for_time = for_time;
        table_name += date.get(Calendar.YEAR);
        int mm = date.get(Calendar.MONTH) + 1;
        // Usage is read from a monthly table. Its name ends with the year and then a two-digit
        // month, so month 3 becomes "03".
        table_name += (mm < 10) ? ("0" + mm) : ("" + mm);
        periods.addElement(per);
        loadService();
    }

    /**
     * Создает виражение для выборки данных из базы
     * @exception java.sql.SQLException
     */
    protected void loadService() throws SQLException {
        StringBuffer where_exp = new StringBuffer();
        where_exp.append("SELECT sum(amount) FROM ");
        where_exp.append(table_name);
        // The statement takes the start, end and contract in that order. The end is moved one day
        // later so the whole end day is included.
        where_exp.append(" where ymdh>=? and ymdh<date_add( ?, interval 1 day ) and sid=");
        where_exp.append(sid);
        where_exp.append(" and cid=?");

        String query = "SELECT * FROM tariff_condition where tsid=" + id;
        Statement stat = con.createStatement();

        ResultSet rs = stat.executeQuery(query);
        int part = 0;
        // All condition rows are combined with AND. A mask of 0 leaves that field unrestricted.
        while (rs.next()) {
            part = rs.getInt("hh");
            if (part != 0) {
                // An hour h is included when bit h of the mask is set. For example, a mask of 6
                // selects hours 1 and 2.
                where_exp.append(" and pow(2,hour(ymdh))&" + part + ">0");
            }
            part = rs.getInt("dw");
            if (part != 0) {
                // DAYOFWEEK counts Sunday as 1, so bit 0 is Sunday.
                where_exp.append(" and pow(2,dayofweek(ymdh)-1)&" + part + ">0");
            }
            part = rs.getInt("dm");
            if (part != 0) {
                where_exp.append(" and pow(2,dayofmonth(ymdh)-1)&" + part +
                        ">0");
            }
            part = rs.getInt("mm");
            if (part != 0) {
                where_exp.append(" and pow(2,month(ymdh)-1)&" + part + ">0 ");
            }
        }
        rs.close();
        stat.close();
        this.where_exp = where_exp.toString();

    }

    /**
     * Добавляет к периоду(per) TempService все другие периоды с такими же собственностями.
     * Если дважды встречается такойже TempService то удаляет его
     * @param temp_serv хэш-таблица, которая содержит все услуги которые
     * относятся к данному ТП
     */
    public void addPeriods(Hashtable temp_serv) {
        Enumeration en = temp_serv.keys();
        Integer key;
        TempService srv;
        while (en.hasMoreElements()) {
            key = (Integer) en.nextElement();
            srv = (TempService) temp_serv.get(key);
            // Services with the same limits, mode and conditions are merged into this one. The
            // duplicate's period is added here and its key is removed, so it is not grouped again.
            if (isEqualServ(srv) && key.intValue() != this.id) {
                periods.add(srv.per);
                if (debug) {
                    System.out.println("\tTempService => adding period.");
                }
                temp_serv.remove(key);
            }
        }
    }

    /**
     * Устанавливает услугу-родителя для данной услуги
     * @param temp_serv хэш-таблица, которая содержит все услуги которые
     * относятся к данному ТП
     */
    public void findUpServ(Hashtable temp_serv) {
        // An unbounded service is the top tier and has no parent.
        if (up_limit == 0)
            return;
        TempService serv = null;
        Enumeration en = temp_serv.keys();
        while (en.hasMoreElements()) {
            serv = (TempService) temp_serv.get(en.nextElement());
            // The parent is the tier whose lower limit equals this tier's upper limit under the
            // same conditions. For example, 0–100 links to 100–500. If more than one matches, the
            // first one found is used.
            if (serv.where_exp.equals(where_exp) &&
                    serv.for_time == for_time && serv.down_limit == up_limit) {
                up_serv = serv;
                break;
            }
        }
    }

    /**
     * Сравнивает две услуги между собой
     * @param serv TempService услуга, которую следует сравнить с текущей
     * @return true если услуги одинаковые и false в противном случае
     */
    public boolean isEqualServ(TempService serv) {
        return serv.down_limit == down_limit && serv.up_limit == up_limit &&
                serv.for_time == for_time &&
                serv.where_exp.equals(this.where_exp);
    }

}
