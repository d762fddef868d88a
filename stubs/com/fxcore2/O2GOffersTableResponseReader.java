// Stand-in for the broker's ForexConnect API: reads the rows of an offer table response.
package com.fxcore2;

public class O2GOffersTableResponseReader extends BrokerTableReader<O2GOfferRow>
{
	O2GOffersTableResponseReader(O2GResponse response) { super(response); }
}
