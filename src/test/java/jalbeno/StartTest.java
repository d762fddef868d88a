/*
 * Checks what a logged-in program sends a new client after the status line: the exchange line,
 * then the asset list, then at some point a line that is exactly "?".
 */
package jalbeno;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logsInWhenTheMarketIsOpenAndGreetsClients() throws Exception
	{
		// Monday 07:00 New York
		try(ProgramRun run = new ProgramRun("2026-12-14 12:00:00", "*DEMOUSER", "demopass"); Client client = run.connectedClient())
		{
			assertEquals("*EXCH,XCM| FX fxb ", client.next());
			assertEquals("~ASSETS,#EURUSD,#USDJPY,#GBPUSD,#AUDUSD,", client.next());
			assertEquals("?", client.expect("?"));
		}
	}
}
