/*
 * Deletes a module record only when no service references it. Before deleting, it loads the
 * module's own Module class and calls its init and then its uninstall hook.
 */
package seltevo.billing.server.service;

import seltevo.billing.server.ApplicationModule;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionDeleteModule extends ActionBase
{

    @Override
    public void doAction () throws SQLException
    {

	int id = getIntParameter("id", -1);
	// Unlike most actions here, id 0 is also rejected, because only positive ids get through.
	if (id > 0)
	{
	    query = "SELECT id FROM service WHERE mid=?";
	    ps = getPreparedStatement(query);
	    ps.setInt(1, id);
	    // The existence of any single service row is enough to block the delete and set an error
	    // status.
	    if (ps.executeQuery().next())
		setErrorStatus("Не возможно удалить модуль содержащий услуги.");
	    else
	    {
		query = "SELECT package_server FROM module WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
		{
		    // let the module's own class clean up before the record is removed
		    try
		    {
			// The class name comes from package_server plus ".Module". For the news module this
			// gives seltevo.billing.server.news.Module.
			ApplicationModule module = (ApplicationModule) Class.forName(rs.getString(1) + ".Module").newInstance();
			module.init(con);
			module.uninstall(con, id);
		    }
		    catch(Exception ex)
		    {
			// Any failure to load the class or run its hooks is only printed, and the module row
			// is still deleted below.
			ex.printStackTrace();
		    }
		}

		query = "DELETE FROM module WHERE id=?";
		ps = getPreparedStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();
	    }
	}
    }
}
