/*
 * Key/value configuration store with database access. Values come from a delimited string, from a
 * module_config row or from setValue, and typed getters fall back to defaults. Connections come
 * either directly from DriverManager or from a commons-dbcp pool. The pool exists only after
 * initConnectionPool has run; until then getDBConnectionFromPool returns null.
 */
package seltevo.billing.server.util;

import seltevo.billing.server.processor.Debug;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

public class DefaultServerSetup
{
	/**
	 * While this is false, printPoolStatus prints nothing.
	 */
	private static final boolean _printPoolStatus = false;
	/**
	 * Parsers store String values here, but setValue accepts any Object, and a later key
	 * overwrites an earlier one.
	 */
	protected HashMap _values = new HashMap();
	protected GenericObjectPool connectionPool;
	protected String _name = "No";
	public DefaultServerSetup()
	{

	}
	
	public DefaultServerSetup(String data, String delim)
	{
		loadData(data,delim);
	}
	
	protected void loadData(String data, String delim)
	{
		StringTokenizer st = new StringTokenizer(data, delim);
		while(st.hasMoreTokens())
		{
			// Only tokens that split into exactly two parts are kept. "a=b" and "a==b" are kept,
			// "a=" and "a=b=c" are dropped, and "a = b" keeps the spaces in both key and value.
			StringTokenizer key_value = new StringTokenizer(st.nextToken().trim(), "=");
			String key;
			String value;
			if(key_value.countTokens()==2)
			{
				key = key_value.nextToken();
				value = key_value.nextToken();
				if(!key.startsWith("#")) _values.put(key, value);
			}
		}
	}
	
	public Object getValue(String key)
	{
		return getValue(key, null);
	}

	public Object getValue(String key, Object defaultValue)
	{
		Object result = defaultValue;
		// A null key gives the default. A key stored with a null value gives null.
		if( key != null && _values.containsKey(key) )
		{
			result = _values.get(key);
		}
		
		return result;
	}

	public String getStringValue(String key, String defaultValue)
	{
		// Throws ClassCastException if the stored value is not a String.
		return (String)getValue(key, defaultValue);
	}

	public String getStringValue(String key)
	{
		return (String)getValue(key);
	}

	public int getIntValue(String key, int defaultValue)
	{
		int value = defaultValue;
		
		try
		{
			// A missing key gives parseInt(null), which throws NumberFormatException, so the
			// default is returned. A non-String value throws ClassCastException, which is not
			// caught here.
			value = Integer.parseInt((String)getValue(key));
		}
		catch(NumberFormatException ex)
		{
		}
		
		return value;
	}

	public float getFloatValue(String key, float defaultValue)
	{
		float value = defaultValue;

		try
		{
			// This catch covers everything, so missing, non-numeric or non-String values all give
			// the default.
			value = Float.parseFloat((String)getValue(key));
		}
		catch(Exception ex)
		{
		}
		
		return value;
	}
	
	public void setValue(String key, Object value)
	{
		_values.put( key, value);
	}
	
