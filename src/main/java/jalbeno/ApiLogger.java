/*
 * Appends time-stamped lines to a log file. The file is opened for appending with auto-flush. log
 * is synchronized, so concurrent callers don't interleave and only one thread at a time uses the
 * shared SimpleDateFormat.
 */
package jalbeno;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes time-stamped lines to the session's log file; {0}-style arguments are filled in.
 */
public final class ApiLogger
{
	private PrintStream out;
	private SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public ApiLogger(String path) throws FileNotFoundException
	{
		out = new PrintStream(new FileOutputStream(path, true), true);
	}

	public final synchronized void log(String pattern, Object... args)
	{
		for(int i = 0; i < args.length; i++)
			pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
		out.println(stampFormat.format(new Date()) + " " + pattern);
	}
}
