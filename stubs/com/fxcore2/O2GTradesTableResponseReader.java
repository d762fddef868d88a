// Stand-in for the broker's ForexConnect API: reads the rows of a trade table response.
package com.fxcore2;

public class O2GTradesTableResponseReader extends BrokerTableReader<O2GTradeRow>
{
	O2GTradesTableResponseReader(O2GResponse response) { super(response); }
}
