/*
 * Module hooks for the news package. Apart from naming its package, it does nothing when it is
 * installed, initialised, uninstalled, asked for report data, or when a contract closes.
 */
package seltevo.billing.server.news;

import seltevo.billing.server.ModuleBase;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import org.w3c.dom.Node;

public class Module extends ModuleBase
{

    @Override
    public String[] getPackages ()
    {
	// The single entry is this module's package name with a trailing dot, so class names can be
	// appended to it.
	String[] array =
	{
	    "seltevo.billing.server.news."
	};
	return array;
    }

    @Override
    public void install (Connection con, int mid) throws SQLException
    {
    }

    @Override
    public void closeContract (int contract_id, int module_id, Date date) throws SQLException
    {
    }

    @Override
    public void init (Connection connection) throws SQLException
    {
    }

    /**
     * Nothing is removed from the database here. When ActionDeleteModule calls this, deleting the
     * module record is the only effect.
     */
    @Override
    public void uninstall (Connection con, int mid) throws SQLException
    {
    }

    @Override
    public void reportData (Node data_node, int contract_id, int module_id, String date1, String date2) throws SQLException
    {
	
    }
}
