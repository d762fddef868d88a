// Stand-in for the broker's ForexConnect API: a request to the trading server, made by
// O2GRequestFactory: an order or subscription command, a table refresh or a price history.
package com.fxcore2;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class O2GRequest
{
	private final String requestId;
	private final Map<O2GRequestParamsEnum, Object> params;
	private final O2GTableType table;
	private final String instrument;
	private final int maxBars;
	Calendar from = null;
	Calendar to = null;

	O2GRequest(String requestId, Map<O2GRequestParamsEnum, Object> params, O2GTableType table, String instrument, int maxBars)
	{
		this.requestId = requestId;
		this.params = params;
		this.table = table;
		this.instrument = instrument;
		this.maxBars = maxBars;
	}

	public String getRequestId() { return requestId; }

	/** Carries the request out on the server; throws IllegalStateException when it fails. */
	O2GResponse answer(BrokerServer server, List<BrokerServer.Update> updates)
	{
		if(instrument != null)
			return new O2GResponse(O2GResponseType.MARKET_DATA_SNAPSHOT, requestId, server.dailyBars(instrument, from, to, maxBars));
		if(table == O2GTableType.ORDERS)
			return new O2GResponse(O2GResponseType.GET_ORDERS, requestId, server.rows(table));
		if(table == O2GTableType.TRADES)
			return new O2GResponse(O2GResponseType.GET_TRADES, requestId, server.rows(table));
		if(table == O2GTableType.CLOSED_TRADES)
			return new O2GResponse(O2GResponseType.GET_CLOSED_TRADES, requestId, server.rows(table));
		server.execute(requestId, params, updates);
		boolean created = "CreateOrder".equals(params.get(O2GRequestParamsEnum.COMMAND));
		return new O2GResponse(created ? O2GResponseType.CREATE_ORDER_RESPONSE : O2GResponseType.COMMAND_RESPONSE, requestId, List.of());
	}
}
