/*
 * Holds one service row; only id has a getter, so moduleId and title are stored but not readable
 * here.
 */
package seltevo.billing.server.service.bean;

/**
 * Bean for a row of table service.
 */
public class Service
{
	private int		id;

	private int		moduleId;

	private String	title;


	public int getId()
	{
		return id;
	}


	public void setId( int id )
	{
		this.id = id;
	}


	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}


	public void setTitle( String title )
	{
		this.title = title;
	}
}
