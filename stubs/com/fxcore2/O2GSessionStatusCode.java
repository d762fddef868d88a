// Stand-in for the broker's ForexConnect API: the states of a session.
package com.fxcore2;

public enum O2GSessionStatusCode
{
	CONNECTING, TRADING_SESSION_REQUESTED, CONNECTED, DISCONNECTING, DISCONNECTED
}
