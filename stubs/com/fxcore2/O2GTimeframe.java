// Stand-in for the broker's ForexConnect API: a price-history time frame (daily, the only one the
// stand-in serves).
package com.fxcore2;

public class O2GTimeframe
{
	O2GTimeframe() {}
}
