package seltevo.billing.server.admin;

import java.sql.SQLException;

/**
 * Перемещает параметры договора со смещением вверх
 * (с большего значения поля sort в меньшее)
 */
public class ActionMoveUp extends ActionBase {

    public void doAction() throws SQLException {
        int id = getIntParameter("id", -1);
        if (id<0) {
            setErrorStatus("Не достаточно параметров для выполнения запроса");
            return;
        }

        query = "SELECT sort FROM contract_parameters_pref WHERE id=" + id;
        int sort = executeQuery(query, 0);

        if (sort<2)
            return;

        //сдвигаемый вверх параметр
        updateSort(id, sort, -1, 1);
    }
}
