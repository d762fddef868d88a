// Stand-in for the broker's ForexConnect API: reads the bars of a price-history response.
package com.fxcore2;

import java.util.Calendar;

public class O2GMarketDataSnapshotResponseReader extends BrokerTableReader<BrokerRow>
{
	O2GMarketDataSnapshotResponseReader(O2GResponse response) { super(response); }

	public Calendar getDate(int index) { return getRow(index).time("Date"); }
	public double getBidOpen(int index) { return getRow(index).number("BidOpen"); }
	public double getBidHigh(int index) { return getRow(index).number("BidHigh"); }
	public double getBidLow(int index) { return getRow(index).number("BidLow"); }
	public double getBidClose(int index) { return getRow(index).number("BidClose"); }
	public double getAskOpen(int index) { return getRow(index).number("AskOpen"); }
	public double getAskHigh(int index) { return getRow(index).number("AskHigh"); }
	public double getAskLow(int index) { return getRow(index).number("AskLow"); }
	public double getAskClose(int index) { return getRow(index).number("AskClose"); }
	public Calendar getLastBarTime() { return getRow(size() - 1).time("Date"); }
	public int getLastBarVolume() { return getRow(size() - 1).whole("Volume"); }
}
