package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionUserDelete extends ActionBase {
	

	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);
		if (id == -1) {
			setErrorStatus("Не достаточно параметров для выполнения запроса");
			return;
		}
		// the user is not actually deleted here
	}
	
}
