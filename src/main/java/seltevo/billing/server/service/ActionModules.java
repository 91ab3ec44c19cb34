/*
 * Lists modules sorted by title as list items, each with an extra name attribute, optionally
 * filtered by an exact "name" parameter.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionModules extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {
	Element modules = createElement(rootNode, "modules");
        String name=getParameter("name");
	
        // This local query hides the inherited query field, which this action leaves unchanged.
        StringBuffer query=new StringBuffer("SELECT id, title, name FROM module ");
        
        if(name!=null){
            query.append(" WHERE name=? ");
        }
        query.append(" ORDER BY title ");
        
	ps = getPreparedStatement(query.toString());
	// The placeholder exists only when the WHERE clause was added, so it is bound under the same
	// condition.
	if (name != null)
	    ps.setString(1, name);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	{
	    Element item=addListItem(modules, "module", rs.getString(1), rs.getString(2));
            item.setAttribute("name", rs.getString(3));
	}
	rs.close();
    }
}
