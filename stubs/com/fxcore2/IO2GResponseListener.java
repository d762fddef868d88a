// Stand-in for the broker's ForexConnect API: the listener of request answers and table updates.
package com.fxcore2;

public interface IO2GResponseListener
{
	void onRequestCompleted(String requestId, O2GResponse response);

	void onRequestFailed(String requestId, String error);

	void onTablesUpdates(O2GResponse response);
}
