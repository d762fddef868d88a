// Stand-in for the broker's ForexConnect API: makes the readers of responses.
package com.fxcore2;

public class O2GResponseReaderFactory
{
	O2GResponseReaderFactory() {}

	public O2GAccountsTableResponseReader createAccountsTableReader(O2GResponse response) { return new O2GAccountsTableResponseReader(response); }
	public O2GOffersTableResponseReader createOffersTableReader(O2GResponse response) { return new O2GOffersTableResponseReader(response); }
	public O2GOrdersTableResponseReader createOrdersTableReader(O2GResponse response) { return new O2GOrdersTableResponseReader(response); }
	public O2GTradesTableResponseReader createTradesTableReader(O2GResponse response) { return new O2GTradesTableResponseReader(response); }
	public O2GClosedTradesTableResponseReader createClosedTradesTableReader(O2GResponse response) { return new O2GClosedTradesTableResponseReader(response); }
	public O2GTablesUpdatesReader createTablesUpdatesReader(O2GResponse response) { return new O2GTablesUpdatesReader(response); }
	public O2GSystemPropertiesReader createSystemPropertiesReader(O2GResponse response) { return new O2GSystemPropertiesReader(response); }
	public O2GMarketDataSnapshotResponseReader createMarketDataSnapshotReader(O2GResponse response) { return new O2GMarketDataSnapshotResponseReader(response); }
}
