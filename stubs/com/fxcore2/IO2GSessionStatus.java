// Stand-in for the broker's ForexConnect API: the listener of a session's status.
package com.fxcore2;

public interface IO2GSessionStatus
{
	void onSessionStatusChanged(O2GSessionStatusCode status);

	void onLoginFailed(String error);
}
