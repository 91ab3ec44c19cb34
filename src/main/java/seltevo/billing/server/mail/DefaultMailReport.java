/*
 * Base for mail reports: init keeps the setup and its database connection and creates an empty
 * namespace-aware DOM document in doc for subclasses to fill. sendXHTMLReport renders doc through
 * the XSLT named by a setup key into koi8-r HTML and mails it as a one-part MIME message. Two
 * helpers format durations and money amounts.
 */
package seltevo.billing.server.mail;

import seltevo.billing.server.util.MailMsg;
import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Базовый класс для формирования отчетов
 */
public abstract class DefaultMailReport implements MailReport
{
	protected SetupData setup = null;
	protected Connection con = null;
	protected int mid = 0;

	/**
	 * Stays null if the parser cannot be created; init only prints the exception.
	 */
	protected Document doc = null;

	public void init( SetupData setup )
	{
		this.setup = setup;
		con = setup.getDBConnection();

		try
		{
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware( true );
			DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

			doc = docBuilder.newDocument();
		}
    catch ( Exception ex )
    {
    	ex.printStackTrace();
    }
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int value) {
		mid = value;
	}

	/**
	 * Transforms the field doc, not the xml argument, with the stylesheet path read from setup
	 * (default ""); returns null once sent, or the exception message.
	 */
	protected String sendXHTMLReport( Document xml, String xslt_key, String subject, String email )
	{
		StringWriter sw = new StringWriter();
		Utils.xmlToHtml( doc, setup.getStringValue( xslt_key, "" ), sw, "koi8-r" );
		
		MimeMultipart mm = new MimeMultipart();

		MimeBodyPart mbp = new MimeBodyPart();
		
		try 
		{
			mbp.setContent( sw.toString(), "text/html;charset=koi8-r" );
			mm.addBodyPart( mbp );

			MailMsg msg = new MailMsg( setup );
			msg.sendMessage( email, subject, mm );
			
			return null;
		}
		catch (Exception ex)
		{			
			return ex.getLocalizedMessage();
		}
	}

	/**
	 * Splits seconds into padded h:m:s and appends the raw value, e.g. 3725 gives "01:02:05
	 * [3725]"; hours above 99 print unpadded, e.g. "100:00:00".
	 */
	protected String formatSessionTime( int value )
	{
		StringBuffer buf = new StringBuffer();

		if ( value / 3600 < 10 )
			buf.append('0');

		buf.append( value / 3600 );
		buf.append(':');
		
		if ( (value % 3600) / 60 < 10 )
			buf.append('0');
		
		buf.append((value % 3600) / 60);
		buf.append(':');
		
		if ( value % 60 < 10 )
			buf.append('0');
		
		buf.append(value % 60);

		buf.append(" [" ).append(value).append(']');

		return buf.toString();
	}

	/**
	 * Comma decimal separator, space grouping and exactly two decimals, e.g. 1234567.5 gives "1
	 * 234 567,50".
	 */
	protected String formatSessionCost(float value)
	{
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( ',' );
		dfs.setGroupingSeparator( ' ' );

		DecimalFormat df = new DecimalFormat( "###,###,##0.00", dfs );
		return df.format( value );
  }
}
