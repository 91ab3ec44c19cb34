/*
 * Builds the mail_list tree as nested item elements under a directory element. Each item whose id
 * is linked to the given eid in contract_parameter_type_3_mail gets sel="1". The linked ids are
 * collected first into the mail table, which addChilds then checks while it recurses.
 */
package seltevo.billing.server.contract;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ActionGetEmailInfo extends ActionBase
{
	Hashtable mail = new Hashtable();
  
	public void doAction() throws SQLException {
		int eid = getIntParameter("eid", -1);

		Element directory = createElement(rootNode, "directory");

		int up=0;

		String table="mail_list";

		query = "SELECT mailid FROM contract_parameter_type_3_mail  where eid=?";
		ps = getPreparedStatement(query);
		ps.setInt(1,eid);

		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			mail.put(new Integer(rs.getInt(1)),  "1");
		}
		rs.close();
		
		// A linked id of 0 is reported as the all flag rather than as an item selection.
		if ( mail.containsKey(new Integer(0)) )
		{
			directory.setAttribute("all", "1");
		}
		else
			directory.setAttribute("all","0");
		
		addChilds(up,directory,table);
	}
	
	void addChilds(int up, Element mainNode, String table) throws SQLException 
	{

		// table is concatenated into the SQL; here it only ever receives the constant mail_list.
		query =
			new StringBuffer()
				.append("SELECT id, title, flag, type ")
				.append("FROM ").append(table).append(" WHERE up=? ")
				.append("ORDER BY title").toString();

		ps = getPreparedStatement(query);
		ps.setInt(1, up);

		ResultSet rs = ps.executeQuery();

		while (rs.next()) 
		{
			Element item = createElement(mainNode, "item");

			item.setAttribute("id", rs.getString(1));
			item.setAttribute("title", rs.getString(2));
			item.setAttribute("edit", rs.getString(3));
			item.setAttribute("type", rs.getString(4));
			Integer key=  new Integer(rs.getInt(1));
			if ( mail.containsKey( key ) ) item.setAttribute("sel","1");
				else  item.setAttribute("sel","0");
			

			// Rows with a nonzero type are treated as folders: their children, whose up equals
			// this id, are nested under the item.
			if (rs.getInt(4) != 0) 
			{
				addChilds(rs.getInt(1), item, table);
			}
		}
		rs.close();
	}
}
