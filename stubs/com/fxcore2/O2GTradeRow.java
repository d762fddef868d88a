// Stand-in for the broker's ForexConnect API: an open trade of the TRADES table, a snapshot of the row when it was made.
package com.fxcore2;

import java.util.Calendar;
import java.util.Map;

public class O2GTradeRow extends BrokerRow
{
	O2GTradeRow(Map<String, Object> values) { super(values); }

	public String getTradeID() { return text("TradeID"); }
	public String getOfferID() { return text("OfferID"); }
	public String getAccountID() { return text("AccountID"); }
	public String getAccountName() { return text("AccountName"); }
	public String getAccountKind() { return text("AccountKind"); }
	public String getBuySell() { return text("BuySell"); }
	public double getCommission() { return number("Commission"); }
	public double getRolloverInterest() { return number("RolloverInterest"); }
	public int getAmount() { return whole("Amount"); }
	public double getOpenRate() { return number("OpenRate"); }
	public String getOpenOrderID() { return text("OpenOrderID"); }
	public String getOpenOrderReqID() { return text("OpenOrderReqID"); }
	public String getOpenOrderRequestTXT() { return text("OpenOrderRequestTXT"); }
	public String getOpenQuoteID() { return text("OpenQuoteID"); }
	public Calendar getOpenTime() { return time("OpenTime"); }
	public double getUsedMargin() { return number("UsedMargin"); }
	public String getTradeIDOrigin() { return text("TradeIDOrigin"); }
	public String getParties() { return text("Parties"); }
}
