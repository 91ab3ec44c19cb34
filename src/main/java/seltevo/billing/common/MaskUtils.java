package seltevo.billing.common;

import java.util.StringTokenizer;

/**
 * Converts a bit mask of values min..max (bit 0 = min) to a text list like "1-3,5" and back.
 */
public class MaskUtils
{
	private int	min;

	private int	max;


	public MaskUtils( int min, int max )
	{
		this.min = min;
		this.max = max;
	}


	/**
	 * Runs of set bits are written "a-b"; bits outside min..max are ignored; no bit set gives "*"
	 * (as ActionBase.convertor).
	 */
	public String longToString( long mask )
	{
		StringBuffer sb = new StringBuffer();
		int start = -1;
		for( int v = min; v <= max + 1; ++v )
		{
			boolean set = v <= max && (mask & (1L << (v - min))) != 0;
			if( set && start < 0 )
			{
				start = v;
			}
			else if( !set && start >= 0 )
			{
				if( sb.length() > 0 ) sb.append( "," );
				sb.append( start );
				if( v - 1 > start ) sb.append( "-" ).append( v - 1 );
				start = -1;
			}
		}
		return sb.length() == 0 ? "*" : sb.toString();
	}


	/**
	 * Reverse of longToString: "1-3,5" gives bits of 1,2,3,5. Null, a token that does not parse,
	 * a value outside min..max or a range with start > end gives 0.
	 */
	public long stringToLong( String value )
	{
		long mask = 0;
		if( value == null ) return 0;
		StringTokenizer st = new StringTokenizer( value, "," );
		try
		{
			while( st.hasMoreTokens() )
			{
				String token = st.nextToken();
				int p = token.indexOf( '-' );
				int v1 = Integer.parseInt( (p < 0 ? token : token.substring( 0, p )).trim() );
				int v2 = p < 0 ? v1 : Integer.parseInt( token.substring( p + 1 ).trim() );
				if( v1 < min || v2 > max || v1 > v2 ) return 0;
				for( int v = v1; v <= v2; ++v ) mask |= 1L << (v - min);
			}
		}
		catch( NumberFormatException e )
		{
			return 0;
		}
		return mask;
	}
}
