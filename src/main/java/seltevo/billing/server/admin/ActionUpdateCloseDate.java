/*
 * Stores a new closing date for the billing period in setup row 1. It does so only when the
 * request carries the expected key and a date, then calls Utils.getClosePeriodDate with setup.
 */
package seltevo.billing.server.admin;

import seltevo.billing.server.util.Utils;

import java.sql.SQLException;

/**
 * Изменяет дату закрытого расчетного периода.
 */
public class ActionUpdateCloseDate extends ActionBase {

    public void doAction() throws SQLException {
        //требуется для доступа к операции
        String key = getParameter("key");
        String closeDate = getParameter("date");

        if ((key==null) || !"<CLOSE_DATE_KEY>".equals(key) || (closeDate==null)) {
            setErrorStatus("Не достаточно параметров для выполнения запроса");
            return;
        }

        query = "UPDATE setup set value=? where id=1";
        ps = getPreparedStatement(query);
        // The date text is written exactly as received, with no format check here.
        ps.setString(1, closeDate);
        ps.executeUpdate();
        Utils.getClosePeriodDate(setup);
    }
}
