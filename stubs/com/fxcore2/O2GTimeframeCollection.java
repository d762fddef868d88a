// Stand-in for the broker's ForexConnect API: the price-history time frames; the stand-in serves
// daily bars ("D1") only.
package com.fxcore2;

public class O2GTimeframeCollection
{
	O2GTimeframeCollection() {}

	/**
	 * Only "D1" gives a time frame in this stub, while ForexConnect also serves others, such as
	 * "H1".
	 */
	public O2GTimeframe get(String id)
	{
		return id.equals("D1") ? new O2GTimeframe() : null;
	}
}
