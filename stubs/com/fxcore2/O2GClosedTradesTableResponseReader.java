// Stand-in for the broker's ForexConnect API: reads the rows of a closed trade table response.
package com.fxcore2;

public class O2GClosedTradesTableResponseReader extends BrokerTableReader<O2GClosedTradeRow>
{
	O2GClosedTradesTableResponseReader(O2GResponse response) { super(response); }
}
