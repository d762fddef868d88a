// Stand-in for the broker's ForexConnect API: a response of the trading server, which holds the
// rows, updates, properties or bars that its reader hands out.
package com.fxcore2;

import java.util.List;

public class O2GResponse
{
	final O2GResponseType type;
	final String requestId;
	final List<?> items;

	O2GResponse(O2GResponseType type, String requestId, List<?> items)
	{
		this.type = type;
		this.requestId = requestId;
		this.items = items;
	}

	public O2GResponseType getType() { return type; }
	public String getRequestId() { return requestId; }
}
