// Stand-in for the broker's ForexConnect API: an account of the ACCOUNTS table, a snapshot of the row when it was made.
package com.fxcore2;

import java.util.Calendar;
import java.util.Map;

public class O2GAccountRow extends BrokerRow
{
	O2GAccountRow(Map<String, Object> values) { super(values); }

	public String getAccountID() { return text("AccountID"); }
	public String getAccountName() { return text("AccountName"); }
	public String getAccountKind() { return text("AccountKind"); }
	public double getBalance() { return number("Balance"); }
	public double getNonTradeEquity() { return number("NonTradeEquity"); }
	public double getM2MEquity() { return number("M2MEquity"); }
	public double getUsedMargin() { return number("UsedMargin"); }
	public double getUsedMargin3() { return number("UsedMargin3"); }
	public String getMarginCallFlag() { return text("MarginCallFlag"); }
	public Calendar getLastMarginCallDate() { return time("LastMarginCallDate"); }
	public String getMaintenanceType() { return text("MaintenanceType"); }
	public int getAmountLimit() { return whole("AmountLimit"); }
	public String getMaintenanceFlag() { return text("MaintenanceFlag"); }
	public int getBaseUnitSize() { return whole("BaseUnitSize"); }
	public String getLeverageProfileID() { return text("LeverageProfileID"); }
	public String getManagerAccountID() { return text("ManagerAccountID"); }
}
