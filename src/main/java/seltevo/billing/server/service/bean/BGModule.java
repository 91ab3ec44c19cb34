/*
 * Holds one module row; id and title can be read back, while name and both package names have
 * setters only, so once set they cannot be read through this class.
 */
package seltevo.billing.server.service.bean;

/**
 * Bean for a row of table module.
 */
public class BGModule
{
	private int		id;

	private String	title;

	private String	name;

	private String	packageClient;

	private String	packageServer;


	public int getID()
	{
		return id;
	}


	public void setID( int id )
	{
		this.id = id;
	}


	public String getTitle()
	{
		return title;
	}


	public void setTitle( String title )
	{
		this.title = title;
	}


	public void setName( String name )
	{
		this.name = name;
	}


	public void setPackageClient( String packageClient )
	{
		this.packageClient = packageClient;
	}


	public void setPackageServer( String packageServer )
	{
		this.packageServer = packageServer;
	}
}
