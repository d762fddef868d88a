// Stand-in for the broker's ForexConnect API: converts the server's UTC times to another zone.
package com.fxcore2;

import java.util.Calendar;
import java.util.TimeZone;

public class O2GTimeConverter
{
	O2GTimeConverter() {}

	public Calendar convert(Calendar time, O2GTimeConverterTimeZone zone)
	{
		Calendar converted = Calendar.getInstance(zone == O2GTimeConverterTimeZone.LOCAL ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
		converted.setTimeInMillis(time.getTimeInMillis());
		return converted;
	}
}
