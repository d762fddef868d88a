/*
 * A mutable holder with public fields and no methods. Every field starts empty, zero, null or
 * false. Each of the four rate and amount arrays is fixed at nine slots, so an index above 8
 * throws.
 */
package jalbeno;

import com.fxcore2.O2GOfferRow;

/**
 * One tradeable instrument: its offer, subscription, last rates (9 levels) and position.
 */
public final class Instrument
{
	public String symbol = "";					// "#EURUSD"
	public String name = "";					// "EUR/USD"
	public O2GOfferRow offer = null;
	public int digits = 0;
	public double contractSize = 0.0;
	public boolean subscribed = false;
	public long subscribeTime = 0;
	public double[] bidRates = new double[9];
	public double[] askRates = new double[9];
	public double[] bidAmounts = new double[9];
	public double[] askAmounts = new double[9];
	public double lastBid = 0.0;
	public double lastAsk = 0.0;
	public double minRate = 0.0;
	public double maxRate = 0.0;
	public double position = 0.0;
	public double avgPrice = 0.0;
	public boolean hasPosition = false;
	public boolean reported = false;
}
