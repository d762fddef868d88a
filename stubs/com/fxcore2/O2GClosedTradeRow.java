// Stand-in for the broker's ForexConnect API: a trade of the CLOSED_TRADES table, a snapshot of the row when it was made.
package com.fxcore2;

import java.util.Calendar;
import java.util.Map;

public class O2GClosedTradeRow extends BrokerRow
{
	O2GClosedTradeRow(Map<String, Object> values) { super(values); }

	public String getTradeID() { return text("TradeID"); }
	public String getOfferID() { return text("OfferID"); }
	public String getAccountID() { return text("AccountID"); }
	public String getAccountName() { return text("AccountName"); }
	public String getAccountKind() { return text("AccountKind"); }
	public String getBuySell() { return text("BuySell"); }
	public double getCloseRate() { return number("CloseRate"); }
	public String getCloseOrderID() { return text("CloseOrderID"); }
	public String getCloseOrderReqID() { return text("CloseOrderReqID"); }
	public String getCloseOrderRequestTXT() { return text("CloseOrderRequestTXT"); }
	public String getCloseQuoteID() { return text("CloseQuoteID"); }
	public String getCloseOrderParties() { return text("CloseOrderParties"); }
	public Calendar getCloseTime() { return time("CloseTime"); }
	public double getCommission() { return number("Commission"); }
	public double getGrossPL() { return number("GrossPL"); }
	public double getRolloverInterest() { return number("RolloverInterest"); }
	public int getAmount() { return whole("Amount"); }
	public double getOpenRate() { return number("OpenRate"); }
	public String getOpenOrderID() { return text("OpenOrderID"); }
	public String getOpenOrderReqID() { return text("OpenOrderReqID"); }
	public String getOpenOrderRequestTXT() { return text("OpenOrderRequestTXT"); }
	public String getOpenQuoteID() { return text("OpenQuoteID"); }
	public String getOpenOrderParties() { return text("OpenOrderParties"); }
	public String getTradeIDOrigin() { return text("TradeIDOrigin"); }
	public String getTradeIDRemain() { return text("TradeIDRemain"); }
	public String getValueDate() { return text("ValueDate"); }
}
