/*
 * Adds a closeDate element whose value is the setup entry "date", written as two-digit day,
 * two-digit month and four-digit year, separated by dots.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;

public class ActionParameters extends ActionBase {

    public void doAction() throws SQLException {
        // формат даты, предпочтительный для нас
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        Element closeDate = createElement(rootNode, "closeDate");
        // The entry must be a Calendar; a null one fails on getTime.
        closeDate.setAttribute("value", format.format(((Calendar)setup.getValue("date")).getTime()));
    }
}
