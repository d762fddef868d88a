/*
 * When run, posts TERMINATE to the main event queue for its consumer thread.
 */
package jalbeno;

final class TerminateThread extends Thread
{
	public final void run( )
	{
		Main.eventQueue.put( EventType.TERMINATE );
	}
}
