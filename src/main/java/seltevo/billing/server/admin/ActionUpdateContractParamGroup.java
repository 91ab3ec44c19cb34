/*
 * Rewrites the parameter set of contract parameter group gid. It deletes all of the group's rows
 * in contract_parameter_group, then inserts each pid whose matching flag in buf_en is "1".
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Изменяет группу параметров договора с идентификатором gid.
 */
public class ActionUpdateContractParamGroup extends ActionBase {

    public void doAction() throws SQLException {
        String buf_en = getParameter("buf_en", null);
        String buf_pid = getParameter("buf_pid", null);
        int gid = getIntParameter("gid", -1);

        if (gid<0 || buf_en==null || buf_pid==null) {
            setErrorStatus("Не достаточно параметров для выполнения запроса");
            return;
        }

        //удаляем все параметры из группы с номером gid
        query = "DELETE FROM contract_parameter_group WHERE gid=? ";
        ps = getPreparedStatement(query);
        ps.setInt(1, gid);
        ps.executeUpdate();

        // The two lists are matched by position: pid entries 4, 5, 6 with en entries 1, 0, 1
        // insert 4 and 6. en needs at least as many entries as pid, or Vector.get throws.
        Vector pid = parseString(buf_pid, ",");
        Vector en = parseString(buf_en, ",");

        //вставляем параметры включенные в группу
        for (int i=0; i<pid.size(); i++) {
            // Only the exact string "1" enables a parameter; values such as "01" or " 1" do not.
            if ("1".equals((String)en.get(i))) {
                query = "INSERT INTO contract_parameter_group ( gid, pid ) VALUES ( ?, ? )";
                ps = getPreparedStatement(query);
                ps.setInt(1, gid);
                ps.setString(2, (String)pid.get(i));
                ps.executeUpdate();
            }
        }
    }
}
