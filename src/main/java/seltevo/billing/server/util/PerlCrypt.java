package seltevo.billing.server.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Checks a password against a crypt(3) hash by running the perl interpreter.
 */
public class PerlCrypt
{
	public static boolean checkPswd( String pswd, String pswd_hash )
	{
		try
		{
			Runtime runt = Runtime.getRuntime();
			
			// password and hash go to perl's standard input, each ended by a NUL byte, so they are
			// never parsed as Perl code and never shown in the process list
			String[] execArgs = { "perl", "-e",
					"$/=\"\\0\"; chomp(my $p=<STDIN>); chomp(my $h=<STDIN>); print crypt($p,$h);" };
			
			Process proc = runt.exec( execArgs );
			OutputStream output = proc.getOutputStream();
			output.write( ( String.valueOf( pswd ) + "\0" + String.valueOf( pswd_hash ) + "\0" ).getBytes() );
			output.close();

			InputStream input = proc.getInputStream();
			BufferedInputStream bis = new BufferedInputStream( input );
			Vector bytes = new Vector();

			int next = -1;
			while( (next = bis.read()) >= 0 )
			{
				Byte next_byte = new Byte( (byte) next );
				bytes.add( next_byte );
			}

		    byte[] data = new byte[bytes.size()];
			for( int i = 0; i < data.length; i++ )
				data[i] = ((Byte) bytes.get( i )).byteValue();
				
			String result = new String( data );
			// crypt takes its salt from the stored hash, so a matching password reproduces that
			// hash exactly. trim drops trailing whitespace from the output.
			return result.trim().equals( pswd_hash );
		}
		catch( Exception ex )
		{
			// Any failure, including perl not being found, counts as a mismatch.
			ex.printStackTrace();
			return false;
		}
	}
}
