/*
 * Builds the server settings from a resource bundle. Every key is copied into the inherited
 * settings, the connection pool is started, and loadModuleSetup runs for module 0 on a pooled
 * connection that is then handed back; LM is created last. The second constructor only runs
 * loadModuleSetup on a given connection. Helpers derive folder paths, a temp directory and a
 * rolling log4j logger, and a map caches compiled reports by template name.
 */
package seltevo.billing.server.util;

import seltevo.billing.server.admin.LM;

import dori.jasper.engine.JasperReport;

import java.io.File;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class SetupData extends DefaultServerSetup
{
	private LM _lm;
	private HashMap _reports = new HashMap();

	private byte[] _emptyGif = {
			0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00,
			(byte) 0x80, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			0x00, 0x00, 0x00, 0x21, (byte) 0xf9, 0x04, 0x01, 0x00,
			0x00, 0x00, 0x00, 0x2c, 0x00, 0x00, 0x00, 0x00,
			0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44,
			0x01, 0x00, 0x3b };

	public SetupData( String bundleName )
	{
		ResourceBundle rb = ResourceBundle.getBundle( bundleName );

		Enumeration keys = rb.getKeys();

		String key = null;
		Object value = null;
		while( keys.hasMoreElements() )
		{
			key = (String) keys.nextElement();
			value = rb.getObject( key );
			this.setValue( key, value );
		}
		this.initConnectionPool();
		Connection con = this.getDBConnectionFromPool( );
		loadModuleSetup( con, 0 );
		returnConToPool( con );
		_lm = new LM( this );
	}

	public SetupData( Connection con, int mid )
	{
		// No pool is started here and _lm stays null, so getLM returns null on objects built this
		// way.
		loadModuleSetup( con, mid );
	}

	public String getFolderPathParam( String paramName, String defaultValue )
	{
		String value = getStringValue( paramName, defaultValue );
		if( value != null )
		{
			// A value such as logs\app becomes logs/app/, so callers can append a file name
			// directly; a null value stays null.
			value = value.replace( '\\', '/' );
			if( !value.endsWith( "/" ) ) value = value + "/";
		}
		return value;
	}

	public String getTempDirPath()
	{
		String value = getStringValue( "temp.dir.path", null );
		if( value == null )
		{
			value = System.getProperty( "java.io.tmpdir" );
		}
		if( value == null )
		{
			value = "/tmp/";
		}
		return value;
	}

	public Logger getLogger( String loggerName, String logName, String format )
	{
		Logger logger = Logger.getLogger( loggerName );

		String logDir = this.getFolderPathParam( "log.dir.path", this.getTempDirPath() );

		String maxSize = getStringValue( "log.max.size", "10MB" );

		File logDirFile = null;

		// If the folder is missing, the logger is returned without a new appender and only a
		// message is printed.
		if( logDir != null && (logDirFile = new File( logDir )).exists() && logDirFile.isDirectory() )
		{
			try
			{
				if( format == null ) format = "%-7p%-20d{dd.MM.yyyy HH:mm:ss}%n\t%m%n";

				File logFile = new File( logDir + logName );

				Layout layout = new PatternLayout( format );

				RollingFileAppender appender = new RollingFileAppender
						( layout, logFile.getAbsolutePath(), false );

				appender.setMaxFileSize( maxSize );
				// Each call forces one rollover before anything is written, and a second call for
				// the same loggerName attaches a second appender to that logger.
				appender.rollOver();

				logger.addAppender( appender );
				logger.setLevel( Level.INFO );

			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		else
			System.out.println( "ERROR!!! log.dir.path not defined or not exists!!!" );
		return logger;
	}

	public LM getLM()
	{
		return _lm;
	}

	public JasperReport getReportFromCache( String templ_name )
	{
		return (JasperReport) _reports.get( templ_name );
	}

	public void putReportToCache( String templ_name, JasperReport report )
	{
		_reports.put( templ_name, report );
	}	
}
