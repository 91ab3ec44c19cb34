/*
 * Renames contract group id and sets its enable flag. title and id are required, id 0 is accepted,
 * a missing enable is stored as 0, and an id that matches no row changes nothing.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

/**
 * Обновляет свойства группы договоров.
 */
public class ActionUpdateContractGroup extends ActionBase {

    public void doAction() throws SQLException {
        String title = getParameter("title");
        int enable = getIntParameter("enable", 0);
        int id = getIntParameter("id", -1);

        if (title==null || id<0) {
            setErrorStatus("Не достаточно параметров для выполнения запроса");
            return;
        }

        query = "UPDATE contract_group SET title=?, enable=? WHERE id=?";
        ps = getPreparedStatement(query);
        ps.setString(1, title);
        ps.setInt(2, enable);
        ps.setInt(3, id);
        ps.executeUpdate();
    }
}
