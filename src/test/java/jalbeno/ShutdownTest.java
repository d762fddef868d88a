/*
 * Checks that *CLOSE is ignored until the client holds execution rights, and afterwards ends the
 * program with exit code 0 within 20 seconds.
 */
package jalbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ShutdownTest
{
	@Test
	public void closeFromAnExecutionClientEndsTheProgram() throws Exception
	{
		try(ProgramRun run = new ProgramRun("2026-12-14 12:05:00", "*DEMOUSER", "demopass"); Client client = run.connectedClient())
		{
			client.send("*CLOSE");
			client.send("*EXEC,demopass");
			client.expect("~STATUS,EXECUTION_OKAY");
			assertTrue(run.process.isAlive());
			client.send("*CLOSE");
			assertTrue(run.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, run.process.exitValue());
		}
	}
}
