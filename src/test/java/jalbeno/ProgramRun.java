package jalbeno;

import static org.junit.Assert.assertEquals;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test helper: runs the program (Main) as a user does, in a folder of its own with its settings
 * file, on a free port and under a fixed clock (faketime), and connects clients to it.
 */
final class ProgramRun implements Closeable
{
	final int port;
	final Process process;

	/** fakeTime is UTC, "yyyy-MM-dd HH:mm:ss"; the clock runs on from it. */
	ProgramRun(String fakeTime, String userId, String password) throws IOException
	{
		// Asks the system for a free port, then closes it so the program can bind it.
		try(ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		File folder = Files.createTempDirectory("cmhndlr").toFile();
		// The name holds the backslashes as characters and ends with the port, e.g. port 50123
		// gives "...cmhndlr.cfg50123".
		Files.writeString(new File(folder, "\\tymdata\\cmhndlr.cfg" + port).toPath(), "userid=" + userId + "\npwrd=" + password + "\n");
		// "@" starts the clock at fakeTime and lets it run on.
		ProcessBuilder builder = new ProcessBuilder("faketime", "-f", "@" + fakeTime, System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "jalbeno.Main", Integer.toString(port));
		// TZ=UTC so fakeTime is read as UTC.
		builder.environment().put("TZ", "UTC");
		// Output and errors of the program go to out.log in its folder.
		process = builder.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "out.log")).start();
	}

	/** A client connected as soon as the port is open. */
	Client client() throws Exception
	{
		for(int attempt = 0; ; attempt++)
		{
			try
			{
				return new Client(new Socket("127.0.0.1", port));
			}
			catch(IOException e)
			{
				// About 30 seconds: 300 tries, 100 ms apart.
				if(attempt > 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * A client connected once the program greets with firstLine, past that line. Until the program
	 * keeps clients (Main.waitingForMarket), it closes each one after one line, so a first client
	 * only probes.
	 */
	Client clientGreetedWith(String firstLine) throws Exception
	{
		for(int attempt = 0; ; attempt++)
		{
			String line;
			try(Client probe = client())
			{
				line = probe.next();
			}
			// Each probe round waits 500 ms, so 60 rounds give over 30 seconds.
			Thread.sleep(500);
			if(firstLine.equals(line))
			{
				Client client = client();
				assertEquals(firstLine, client.next());
				return client;
			}
			// Past 60 rounds the assertion fails, showing the last line seen.
			if(attempt > 60)
				assertEquals(firstLine, line);
		}
	}

	/** A client connected once the program is logged in, past the greeting's status line. */
	Client connectedClient() throws Exception
	{
		return clientGreetedWith("~STATUS,CONNECTED");
	}

	@Override
	public void close()
	{
		// Forcible, so a program that ignores a normal stop still ends.
		process.destroyForcibly();
	}
}
