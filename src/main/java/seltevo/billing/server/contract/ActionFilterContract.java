/*
 * Returns one page of contracts, each as an id and a "title [ comment ]" label. The list can be
 * filtered by group bits, title and comment patterns, firm, fc flag and deletion state. The total
 * match count and page count are attached afterwards. The WHERE text is built once and reused by
 * both the list and count queries. Placeholders must therefore follow the same order in three
 * places: clause building, list binding and count binding. Adding a criterion means changing all
 * three.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionFilterContract extends ActionBase
{

	public void doAction() throws SQLException {
		int del = getIntParameter("del", 0);
		long filter = getLongParameter("filter", -1L);
		String contractMask = getParameter("contractMask", null);
		String contractComment = getParameter("contractComment", null);
		int page = getIntParameter("page", 0);
		int pageSize = getIntParameter("pageSize", 100);
		int firm = getIntParameter("firm", 0);
		int type = getIntParameter("type", -1);

		Element contracts = createElement(rootNode, "contracts");

		query = "SELECT id, concat( title, ' [ ', comment, ' ]' ) FROM contract ";
		int i;
		StringBuffer where = new StringBuffer();

		// The group filter binds the same value twice, keeping contracts whose gr has every filter
		// bit set. For example, filter 5 matches gr 7 but not gr 4.
		if (filter > 0) 
		{
			where.append(" gr&?=?");
		}
		// Masks are regular expressions matched against the upper-cased column, and the value is
		// upper-cased when bound, so matching ignores case.
		if (contractMask != null && contractMask.trim().length() > 0) 
		{
			if (where.length() > 0) 
			{
				where.append(" AND UPPER(title) REGEXP ?");
			} else 
			{
				where.append(" UPPER(title) REGEXP ?");
			}
		}
		if (contractComment != null && contractComment.trim().length() > 0) 
		{
			if (where.length() > 0) 
			{
				where.append(" AND UPPER(comment) REGEXP ?");
			} else 
			{
				where.append(" UPPER(comment) REGEXP ?");
			}
		}
		if (firm > 0) 
		{
			if (where.length() > 0) 
			{
				where.append(" AND pfid=?");
			} else 
			{
				where.append(" pfid=?");
			}
		}
		// Only 0 and 1 filter on fc; the default -1 or any other value leaves fc unfiltered.
		if (type == 1 || type == 0) 
		{
			if (where.length() > 0) 
			{
				where.append(" AND fc=?");
			} else 
			{
				where.append(" fc=?");
			}
		}
		// filter=0 with no other criterion lists the contracts with gr=0; with no filter at all
		// (-1) every contract is listed.
		if (filter == 0 && contractMask == null && contractComment == null && firm == 0 && type == -1) 
		{
			if (where.length() > 0) 
			{
				where.append(" AND gr=0");
			} else 
			{
				where.append(" gr=0");
			}
		}
		// del=0, the default, hides deleted contracts; any other value includes them.
		if (del == 0) 
		{
			if (where.length() > 0) 
			{
				where.append(" AND del=0");
			} else 
			{
				where.append(" del=0");
			}
		}
		if (where.length() > 0) 
		{
			query += " WHERE" + where.toString();
		}
		query += " ORDER BY title";
		// Page 0 returns every row; page 3 with pageSize 100 binds offset 200. pageSize is
		// concatenated rather than bound, and the offset placeholder must stay the last one.
		if (page != 0) 
		{
			query += " LIMIT ?, " + pageSize;
		}
		i = 1;
		ps = getPreparedStatement(query);
		if (filter > 0) 
		{
			ps.setLong(i++, filter);
			ps.setLong(i++, filter);
		}
		if (contractMask != null && contractMask.trim().length() > 0) 
		{
			ps.setString(i++, contractMask.toUpperCase());
		}
		if (contractComment != null && contractComment.trim().length() > 0) 
		{
			ps.setString(i++, contractComment.toUpperCase());
		}
		if (firm > 0) 
		{
			ps.setInt(i++, firm);
		}
		if (type == 1 || type == 0) 
		{
			ps.setInt(i++, type);
		}
		if (page != 0) 
		{
			ps.setInt(i++, (page - 1) * pageSize);
		}

		ResultSet rs = ps.executeQuery();

		while (rs.next()) 
		{
			addListItem(contracts, "item", rs.getString(1), rs.getString(2));
		}
		rs.close();

		contracts.setAttribute("currentPage", String.valueOf(page));

		// Stays 1 only if the count query returns no row.
		int records = 1;
		query = "SELECT count(*) FROM contract ";
		if (where.length() > 0) 
		{
			query += " WHERE" + where.toString();
		}
		// No offset is bound here because the count query has no LIMIT.
		i = 1;
		ps = getPreparedStatement(query);
		if (filter > 0) 
		{
			ps.setLong(i++, filter);
			ps.setLong(i++, filter);
		}
		// This is the same test as in the list binding, written differently; both must agree with
		// the clause building.
		if (contractMask != null && !"".equals(contractMask.trim())) 
		{
			ps.setString(i++, contractMask.toUpperCase());
		}
		if (contractComment != null && !"".equals(contractComment.trim())) 
		{
			ps.setString(i++, contractComment.toUpperCase());
		}
		if (firm > 0) 
		{
			ps.setInt(i++, firm);
		}
		if (type == 1 || type == 0) 
		{
			ps.setInt(i++, type);
		}

		rs = ps.executeQuery();

		while (rs.next()) 
		{
			records = rs.getInt(1);
		}
		rs.close();

		contracts.setAttribute("allRecord", String.valueOf(records));

		// Pages are counted in blocks of pageSize, e.g. 250 records at 100 give 3.
		int maxPage = records % pageSize > 0 ? (records / pageSize + 1) : records / pageSize;

		contracts.setAttribute("maxPage", String.valueOf(maxPage));
	}
}
