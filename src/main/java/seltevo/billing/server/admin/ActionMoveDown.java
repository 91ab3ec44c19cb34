package seltevo.billing.server.admin;

import java.sql.SQLException;

/**
 * Перемещает параметры договора с более высокой позиции в более низкую
 * (с меньшего значения поля sort в большее).
 */
public class ActionMoveDown extends ActionBase {

    public void doAction() throws SQLException {
        int id = getIntParameter("id", -1);
        if (id<0) {
            setErrorStatus("Не достаточно параметров для выполнения запроса");
            return;
        }

        query = "SELECT sort FROM contract_parameters_pref where id=" + id;
        int sort = executeQuery(query, 0);

        int max = executeQuery("SELECT max(sort) FROM contract_parameters_pref", 0);

        if (sort==max)
            return;

        //сдвигаемый вниз параметр
        updateSort(id, sort, 1, -1);
    }
}
