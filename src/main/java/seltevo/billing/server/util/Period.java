package seltevo.billing.server.util;

import java.util.Calendar;

/**
 * A date period; either bound may be null (open).
 */
public class Period
{
	private Calendar	from;

	private Calendar	to;


	public Period( Calendar from, Calendar to )
	{
		this.from = from;
		this.to = to;
	}
}
