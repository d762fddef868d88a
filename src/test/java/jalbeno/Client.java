package jalbeno;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: a trading client on a socket, one text line per command. */
final class Client implements Closeable
{
	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	Client(Socket socket) throws IOException
	{
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Autoflush, so each command line goes out as soon as it is sent.
		out = new PrintWriter(socket.getOutputStream(), true);
	}

	void send(String line)
	{
		out.println(line);
	}

	/** The next line, or null at the end of the stream; fails when none comes in 40 seconds. */
	String next() throws IOException
	{
		// Set again on every call because expect and lines shorten the timeout.
		socket.setSoTimeout(40000);
		return in.readLine();
	}

	/** Reads until a line starts with prefix and holds each of parts, and returns it; fails when none comes in 40 seconds. */
	String expect(String prefix, String... parts) throws IOException
	{
		long end = System.currentTimeMillis() + 40000;
		List<String> seen = new ArrayList<String>();
		try
		{
			while(true)
			{
				// Never below 1 ms, because a timeout of 0 would wait forever.
				socket.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
				String line = in.readLine();
				assertNotNull("connection closed, expecting " + prefix + " after " + seen, line);
				if(line.startsWith(prefix) && Arrays.stream(parts).allMatch(line::contains))
					return line;
				// Skipped lines are kept only for the failure message.
				seen.add(line);
			}
		}
		catch(SocketTimeoutException e)
		{
			fail("no line " + prefix + " with " + Arrays.toString(parts) + " after " + seen);
			// Never reached, as fail throws, but Java still needs a return here.
			return null;
		}
	}

	/** Every line that comes in the next millis milliseconds. */
	List<String> lines(long millis) throws IOException
	{
		long end = System.currentTimeMillis() + millis;
		List<String> lines = new ArrayList<String>();
		try
		{
			while(System.currentTimeMillis() < end)
			{
				socket.setSoTimeout((int)Math.max(1, end - System.currentTimeMillis()));
				String line = in.readLine();
				if(line == null)
					break;
				lines.add(line);
			}
		}
		catch(SocketTimeoutException e) {}
		// A timeout is the normal end of the collection, not a failure.
		return lines;
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
