// Stand-in for the broker's ForexConnect API: reads the rows of an account table response.
package com.fxcore2;

public class O2GAccountsTableResponseReader extends BrokerTableReader<O2GAccountRow>
{
	O2GAccountsTableResponseReader(O2GResponse response) { super(response); }
}
