package jalbeno;

final class TerminateThread extends Thread
{
	public final void run( )
	{
		Main.sessionContext.put( EventType.TERMINATE );
	}
}
