// Stand-in for the broker's ForexConnect API: reads the system properties of the trading server.
package com.fxcore2;

import java.util.Map;

public class O2GSystemPropertiesReader
{
	private final O2GResponse response;

	O2GSystemPropertiesReader(O2GResponse response)
	{
		this.response = response;
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getProperties() { return (Map<String, String>)response.items.get(0); }
}
