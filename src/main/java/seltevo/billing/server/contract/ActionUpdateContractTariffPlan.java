/*
 * Inserts a tariff plan period for contract cid when id is "new". Otherwise it rewrites tpid, the
 * dates and the comment of row id in contract_tariff.
 */
package seltevo.billing.server.contract;

import java.sql.SQLException;
import java.util.Date;

public class ActionUpdateContractTariffPlan extends ActionBase {

  public void doAction() throws SQLException {

	String id = getParameter("id");
	int cid = getIntParameter("cid", -1);
	int tpid = getIntParameter("tpid", -1);
	Date date1 = getDateParameter("date1");
	Date date2 = getDateParameter("date2");
	String comment = getParameter("comment");
        // id, cid and tpid are required. The dates are passed on as parsed, and a null comment is
        // stored as an empty string.
        if ( id == null || cid == -1 || tpid == -1 ) return;

	if ( "new".equals(id) ) {
	  query = "INSERT INTO contract_tariff ( cid, tpid, date1, date2, comment ) " +
	  	"VALUES ( ?, ?, ?, ?, ? )";
	  ps = getPreparedStatement(query);
	  ps.setInt(1, cid);
	  ps.setInt(2, tpid);
	  ps.setDate(3, convertDateToSQL(date1));
	  ps.setDate(4, convertDateToSQL(date2));
	  ps.setString(5, (comment==null)?"":comment);
	  ps.executeUpdate();
	} else {
          // cid is not written on update, so the row stays with its contract even if a different
          // cid was sent.
          query = "UPDATE contract_tariff set tpid=?, date1=?, date2=?, comment=? WHERE id=?";
          ps = getPreparedStatement(query);
	  ps.setInt(1, tpid);
	  ps.setDate(2, convertDateToSQL(date1));
	  ps.setDate(3, convertDateToSQL(date2));
	  ps.setString(4, (comment==null)?"":comment);
	  ps.setString(5, id);
	  ps.executeUpdate();
	}

  }
}
