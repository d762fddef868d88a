// Stand-in for the broker's ForexConnect API: an offer of the OFFERS table, a snapshot of the row when it was made.
package com.fxcore2;

import java.util.Map;

public class O2GOfferRow extends BrokerRow
{
	O2GOfferRow(Map<String, Object> values) { super(values); }

	public String getOfferID() { return text("OfferID"); }
	public String getInstrument() { return text("Instrument"); }
	public int getDigits() { return whole("Digits"); }
	public String getSubscriptionStatus() { return text("SubscriptionStatus"); }
	public double getBid() { return number("Bid"); }
	public double getAsk() { return number("Ask"); }
}
