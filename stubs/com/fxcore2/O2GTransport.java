// Stand-in for the broker's ForexConnect API: creates sessions with the stand-in broker server.
package com.fxcore2;

public class O2GTransport
{
	public static O2GSession createSession()
	{
		return new O2GSession();
	}
}
