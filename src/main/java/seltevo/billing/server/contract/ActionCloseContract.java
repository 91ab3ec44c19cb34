/*
 * Closes a contract's open services and tariffs on the contract's own closing date, then lets each
 * service's module close its data for the same date.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Закрывает услуги и тарифы указанного контракта на дату его закрытия
 */
public class ActionCloseContract extends ActionBase {

	@Override
	public void doAction() throws SQLException {
		// получаем id контракта
		int cid = getIntParameter("cid", -1);
		if (cid == -1)
			return;

		// получаем дату закрытия контракта
		Date date = null;
		query = "SELECT date2 FROM contract WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, cid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			date = rs.getDate(1);
		}
		rs.close();
		
		// A contract without date2 is left untouched.
		if (date != null) {
			// Only rows with no end date are changed, so periods already closed keep their own end
			// dates.
			query = "UPDATE contract_service SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = getPreparedStatement(query);
			ps.setDate(1, date);
			ps.setInt(2, cid);
			ps.executeUpdate();

			query = "UPDATE contract_tariff SET date2=? WHERE isNull( date2 ) AND cid=?";
			ps = getPreparedStatement(query);
			ps.setDate(1, date);
			ps.setInt(2, cid);
			ps.executeUpdate();

			// Получение модулей услуг контракта
			query = "SELECT t3.id, t3.package_server FROM contract_service AS t1, service AS t2, module AS t3 WHERE t3.id=t2.mid AND t2.id=t1.sid AND t1.cid=?";
			ps = getPreparedStatement(query);
			ps.setInt(1, cid);
			rs = ps.executeQuery();
			while (rs.next()) {
				try {
					ApplicationModule module = null;

					// составляем имя пакета
					String packageName = rs.getString(2) + ".Module";

					// loading class
					module = (ApplicationModule) Class.forName(packageName).newInstance();
					module.init(con);
					
					module.closeContract(cid, rs.getInt(1), date);
				} catch (Exception ex) {}
			}
			rs.close();
		}

	}

}
