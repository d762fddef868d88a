// Stand-in for the broker's ForexConnect API: an order of the ORDERS table, a snapshot of the row when it was made.
package com.fxcore2;

import java.util.Calendar;
import java.util.Map;

public class O2GOrderRow extends BrokerRow
{
	O2GOrderRow(Map<String, Object> values) { super(values); }

	public String getOrderID() { return text("OrderID"); }
	public String getOfferID() { return text("OfferID"); }
	public String getTradeID() { return text("TradeID"); }
	public String getAccountID() { return text("AccountID"); }
	public String getAccountName() { return text("AccountName"); }
	public String getAccountKind() { return text("AccountKind"); }
	public int getAmount() { return whole("Amount"); }
	public String getBuySell() { return text("BuySell"); }
	public double getRate() { return number("Rate"); }
	public double getRateMin() { return number("RateMin"); }
	public double getRateMax() { return number("RateMax"); }
	public double getExecutionRate() { return number("ExecutionRate"); }
	public String getTimeInForce() { return text("TimeInForce"); }
	public double getLifetime() { return number("Lifetime"); }
	public String getStatus() { return text("Status"); }
	public Calendar getStatusTime() { return time("StatusTime"); }
	public String getType() { return text("Type"); }
	public boolean getNetQuantity() { return flag("NetQuantity"); }
	public int getTrailStep() { return whole("TrailStep"); }
	public double getTrailRate() { return number("TrailRate"); }
	public String getPegType() { return text("PegType"); }
	public double getPegOffset() { return number("PegOffset"); }
	public String getContingentOrderID() { return text("ContingentOrderID"); }
	public boolean getWorkingIndicator() { return flag("WorkingIndicator"); }
	public int getContingencyType() { return whole("ContingencyType"); }
	public String getPrimaryID() { return text("PrimaryID"); }
	public int getOriginAmount() { return whole("OriginAmount"); }
	public int getFilledAmount() { return whole("FilledAmount"); }
	public String getRequestID() { return text("RequestID"); }
	public String getRequestTXT() { return text("RequestTXT"); }
	public String getParties() { return text("Parties"); }
	public Calendar getExpireDate() { return time("ExpireDate"); }
	public String getValueDate() { return text("ValueDate"); }
}
