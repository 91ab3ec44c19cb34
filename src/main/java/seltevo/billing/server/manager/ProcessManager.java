package seltevo.billing.server.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class ProcessManager extends Thread
{
    private boolean debug = true;
    
    /**
     * Read once, when run binds at the start of the thread, so it must be set before the thread
     * starts; with 0 the system picks a free port.
     */
    protected int port = 0;
    protected ServerSocket s = null;
    /**
     * Checked only between connections, so clearing it takes effect only after the blocking accept
     * returns.
     */
    protected boolean run = true;

    public void run()
    {
        try
        {
            // Allows up to 50 pending connections; if binding fails, s stays null and the loop
            // below never runs.
            s = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
            System.out.println( new StringBuffer()
                                .append( "Creating socket on " )
                                .append( port )
                                .toString() );
            
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        while( run && s != null )
        {
            Socket socket = null;
            
            try
            {
                socket = s.accept();
                try
                {
                    BufferedReader in =
                        new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
                    PrintWriter out = new PrintWriter( new BufferedWriter(
                                                           new OutputStreamWriter( socket.getOutputStream() ) ),
                                                       true);

                    // Only the first line of each connection is read; if the client closes without
                    // sending one, readLine returns null and that null goes on to executeCommand.
                    String command = in.readLine();
                    System.out.println( new StringBuffer()
                                        .append( "Executing " )
                                        .append( command )
                                        .toString() );

                    String result = executeCommand( command );
                    if( result != null )
                    {
                        // Newlines become '$' so a multi-line reply fits the single line the
                        // client reads; SocketManager.sendCommand turns them back. A null result
                        // sends nothing before the socket closes.
                        out.println( result.replace( '\n', '$' ) );
                    }
                    socket.close();
                }
                catch ( Exception ex )
                {
                    if( debug )
                    {
                        System.out.println( "closing..." );
                    }
                    
                    ex.printStackTrace();
                    socket.close();
                }
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
        
        try
        {
            if( s != null )
            {
                s.close();
            }
        }
        catch( Exception ex )
        {
        }
    }
    
    protected abstract String executeCommand( String command );
}
