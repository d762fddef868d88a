package jalbeno;

import java.io.File;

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
			// *NEWS makes this client a news listener, which also gets the failure as a ~#BC line.
			client.send("*NEWS");
			client.expect("~MSG,Login failed: incorrect user name or password");
			client.expect("~#BC,", ",N,Login failed: incorrect user name or password");
		}
	}

	@Test
	public void logFileThatCannotBeCreatedIsReportedAsAFailedLogin() throws Exception
	{
		// A folder holds the name of the log file that the 17:00 login makes
		File taken = new File("/fxcmapi/logs/cmhndlr-NOLOG-1213-1700.log");
		taken.mkdirs();
		try(ProgramRun run = new ProgramRun("2026-12-13 21:59:30", "*NOLOG", "demopass");
			Client client = run.clientGreetedWith("*EXCH,XCM| FX fxb "))
		{
			client.send("*NEWS");
			// The failure names the log file path in the form of a failed login.
			client.expect("~MSG,Log file failed: " + taken.getPath());
			client.expect("~#BC,", ",N,Log file failed: ");
		}
		finally
		{
			// Removed even when the test fails, so later 17:00 logins can write their log.
			taken.delete();
		}
	}
}
