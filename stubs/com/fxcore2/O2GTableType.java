// Stand-in for the broker's ForexConnect API: the tables of the trading server.
package com.fxcore2;

public enum O2GTableType
{
	OFFERS, ACCOUNTS, ORDERS, TRADES, CLOSED_TRADES, MESSAGES, TABLE_UNKNOWN
}
