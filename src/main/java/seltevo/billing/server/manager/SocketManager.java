/*
 * Command-line client for a line-based command server. executeCommand parses the options into a
 * table, and analizeArgs then prints help or an error, starts the application locally, or sends
 * one command line to host:port and prints the reply. For the "start" command, checkPort first
 * tries to bind the port, and startApplication runs only if that works. Subclasses supply the help
 * text and the start action.
 */
package seltevo.billing.server.manager;

import seltevo.billing.server.util.SetupData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class SocketManager
{
    /**
     * Built from data.data when the object is created; nothing in this class reads it.
     */
    protected SetupData setup = new SetupData( "data.data" );

    /**
     * Used when no -h or -p option is given.
     */
    protected String host = "127.0.0.1";
    protected int port = 0;

    public void executeCommand( String[] args )
    {
        Hashtable params = parseParams( args );
        analizeArgs( params );
    }
    
    /**
     * Each option is joined to its value without a space, as -hlocalhost or -p8080, and -e is
     * followed by the command. -help and -? are tested before -h, since "-help" also starts with
     * "-h". An unknown option stops parsing with an error entry, and null or empty args give an
     * empty table.
     */
    private Hashtable parseParams( String[] args )
    {
        Hashtable result = new Hashtable();
        String param = null;

        if( args != null && args.length > 0 )
        {
            try
            {
                for( int i = 0; i < args.length; i++ )
                {
                    param = args[ i ];
                    if( param.startsWith( "-help" ) || param.startsWith( "-?" ) )
                    {
                        result.put( "help", "" );
                    }
                    else if( param.startsWith( "-h" ) )
                    {
                        result.put( "host", param.substring( 2, param.length() ) );
                    }
                    else if( param.startsWith( "-p" ) )
                    {
                        // -p8080 stores Integer 8080; a bare -p gives an empty string, whose parse
                        // exception is caught below and its message stored as the error.
                        result.put( "port", new Integer( param.substring( 2, param.length() ) ) );
                    }
                    else if( param.startsWith( "-e" ) )
                    {
                        String command = param.substring( 2, param.length() );
                        result.put( "command", command );
                    }
                    else
                    {
                        result.put( "error", new StringBuffer()
                                    .append( "unknown parameter: " )
                                    .append( param )
                                    .toString() );
                        return result;
                    }
                }
            }
            catch( Exception ex )
            {
                result.put( "error", ex.getLocalizedMessage() );
                ex.printStackTrace();
            }
        }
        
        return result;
    }

    /**
     * Checks in this order: an empty table prints help, an error entry is printed even if help was
     * also asked for, help comes before other options, and otherwise host and port are applied
     * before the command. Without -e nothing is sent or started.
     */
    private void analizeArgs( Hashtable args )
    {
        try
        {
            if( args.size() == 0 )
            {
                System.out.println( getHelpMessage() );
            }
            else if( args.containsKey( "error" ) )
            {
                System.out.println( new StringBuffer()
                                    .append( "Params parse ERROR: " )
                                    .append( (String)args.get( "error" ) )
                                    .toString() );
            }
            else if( args.containsKey( "help" ) )
            {
                System.out.println( getHelpMessage() );
            }
            else
            {
                if( args.containsKey( "host" ) )
                {
                    host = (String)args.get( "host" );
                }
                if( args.containsKey( "port" ) )
                {
                    port = ( (Integer)args.get( "port" ) ).intValue();
                }
                if( args.containsKey( "command" ) )
                {
                    String command = (String)args.get( "command" );
                    // start runs locally and is never forwarded to the server.
                    if( command.equals( "start" ) )
                    {
                        if( checkPort() )
                        {
                            startApplication();
                        }
                    }
                    else
                    {
                        System.out.println( new StringBuffer()
                                            .append( "Sending '" )
                                            .append( command )
                                            .append( "' on " )
                                            .append( host )
                                            .append( ":" )
                                            .append( port )
                                            .toString() );

                        String result = sendCommand( command );
                        System.out.println( new StringBuffer()
                                            .append( "Result: " )
                                            .append( result )
                                            .toString() );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            System.out.println( new StringBuffer()
                                .append( "ERROR: " )
                                .append( ex.getLocalizedMessage() )
                                .toString() );
            ex.printStackTrace();
        }
    }

    private boolean checkPort()
    {
        boolean result = true;
        System.out.println( new StringBuffer()
                            .append( "Checking port " )
                            .append( port )
                            .append( "..." )
                            .toString() );
        try
        {
            // Binds on all interfaces and closes at once; any failure, such as the port already
            // being held, is reported as busy.
            ServerSocket s = new ServerSocket( port );
            s.close();
        }
        catch( Exception ex )
        {
            result = false;
        }
        
        if( !result )
        {
            System.out.println( "Port is already bisy." );
        }
        else
        {
            System.out.println( "Port is free starting the applicalion..." );
        }

        return result;
    }

    /**
     * Sends one line and reads one line back, turning '$' into newlines to undo the server's
     * encoding. Any exception, including a refused connection or a stream that closes without a
     * reply, returns the message "Port N is empty." instead.
     */
    private String sendCommand( String command )
    {
        String result = "";
        Socket socket = null;
        
        try
        {
            InetAddress addr = InetAddress.getByName( host );
            socket = new Socket( addr, port );
            BufferedReader in =
                new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            PrintWriter out = new PrintWriter( new BufferedWriter(
                                                   new OutputStreamWriter( socket.getOutputStream() ) ),
                                               true);

            out.println( command );
            result = ( in.readLine() ).replace( '$', '\n' );
            socket.close();
        }
        catch( Exception ex )
        {
            result = new StringBuffer()
                .append( "Port " ).append( port )
                .append( " is empty." ).toString();
        }

        return result;
    }

    /**
     * Subclasses supply the text printed for -help, -? or no arguments, and the action run for the
     * start command.
     */
    protected abstract String getHelpMessage();
    protected abstract void startApplication();
}
