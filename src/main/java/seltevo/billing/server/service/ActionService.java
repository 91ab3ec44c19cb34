/*
 * Builds the service edit form data. It lists every module as a possible base service under
 * "baseServices", and unless id is "new" it adds the service's own id, mid and title.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionService extends ActionBase
{

    public void doAction() throws SQLException
    {

	String id = getParameter("id");

	if (id == null)
	    return;

	Element baseServices = createElement(rootNode, "baseServices");
	// The "0" entry is the empty choice. Real modules follow it with their ids, sorted by title.
	addListItem(baseServices, "service", "0", "выберите базовую услугу");

	query = "SELECT id, title FROM module order by title";
	ps = getPreparedStatement(query);
	ResultSet rs = ps.executeQuery();
	while (rs.next())
	    addListItem(baseServices, "service", rs.getString(1), rs.getString(2));
	rs.close();

	if (!"new".equals(id))
	{
	    query = "SELECT * FROM service where id=?";
	    ps = getPreparedStatement(query);
	    ps.setString(1, id);
	    rs = ps.executeQuery();
	    while (rs.next())
	    {
		Element service = createElement(rootNode, "item");

		service.setAttribute("id", rs.getString("id"));
		service.setAttribute("mid", rs.getString("mid"));
		// The service title is sent under the attribute name "name".
		service.setAttribute("name", rs.getString("title"));
	    }
	    rs.close();
	}
    }
}
