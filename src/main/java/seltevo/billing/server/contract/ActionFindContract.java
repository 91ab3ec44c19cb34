/*
 * Searches contracts by the values of one kind of contract parameter, chosen by type: text values
 * (1), addresses (2) or e-mail entries (3). The search is limited to the parameter ids given as a
 * comma-separated list. Each search runs a list query for one page of 100, then a count query with
 * the same conditions. The helpers share state through fields and the inherited query and ps, so
 * ps must be prepared and bound before listContracts or readRecordCount executes it.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionFindContract extends ActionBase
{
	
	/**
	 * A 1-based page number; the offset is (page - 1) * 100, so page 3 skips 200 rows.
	 */
	private int page                = 1;
	/**
	 * The total match count, written only by readRecordCount; it is left unchanged when type is
	 * not 1, 2 or 3.
	 */
	private int records             = 0;
	/**
	 * Appended to every query: "AND del=0 " when del is 0, otherwise empty so deleted contracts
	 * are included.
	 */
	private String delFlag    = null;
	/**
	 * The validated id list, inlined into the IN clauses because a list cannot be bound to one
	 * placeholder.
	 */
	private String parameters = null;

	public void doAction() throws SQLException 
	{
	    int del = getIntParameter("del", -1);
	    delFlag = (del==0)?"AND del=0 ":"";
	    
		page = getIntParameter("page", 1);
		
		parameters = toIdList(getParameter("parameters"));
		// A missing, malformed or all-blank list ends the action before the contracts element is
		// created.
		if (parameters == null || parameters.trim().length() == 0) 
		{
			return;
		}
		
		Element contracts = createElement(rootNode, "contracts");

		int type = getIntParameter("type", 0); // Тип запроса

		if (type == 1)
		{
			buildQueryForType1(contracts);
		}
		else
		if (type == 2)
		{
			buildQueryForType2(contracts);
		}
		else
		if (type == 3)
		{
			buildQueryForType3(contracts);
		}

		// Uses the same fixed page size of 100 as the LIMIT clauses: 250 records give 3 pages, and
		// 0 records give 0.
		int maxPage = (records % 100 > 0) ? (records / 100 + 1) : records / 100;

		contracts.setAttribute("maxPage", String.valueOf(maxPage));
		contracts.setAttribute("currentPage", String.valueOf(page));
		contracts.setAttribute("allRecord", String.valueOf(records));
	}

	private void buildQueryForType1(Element contracts) throws SQLException
	{
		String parameter = getParameter("parameter");
		// Without a search value no query runs and records is not updated.
		if (parameter == null || parameter.trim().length() == 0) 
		{
			return;
		}
		query = (new StringBuffer())
			.append("SELECT DISTINCT t1.id, concat( t1.title, ' [ ', t1.comment, ' ]' ) ")
			.append("FROM contract AS t1, contract_parameter_type_1 AS t2 ")
			.append("WHERE t2.pid in ( ").append(parameters).append(" ) AND t1.id=t2.cid ")
			.append(delFlag)
			.append("AND UPPER(t2.val) REGEXP ? ")
			.append("ORDER BY t1.title LIMIT ?, 100")
			.toString();

		ps = getPreparedStatement(query);
		// Both the pattern and the column are upper-cased, so the match ignores case.
		ps.setString(1, parameter.toUpperCase());
		ps.setInt(2, (page - 1) * 100);
		listContracts(contracts);

		query = 
			(new StringBuffer())
			.append("SELECT count(*) FROM contract AS t1, contract_parameter_type_1 AS t2 ")
			.append("WHERE t2.pid in ( ").append(parameters).append(" ) AND t1.id=t2.cid ")
			.append(delFlag)
			.append("AND UPPER(t2.val) REGEXP ?")
			.toString();

		ps = getPreparedStatement(query);
		ps.setString(1, parameter.toUpperCase());
		readRecordCount();
	}
	
	private void buildQueryForType2(Element contracts) throws SQLException
	{
		int street = getIntParameter("street", 0);
		int house  = getIntParameter("house", -1);
		int flat   = getIntParameter("flat", -1);
		
		// Each address part filters only when positive. The same fragment feeds the count query,
		// so the binding order street, house, flat must hold in both.
		String where = 
			new StringBuffer()
			.append((street>0)?"AND t3.streetid=? ":"")
			.append((house>0)?"AND t3.house=? ":"")
			.append((flat>0)?"AND t2.flat=? ":"")
			.toString();
		
		int index = 1;
		
		query = 
			(new StringBuffer())
			.append("SELECT DISTINCT t1.id, concat( t1.title, ' [ ', t1.comment, ' ] ', t2.address ) ")
			.append("FROM contract AS t1, contract_parameter_type_2 AS t2, address_house as t3 ")
			.append("WHERE t2.pid IN ( ").append(parameters).append(" ) AND t1.id=t2.cid ")
			.append("AND t2.hid=t3.id ")
			.append(delFlag)
			.append(where)
			.append("ORDER BY t1.title LIMIT ?, 100")
			.toString();

		ps = getPreparedStatement(query);
		
		if( street>0 ) ps.setInt(index++, street );
		if( house>0 ) ps.setInt(index++, house );
		if( flat>0 ) ps.setInt(index++, flat );
		// The offset is bound after the optional address values because LIMIT ends the query.
		ps.setInt(index++, (page-1)*100 );
		
		listContracts(contracts);
		
		index = 1;
      
		query = 
			(new StringBuffer())
			.append("SELECT count(*) FROM contract AS t1, contract_parameter_type_2 AS t2, address_house AS t3 ")
			.append("WHERE t2.pid in ( ").append(parameters).append(" ) AND t1.id=t2.cid AND t2.hid=t3.id ")
			.append(delFlag)
			.append(where)
			.toString();

		ps = getPreparedStatement(query);
      
		if( street>0 ) ps.setInt(index++, street );
		if( house>0 ) ps.setInt(index++, house );
		if( flat>0 ) ps.setInt(index++, flat );
		
		readRecordCount();
	}

	private void buildQueryForType3(Element contracts) throws SQLException
	{
		String email = getParameter("e-mail");
		String name  = getParameter("name");
		
		// Only a null parameter is left out. Unlike type 1, the patterns are not upper-cased.
		String where = 
			new StringBuffer()
				.append((email != null)?"AND t2.email REGEXP ? ":"")
				.append((name != null)?"AND t2.name REGEXP ? ":"")
				.toString();
		
		int index = 1;

    query = 
           (new StringBuffer())
              .append("SELECT DISTINCT t1.id, concat( t1.title, ' [ ', t1.comment, ' ]' ) ")
              .append("FROM contract AS t1, contract_parameter_type_3 AS t2 ")
              .append("WHERE t2.pid in ( ").append(parameters).append(" ) AND t1.id=t2.cid ")
              .append(delFlag)
              .append(where)
              .append("ORDER BY t1.title LIMIT ?, 100")
              .toString();

		ps = getPreparedStatement(query);
      
		if( email!=null ) ps.setString(index++, email);
		if( name!=null ) ps.setString(index++, name);
		ps.setInt(index++, (page-1)*100);
		
		listContracts(contracts);
      
		index = 1;
      
		query = 
			(new StringBuffer())
			.append("SELECT count(*) FROM contract AS t1, contract_parameter_type_3 AS t2 ")
			.append("WHERE t2.pid in ( ").append(parameters).append(" ) AND t1.id=t2.cid ")
			.append(delFlag)
			.append(where)
			.toString();

		ps = getPreparedStatement(query);
      
		if( email!=null ) ps.setString(index++, email);
		if( name!=null ) ps.setString(index++, name);
		
		readRecordCount();
	}

	/**
	 * Turns "3, ,7" into "3,7": blank tokens are dropped, and any other token must parse as an int
	 * or the whole result is null. This way only integer text reaches the concatenated IN lists,
	 * and input of only blanks yields an empty string.
	 */
	private String toIdList(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuffer list = new StringBuffer();
		String[] tokens = value.split(",");
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i].trim();
			if (token.length() == 0)
			{
				continue;
			}
			try
			{
				int id = Integer.parseInt(token);
				if (list.length() > 0)
				{
					list.append(",");
				}
				list.append(id);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return list.toString();
	}

	/**
	 * Executes the statement last prepared in ps and adds one item per row.
	 */
	private void listContracts(Element contracts) throws SQLException
	{
		ResultSet rs = ps.executeQuery();
				   
		while (rs.next()) 
		{
			addListItem(contracts, "item", rs.getString(1), rs.getString(2));
		}
		rs.close();
	}
	
	/**
	 * Executes the count statement in ps; a count(*) without grouping yields one row, whose value
	 * becomes records.
	 */
	private void readRecordCount() throws SQLException
	{
		ResultSet rs = ps.executeQuery();
				   
		while (rs.next()) 
		{
			records = rs.getInt(1);
		}
		rs.close();
	}
}
