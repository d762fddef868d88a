// Stand-in for the broker's ForexConnect API: what a session holds at login: the accounts and
// offers tables, the system properties and the trading permissions.
package com.fxcore2;

import java.util.List;
import java.util.Map;

public class O2GLoginRules
{
	private final BrokerServer server;

	O2GLoginRules(BrokerServer server)
	{
		this.server = server;
	}

	public boolean isTableLoadedByDefault(O2GTableType table)
	{
		return table == O2GTableType.ACCOUNTS || table == O2GTableType.OFFERS;
	}

	public O2GResponse getTableRefreshResponse(O2GTableType table)
	{
		// Any table but ACCOUNTS is typed GET_OFFERS here, unlike ForexConnect, though the rows
		// are those asked for.
		return new O2GResponse(table == O2GTableType.ACCOUNTS ? O2GResponseType.GET_ACCOUNTS : O2GResponseType.GET_OFFERS, "", server.rows(table));
	}

	public O2GResponse getSystemPropertiesResponse()
	{
		return new O2GResponse(O2GResponseType.GET_SYSTEM_PROPERTIES, "", List.of(Map.of("BASE_CRNCY", server.baseCurrency())));
	}

	public O2GPermissionChecker getPermissionChecker() { return new O2GPermissionChecker(); }
}
