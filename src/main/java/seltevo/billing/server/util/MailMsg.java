package seltevo.billing.server.util;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail over SMTP with the settings mail.smtp.host (default 127.0.0.1), mail.smtp.port
 * (default 25) and mail.from (sender; JavaMail's local address when absent).
 */
public class MailMsg
{
	private SetupData	setup;


	public MailMsg( SetupData setup )
	{
		this.setup = setup;
	}


	/**
	 * Plain text mail; errors are printed, not thrown.
	 */
	public void sendMessage( String to, String subject, String text )
	{
		try
		{
			send( to, subject, text, null );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Plain text mail to every address in recipients (Strings); throws when not sent.
	 */
	public void sendMessage( String subject, String text, Vector recipients ) throws MessagingException
	{
		StringBuffer to = new StringBuffer();
		for( int i = 0; i < recipients.size(); ++i )
		{
			to.append( recipients.elementAt( i ) ).append( "," );
		}
		send( to.toString(), subject, text, null );
	}


	public void sendMessage( String to, String subject, Multipart body ) throws MessagingException
	{
		send( to, subject, body, null );
	}


	/**
	 * Body of the given content type (e.g. "text/html") in the charset of setting mail.encoding
	 * (default KOI8-R).
	 */
	public void sendMessageEx( String to, String subject, String text, String contentType ) throws MessagingException
	{
		send( to, subject, text, contentType + ";charset=" + setup.getStringValue( "mail.encoding", "KOI8-R" ) );
	}


	/**
	 * to holds one or more addresses separated by commas or line breaks. body is a Multipart, or
	 * text of the given type (type null: plain text).
	 */
	private void send( String to, String subject, Object body, String type ) throws MessagingException
	{
		Properties props = new Properties();
		props.put( "mail.smtp.host", setup.getStringValue( "mail.smtp.host", "127.0.0.1" ) );
		props.put( "mail.smtp.port", setup.getStringValue( "mail.smtp.port", "25" ) );
		String from = setup.getStringValue( "mail.from" );
		if( from != null ) props.put( "mail.from", from );

		MimeMessage msg = new MimeMessage( Session.getInstance( props ) );
		msg.setFrom();
		msg.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to.replace( '\r', ',' ).replace( '\n', ',' ) ) );
		msg.setSubject( subject );
		msg.setSentDate( new Date() );
		if( body instanceof Multipart ) msg.setContent( (Multipart)body );
		else if( type == null ) msg.setText( (String)body );
		else msg.setContent( body, type );
		Transport.send( msg );
	}
}
