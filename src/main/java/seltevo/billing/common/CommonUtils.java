package seltevo.billing.common;

import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers shared by all parts: number parsing, class loading and DOM/XML.
 */
public class CommonUtils
{
	/**
	 * The trimmed value as a number; null or bad text gives def.
	 */
	public static int parseIntString( String value, int def )
	{
		try
		{
			return Integer.parseInt( value.trim() );
		}
		catch( Exception e )
		{
			return def;
		}
	}


	public static long parseLongString( String value, long def )
	{
		try
		{
			return Long.parseLong( value.trim() );
		}
		catch( Exception e )
		{
			return def;
		}
	}


	public static float parseFloatString( String value, float def )
	{
		try
		{
			return Float.parseFloat( value.trim() );
		}
		catch( Exception e )
		{
			return def;
		}
	}


	/**
	 * A new instance of the named class; null on any failure (missing class, no public no-arg
	 * constructor, error in its static init).
	 */
	public static Object classByName( String className )
	{
		try
		{
			return Class.forName( className ).newInstance();
		}
		catch( Throwable e )
		{
			return null;
		}
	}


	public static Document newDoc()
	{
		return seltevo.billing.server.util.Utils.newDoc();
	}


	/**
	 * Null when the text is not well-formed XML.
	 */
	public static Document parseDoc( String xml )
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Nodes matching the XPath expression; never null (empty on a bad path).
	 */
	public static NodeList getElementsByPath( Node node, String path )
	{
		try
		{
			return (NodeList)XPathFactory.newInstance().newXPath().evaluate( path, node, XPathConstants.NODESET );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// The children of an empty document: an empty list.
			return newDoc().getChildNodes();
		}
	}


	public static void xmlToHtml( Document doc, String xsltUrl, Writer out, String encoding )
	{
		seltevo.billing.server.util.Utils.xmlToHtml( doc, xsltUrl, out, encoding );
	}
}
