package jalbeno;

import org.junit.Test;

public class LoginFailureTest
{
	@Test
	public void wrongPasswordReachesWaitingClientsAndNewsListeners() throws Exception
	{
		// Sunday 16:59:30 New York: clients connect while the gate waits, then the login fails
		try(ProgramRun run = new ProgramRun("2026-12-13 21:59:30", "*DEMOUSER", "wrong");
			Client client = run.clientGreetedWith("*EXCH,XCM| FX fxb "))
		{
			client.send("*NEWS");
			client.expect("~MSG,Login failed: incorrect user name or password");
			client.expect("~#BC,", ",N,Login failed: incorrect user name or password");
		}
	}
}
