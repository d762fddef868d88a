// Stand-in for the broker's ForexConnect API: makes the requests that O2GSession.sendRequest sends.
package com.fxcore2;

import java.util.Calendar;
import java.util.EnumMap;

public class O2GRequestFactory
{
	private final BrokerServer server;
	private String lastError = "";

	O2GRequestFactory(BrokerServer server)
	{
		this.server = server;
	}

	public O2GValueMap createValueMap() { return new O2GValueMap(); }

	public String getLastError() { return lastError; }

	/** Returns null, and keeps the reason for getLastError, when the server would refuse the command. */
	public O2GRequest createOrderRequest(O2GValueMap valueMap)
	{
		EnumMap<O2GRequestParamsEnum, Object> params = new EnumMap<O2GRequestParamsEnum, Object>(valueMap.values);
		String error = server.check(params);
		if(error != null)
		{
			lastError = error;
			return null;
		}
		return new O2GRequest(server.nextId(), params, null, null, 0);
	}

	public O2GRequest createRefreshTableRequest(O2GTableType table)
	{
		return new O2GRequest(server.nextId(), null, table, null, 0);
	}

	/**
	 * The accountId argument is ignored, so the request brings back the rows of the whole table,
	 * unlike ForexConnect, which refreshes only that account's rows.
	 */
	public O2GRequest createRefreshTableRequestByAccount(O2GTableType table, String accountId)
	{
		return createRefreshTableRequest(table);
	}

	public O2GTimeframeCollection getTimeFrameCollection() { return new O2GTimeframeCollection(); }

	/**
	 * The timeframe argument is ignored, and the answer is always daily bars.
	 */
	public O2GRequest createMarketDataSnapshotRequestInstrument(String instrument, O2GTimeframe timeframe, int maxBars)
	{
		return new O2GRequest(server.nextId(), null, null, instrument, maxBars);
	}

	/**
	 * isIncludeWeekends is ignored.
	 */
	public void fillMarketDataSnapshotRequestTime(O2GRequest request, Calendar from, Calendar to, boolean isIncludeWeekends)
	{
		request.from = from;
		request.to = to;
	}
}
