/*
 * Returns one reference directory chosen by the "mode" parameter, with each known mode naming a
 * fixed table. For an unknown mode, the method returns leaving only an empty "directory" element.
 * Modes 0, 1 and 10 build a tree through addChilds, and mode 9 lists the rows with type 0. Mode 4
 * lists the groups and, for the chosen group, shows which contract parameters belong to it. Every
 * other mode lists the rows whose id is not 0. Table names are spliced into the SQL text because
 * identifiers cannot be bound as ? parameters; they come only from this mapping.
 */
package seltevo.billing.server.admin;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionListDirectory
	extends ActionBase
{
	public ActionListDirectory()
		{}

	public void doAction()
		throws SQLException
	{
		Element directory = createElement(rootNode, "directory");
		String table=null;

		int mode = getIntParameter("mode", -1);

		if (mode==0)
			table="contract_charge_types";
		else
		if (mode==9)
			table="contract_payment_types";
		else
		if (mode==1)
			table="contract_payment_types";
		else
		if (mode==2)
			table="firm";
		else
		if (mode==3)
			table="contract_parameter_group_name";
		else
		if (mode==4)
			table="contract_parameter_group_name";
		else
		if (mode==5)
			table="address_city";
		else
		if (mode==6)
			table="address_area";
		else
		if (mode==7)
			table="address_street";
		else
		if (mode==8)
			table="address_quarter";
		else
		if (mode==10)
			table="mail_list";
		else
		if (mode==11)
			table="contract_parameter_type_4_directory";
		else
			return;

		if (mode==4)
		{
			// An id below 0, including the default -1, returns with no table. An id of 0 means the
			// first group in title order is used. A positive id names the group directly.
			int id = getIntParameter("id",-1);

			if (id<0)
				return;

			ResultSet rs;

			Element tableNode = createElement(rootNode, "table");
			Element data = createElement(tableNode, "data");

			query = "SELECT id, title FROM " + table + " ORDER BY title";
                        ps = getPreparedStatement(query);

			rs = ps.executeQuery();
			while(rs.next())
			{
				Element item = createElement(data, "row");
				// With id 0, the id of the first row is taken, so the parameter table below refers
				// to the alphabetically first group. If the table is empty, id stays 0 and the
				// method returns after the empty group list.
				if (id==0) id=rs.getInt(1);
				item.setAttribute("f0", rs.getString(1));
				item.setAttribute("f1", rs.getString(2));
			}
			rs.close();

			if (id==0)
				return;

			query = "SELECT id, title FROM contract_parameters_pref ORDER BY sort";
                        ps = getPreparedStatement(query);

			rs = ps.executeQuery();


			// For each contract parameter in sort order, f0 holds its id and f2 its title. f1 is
			// "true" when a contract_parameter_group row links that parameter to group id.
			Element tableNode2 = createElement(rootNode, "table2");
			Element data2 = createElement(tableNode2, "data");
			while(rs.next())
			{
				Element element = createElement(data2,"row");
				element.setAttribute("f0",rs.getString(1));

				// A count query always returns exactly one row, even when no link exists, so the
				// single rs1.next() below always lands on a value.
				query = "SELECT count(*) FROM contract_parameter_group as t1, contract_parameters_pref as t2 " +
							" where t1.gid=? and  t1.pid=t2.id and t1.pid=?";

				ps = getPreparedStatement(query);

				ps.setInt(1,id);
				ps.setInt(2,rs.getInt(1));
				ResultSet rs1 = ps.executeQuery();

				rs1.next();
				element.setAttribute("f1", (rs1.getInt(1)>0)?"true":"false");
				element.setAttribute("f2", rs.getString(2));
				rs1.close();
			}
		}
		else
		if (mode==0 || mode==1 || mode==10)
			addChilds(0,directory,table);
		else if (mode==9)
		{
			ResultSet rs;
			query = "SELECT id, title FROM " + table + " WHERE type=0 ORDER BY title";
                        ps = getPreparedStatement(query);

			rs = ps.executeQuery();
			while(rs.next())
			{
				Element item = createElement(directory, "item");
				item.setAttribute("id", rs.getString(1));
				item.setAttribute("title", rs.getString(2));
			}
			rs.close();
		}
		else
		{
			ResultSet rs;
			query = "SELECT id, title FROM " + table + " WHERE id!=0 ORDER BY title";
                        ps = getPreparedStatement(query);

			rs = ps.executeQuery();
			while(rs.next())
			{
				Element item = createElement(directory, "item");
				item.setAttribute("id", rs.getString(1));
				item.setAttribute("title", rs.getString(2));
			}
		}
	}

	/**
	 * Adds the rows whose up column equals up as "item" children of mainNode. Each row's flag goes
	 * to the edit attribute. A row with a non-zero type gets its own children nested inside its
	 * item by recursion, while type 0 rows stay leaves. The top level is up = 0. Example: a row
	 * with id 4 and type 1 receives the rows with up=4 as child items.
	 */
	void addChilds(int up, Element mainNode, String table)
		throws SQLException
	{
		query = new StringBuffer().append("SELECT id, title, flag, type FROM ")
							.append(table)
							.append(" WHERE up=? ORDER BY title")
							.toString();
                ps = getPreparedStatement(query);                
                ps.setInt(1, up);

		ResultSet rs = ps.executeQuery();

		while(rs.next())
		{
			Element item = createElement(mainNode, "item");
			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
			item.setAttribute("edit", rs.getString(3));
			item.setAttribute("type", rs.getString(4));

			if (rs.getInt(4) != 0)
				addChilds(rs.getInt(1), item, table);
		}
		rs.close();
	}
}
