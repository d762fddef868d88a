// Stand-in for the broker's ForexConnect API: the shared base of its table rows. A row is a
// snapshot: it copies the values it is made with and keeps them.
package com.fxcore2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

class BrokerRow
{
	final Map<String, Object> values;

	BrokerRow(Map<String, Object> values)
	{
		this.values = new HashMap<String, Object>(values);
	}

	String text(String key)
	{
		Object value = values.get(key);
		return value == null ? "" : value.toString();
	}

	double number(String key)
	{
		Object value = values.get(key);
		return value == null ? 0.0 : ((Number)value).doubleValue();
	}

	int whole(String key)
	{
		return (int)Math.round(number(key));
	}

	boolean flag(String key)
	{
		return Boolean.TRUE.equals(values.get(key));
	}

	Calendar time(String key)
	{
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.setTimeInMillis((long)number(key));
		return time;
	}
}