	protected void loadModuleSetup(Connection con,int mid)
	{
		try
		{
			// Only the first active row is read. Its text is split into lines, and lines starting
			// with "#" are skipped.
			String query = "SELECT config FROM module_config WHERE mid=? AND active=1 LIMIT 1";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt(1, mid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				String config = rs.getString(1);
				StringTokenizer st = new StringTokenizer(config, "\n");
				String line = null;
				
				while(st.hasMoreTokens())
				{
					line = st.nextToken();
					
					if(line.startsWith("#")) continue;
					
					int index = line.indexOf("=");
					// A line is kept only if "=" is present and is not the last character. "a=b"
					// is kept and "a=" is skipped. The value is trimmed, the key is not, and the
					// entry overwrites any earlier value.
					if(index>-1 && index<line.length()-1)
					{
						String key = line.substring(0, index);
						String value = line.substring(index+1).trim();
						setValue(key, value);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// On an SQL error, the values already held are left as they are.
			ex.printStackTrace();
		}
	}
	
	public Connection getDBConnection()
	{
		Connection con = null;
		try
		{
			// A new connection is opened on each call. The result is null if any step fails, and
			// the caller owns and closes it.
			Class.forName((String) getValue("db.driver")).newInstance();
			String dbURL = (String) getValue("db.url");
			String dbUser = (String) getValue("db.user");
			String dbPswd = (String) getValue("db.pswd");
			con = DriverManager.getConnection(dbURL, dbUser, dbPswd);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return con;
	}
	
	/**
	 * This is synchronized with returnConToPool on the same instance. The limit check only prints
	 * an error, and borrowObject is still called.
	 */
	public synchronized Connection getDBConnectionFromPool()
	{
		Connection con = null;
		if (connectionPool != null)
		{
			try
			{
				if(connectionPool.getMaxActive()<=connectionPool.getNumActive())
				{
					Debug.printError("Connections limit is over!!!!!");
				}
				con = (Connection) connectionPool.borrowObject();
				printPoolStatus();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return con;
	}
	
	public synchronized void returnConToPool(Connection con)
	{
		// A null connection, such as one TaskBase failed to borrow, is reported and ignored.
		if(con==null)
		{
		  System.err.println("Returning NULL to pool!!!");
		  return;
		}
		try
		{
			connectionPool.returnObject(con);
			printPoolStatus();
		}
		catch (Exception ex)
		{
		}
	}

	private void printPoolStatus()
  {
    if(_printPoolStatus)
      System.err.println("Connections pool status Idle: "+connectionPool.getNumIdle()+"; Active: "+connectionPool.getNumActive());
  }
  
	protected void initConnectionPool()
	{
		String driver = (String) getValue("db.driver");
		String dbURL = (String) getValue("db.url");
		String dbUser = (String) getValue("db.user");
		String dbPswd = (String) getValue("db.pswd");

		try
		{
			Class.forName(driver).newInstance();

			// PoolableConnectionFactory(factory, pool, null, "SELECT 1", false, true) validates
			// connections with "SELECT 1" and makes them read-write with auto-commit on.
			connectionPool = new GenericObjectPool(null);

			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, dbUser, dbPswd);
			// the factory registers itself with the pool
			new PoolableConnectionFactory(
					connectionFactory, connectionPool, null, "SELECT 1", false,
					true);

			new PoolingDataSource(connectionPool);
			// Missing or non-numeric keys give 20 idle and 300 active connections. If the driver
			// fails to load, connectionPool stays null.
			connectionPool.setMaxIdle(getIntValue("db.maxIdle", 20));
			connectionPool.setMaxActive(getIntValue("db.maxActive", 300));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	/**
	 * Returns the string values whose keys start with the prefix, keyed by the rest of the key.
	 * 
	 * For example, if _values is: ftp.host1 = val1
	 *                             ftp.host2 = val2
	 * and prefix = "ftp."
	 * 
	 * the result is { host1 = val1, host2 = val2 }
	 */
	public Hashtable getValuesWithPrefix(String prefix)
	{
		Hashtable result = new Hashtable();
		Iterator it = _values.keySet().iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			Object value = getValue(key);
			// Only String values qualify, which also excludes null values that Hashtable would
			// reject.
			if(value instanceof String)
			{
				String param_name = key;
				String param_value = (String)value;
				if(param_name.startsWith(prefix))
				{
					// With prefix "ftp.", a key that is exactly "ftp." yields an entry under the
					// empty string.
					String suffix = param_name.substring(prefix.length(), param_name.length());
					result.put(suffix, param_value);
				}
			}
		}
		return result;
	}
	

	public String getPoolStatus()
	{
		// Reports the same figures as printPoolStatus, regardless of _printPoolStatus.
		StringBuffer sb = new StringBuffer("Connections pool status Idle: ");
		sb.append(connectionPool.getNumIdle());
		sb.append("; Active: ");
		sb.append(connectionPool.getNumActive());
		
		return sb.toString();
	}

}
