/*
 * Holds one mail dispatch row and its parameters, and subclasses supply send for a given month.
 * Parameters live in paramsPairs but are stored as one string. takeParams parses the params field
 * into the map after loading, serialiseParams writes the map back into params before saving, and
 * between the two subclasses read and change pairs through getParam, setParam and dropParam.
 * addInfo writes the title, mail addresses and status onto an XML element.
 */
package seltevo.billing.server.mail.bean;

import seltevo.billing.server.util.SetupData;
import seltevo.billing.server.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public abstract class UserDispatch
{
    /**
     * Values of the status column; DispatchManager.getActiveDispatches selects rows whose status
     * is STATUS_ACTIVE.
     */
    public static final int STATUS_LOCKED = 0;
    public static final int STATUS_ACTIVE = 1;

    private int ID;
    private int contractID;
    private String mailList;
    private int dispatchType;
    private String title;
    private String params;
    private int status;

    /**
     * Maps parameter names to values; keys and values must be Strings, as the casts in
     * serialiseParams require.
     */
    protected HashMap paramsPairs = new HashMap();
    
    public int getID()
    {
        return ID;
    }

    public void setID( int ID )
    {
        this.ID = ID;
    }

    public void setContractID( int contractID )
    {
        this.contractID = contractID;
    }

    public void setMailList( String mailList )
    {
        this.mailList = mailList;
    }

    public void setDispatchType( int dispatchType )
    {
        this.dispatchType = dispatchType;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public void setParams( String params )
    {
        this.params = params;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getContractID()
    {
        return contractID;
    }

    public String getMailList()
    {
        return mailList;
    }

    public int getDispatchType()
    {
        return dispatchType;
    }

    public String getTitle()
    {
        return title;
    }

    public String getParams()
    {
        return params;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Returns defaultValue when the name is absent or mapped to null.
     */
    protected String getParam( String name, String defaultValue )
    {
        String result = null;

        result = ( String )paramsPairs.get( name );
        if( result == null )
        {
            result = defaultValue;
        }

        return result;
    }

    protected void setParam( String name, String value )
    {
        paramsPairs.put( name, value );
    }

    protected void dropParam( String name )
    {
        paramsPairs.remove( name );
    }

    /**
     * Splits params on %p% into pieces and each piece on %v%, keeping only pieces with exactly two
     * parts. For "a%v%1%p%b%v%" the second piece splits to ["b"], because split drops trailing
     * empty strings, so b is skipped. The map is not cleared first; matching keys are only
     * overwritten.
     */
    public void takeParams()
    {
        Pattern pt = Pattern.compile( "%p%" );
        Pattern pt_v = Pattern.compile( "%v%" );
        
        String[] pairs = pt.split( params );
        for( int i = 0; i < pairs.length; i++ )
        {
            String[] pair_value = pt_v.split( pairs[ i ] );
            if( pair_value != null && pair_value.length == 2 )
            {
                paramsPairs.put( pair_value[0], pair_value[1] );                
            }
        }
    }

    /**
     * Joins the map as key%v%value entries separated by %p%, in HashMap iteration order; for
     * example {a=1, b=2} can give "a%v%1%p%b%v%2". An empty map gives an empty string.
     */
    public void serialiseParams()
    {
        StringBuffer result = new StringBuffer();
        Iterator it = paramsPairs.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry me = ( Map.Entry )it.next();
            String key = (String)me.getKey(); 
            String value = (String)me.getValue();
            if( result.length() != 0 )
            {
                result.append( "%p%" );
            }
            result.append( key );
            result.append( "%v%" );
            result.append( value );
        }
        params = result.toString();
    }

    public void addInfo( Element elem )
    {
        elem.setAttribute( "title", getTitle() );
        
        // Each line of the mail list becomes one mail child element whose value is the trimmed
        // line. The tokenizer skips empty lines, but a line holding only spaces yields an empty
        // value.
        StringTokenizer st = new StringTokenizer( getMailList(), "\n\r" );
        while( st.hasMoreTokens() )
        {
            Element mail = Utils.createElement( elem, "mail" );
            mail.setAttribute( "value", st.nextToken().trim() );
        }

        elem.setAttribute( "status", String.valueOf( getStatus() ) );
        
    }

    public abstract void send( SetupData setup, Calendar month );
}
