// Stand-in for the broker's ForexConnect API: reads the rows of an order table response.
package com.fxcore2;

public class O2GOrdersTableResponseReader extends BrokerTableReader<O2GOrderRow>
{
	O2GOrdersTableResponseReader(O2GResponse response) { super(response); }
}
