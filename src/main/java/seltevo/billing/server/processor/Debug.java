package seltevo.billing.server.processor;

/**
 * Debug output of the server.
 */
public class Debug
{
	public static void printError( String message )
	{
		System.err.println( message );
	}
}
