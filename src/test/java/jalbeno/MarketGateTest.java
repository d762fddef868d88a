/*
 * Checks that on a Saturday clock the program greets clients but does not log in within four
 * seconds.
 */
package jalbeno;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MarketGateTest
{
	@Test
	public void waitsWhileTheMarketIsClosed() throws Exception
	{
		// Saturday 07:00 New York
		try(ProgramRun run = new ProgramRun("2026-12-12 12:00:00", "*DEMOUSER", "demopass");
			Client client = run.clientGreetedWith("*EXCH,XCM| FX fxb "))
		{
			assertFalse(client.lines(4000).contains("~STATUS,CONNECTED"));
		}
	}
}
