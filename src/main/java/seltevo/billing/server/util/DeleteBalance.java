/*
 * Command-line entry point whose main method does nothing.
 */
package seltevo.billing.server.util;

public class DeleteBalance
{

	public static void main( String[] args )
	{
	}

}
