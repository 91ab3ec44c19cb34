/*
 * Returns the subject and text of a contract_comment entry, splitting the text into one row
 * element per line.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionGetContractMemo extends ActionBase
{

	public void doAction() throws SQLException {
		int id = getIntParameter("id", -1);

		query = "SELECT subject, comment FROM contract_comment WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);

		ResultSet rs = ps.executeQuery();

		while (rs.next()) 
		{
			Element comment = createElement(rootNode, "comment");
			comment.setAttribute("subject", rs.getString(1));
			// StringTokenizer skips empty tokens, so blank lines are dropped; a trailing "\r" from
			// CRLF text stays in each row.
			StringTokenizer st = new StringTokenizer(rs.getString(2), "\n");

			while (st.hasMoreTokens()) 
			{
				Element row = createElement(comment, "row");
				createTextNode(row, st.nextToken());
			}
		}
	}
}
