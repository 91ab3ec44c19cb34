/*
 * Image action whose doAction neither queries the database nor adds anything to the response.
 */
package seltevo.billing.server.admin;

import java.sql.SQLException;

public class ActionGetImage
	extends ActionBase
{
	public ActionGetImage()
	{}

	public void doAction()
		throws SQLException
	{
	}
}
