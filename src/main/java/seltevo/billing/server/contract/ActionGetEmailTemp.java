/*
 * Builds one page of the mail_list_message table as XML. It counts the messages, works out the
 * page count and clamps the requested page, then emits one row per message on that page. Each row
 * also lists the mailing lists tied to the message through mail_temp, once by title and once by
 * id, using a title map loaded from mail_list beforehand.
 */
package seltevo.billing.server.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionGetEmailTemp extends ActionBase {

	@SuppressWarnings("unchecked")
	public void doAction() throws SQLException {
		int page = getIntParameter("page", 1);

		int show_on_page = setup.getIntValue("find.show.on.page", 25);

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		int records = 0;

		query = " SELECT count(*) FROM mail_list_message ";
		ps = getPreparedStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			records = rs.getInt(1);
		}
		rs.close();

		// Ceiling division: 51 records at 25 per page give 2 + 1 = 3 pages, 50 give 2, and 0 give
		// 0. Zero is raised to 1 below, so an empty table still reports page 1.
		int maxPage = (records % show_on_page) > 0 ? records / show_on_page + 1
				: records / show_on_page;
		if (maxPage == 0)
			maxPage = 1;
		// An out-of-range page becomes the last one: page 5 of 3 becomes 3.
		if (page > maxPage)
			page = maxPage;

		table.setAttribute("currentPage", String.valueOf(page));
		table.setAttribute("allRecord", String.valueOf(records));
		table.setAttribute("maxPage", String.valueOf(maxPage));

		// Maps mailing-list id to title. Id 0 gets a fixed label, so an eid of 0 in mail_temp also
		// resolves; each eid read later must be a key here.
		Hashtable mail = new Hashtable();
		query = "SELECT id, title FROM mail_list";
		ps = getPreparedStatement(query);
		rs = ps.executeQuery();
		mail.put(new Integer(0), "Все рассылки");
		while (rs.next()) {
			mail.put(new Integer(rs.getInt("id")), rs.getString("title"));
		}

		query = "SELECT eid FROM mail_temp WHERE id=?";
		// Prepared once and rebound for each message in the loop below.
		PreparedStatement psMail = getPreparedStatement(query);

		// Page 3 at 25 per page becomes LIMIT 50,25, skipping 50 rows and taking 25.
		query = "SELECT id, subject, text FROM mail_list_message "
				+ " LIMIT " + String.valueOf((page - 1) * show_on_page) + ","
				+ String.valueOf(show_on_page);
		ps = getPreparedStatement(query);
		rs = ps.executeQuery();

		while (rs.next()) {
			Element row = createElement(data, "row");
			row.setAttribute("f0", rs.getString("id"));
			psMail.setInt(1, rs.getInt("id"));
			ResultSet rs1 = psMail.executeQuery();

			StringBuffer delivery = new StringBuffer();
			StringBuffer delivery_id = new StringBuffer();

			while (rs1.next()) {
				delivery.append(mail.get(new Integer(rs1.getInt("eid")))
						.toString());
				delivery_id.append(rs1.getString("eid"));
				delivery.append(",");
				delivery_id.append(",");
			}

			// Both buffers gain one entry and one comma per mail_temp row, so they are empty
			// together. Cutting the last character drops the trailing comma, turning A,B, into
			// A,B.
			if (delivery.length() != 0) {
				delivery.setLength(delivery.length() - 1);
				delivery_id.setLength(delivery_id.length() - 1);
			}

			row.setAttribute("f1", rs.getString("subject"));
			row.setAttribute("f2", delivery.toString());
			row.setAttribute("f3", rs.getString("text"));
			row.setAttribute("f4", delivery_id.toString());
		}
		rs.close();
	}
}
