/*
 * Copies the service given by "id" into a new service row with the same title and mid.
 */
package seltevo.billing.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActionCopyService extends ActionBase
{
    
    @Override
    public void doAction() throws SQLException
    {

	int id=getIntParameter("id",-1);
	if (id<0) return;

	// These defaults are inserted if no service has that id, giving a row with an empty title and
	// mid "0".
	String title="";
	String mid ="0";
	query="SELECT mid, title FROM service WHERE id=?";
	ps=getPreparedStatement(query);
	ps.setInt(1, id);
	ResultSet rs=ps.executeQuery();
	// If the query returns several rows, the last one read supplies the copied values.
	while(rs.next())
	{
	    mid=rs.getString(1);
	    title=rs.getString(2);
	}
	rs.close();

	query="INSERT INTO service ( title, mid ) VALUES ( ?, ? )";
	ps=getPreparedStatement(query);
	ps.setString(1, title);
	ps.setString(2, mid);
	ps.executeUpdate();
	lastInsertId("service");
    }
}
