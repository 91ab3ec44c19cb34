/*
 * Returns the bytes of a named entry of a ZIP stream, or of the next entry when the name is null.
 */
package seltevo.billing.server.util;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
	private ZipInputStream _zis;

	public ZipUtils( InputStream is )
	{
		try
		{
			_zis = new ZipInputStream( is );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public byte[] getEntry( String entryName )
	{
		ZipEntry ze = null;
		byte[] result = null;

		if( _zis != null )
			try
			{
				// The stream only moves forward, so entries passed by an earlier call cannot be
				// found again.
				while( (ze = _zis.getNextEntry()) != null )
				{
					if( entryName == null || ze.getName().equals( entryName ) )
					{
						result = Utils.readByBlock( _zis );
						break;
					}
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		return result;
	}
}
