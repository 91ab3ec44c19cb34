/*
 * Holds one dispatch type row; every field has a getter and setter that store and return the value
 * as given, with no checks, so nulls and zero ids pass through.
 */
package seltevo.billing.server.mail.bean;

/**
 * Bean for a row of table user_dispatch_reference: a dispatch type with its class and web action.
 */
public class DispatchReference
{
	private int		id;

	/**
	 * Numeric module key, kept apart from module; setting one does not change the other.
	 */
	private int		moduleID;

	private String	module;

	/**
	 * Stored as text only; the class is never loaded here.
	 */
	private String	className;

	private String	webAction;

	private String	title;


	public int getID()
	{
		return id;
	}


	public void setID( int id )
	{
		this.id = id;
	}


	public int getModuleID()
	{
		return moduleID;
	}


	public void setModuleID( int moduleID )
	{
		this.moduleID = moduleID;
	}


	public String getModule()
	{
		return module;
	}


	public void setModule( String module )
	{
		this.module = module;
	}


	public String getClassName()
	{
		return className;
	}


	public void setClassName( String className )
	{
		this.className = className;
	}


	public String getWebAction()
	{
		return webAction;
	}


	public void setWebAction( String webAction )
	{
		this.webAction = webAction;
	}


	public String getTitle()
	{
		return title;
	}


	public void setTitle( String title )
	{
		this.title = title;
	}
}
