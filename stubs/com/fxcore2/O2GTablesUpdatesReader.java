// Stand-in for the broker's ForexConnect API: reads the changed rows of a TABLES_UPDATES response.
package com.fxcore2;

public class O2GTablesUpdatesReader
{
	private final O2GResponse response;

	O2GTablesUpdatesReader(O2GResponse response)
	{
		this.response = response;
	}

	private BrokerServer.Update update(int index) { return (BrokerServer.Update)response.items.get(index); }

	public int size() { return response.items.size(); }
	public O2GTableType getUpdateTable(int index) { return update(index).table(); }
	public O2GTableUpdateType getUpdateType(int index) { return update(index).type(); }
	public O2GOfferRow getOfferRow(int index) { return (O2GOfferRow)update(index).row(); }
	public O2GAccountRow getAccountRow(int index) { return (O2GAccountRow)update(index).row(); }
	public O2GOrderRow getOrderRow(int index) { return (O2GOrderRow)update(index).row(); }
	public O2GTradeRow getTradeRow(int index) { return (O2GTradeRow)update(index).row(); }
	public O2GClosedTradeRow getClosedTradeRow(int index) { return (O2GClosedTradeRow)update(index).row(); }
	public O2GMessageRow getMessageRow(int index) { return (O2GMessageRow)update(index).row(); }
}
