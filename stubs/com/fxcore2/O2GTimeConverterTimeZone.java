// Stand-in for the broker's ForexConnect API: the zones O2GTimeConverter converts to.
package com.fxcore2;

public enum O2GTimeConverterTimeZone
{
	UTC, LOCAL
}
