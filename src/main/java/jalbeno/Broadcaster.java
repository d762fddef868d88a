/*
 * Fans messages out from one queue to the connected client sessions on a single background thread.
 * Any thread may call enqueue, which appends and wakes run; run blocks in dequeue and hands each
 * message to dispatch, so messages go out in arrival order. dispatch decides per session whether
 * to forward a message by checking the session's listener keys, which ClientReader maintains. Both
 * the message queue and the session list are guarded by this object's monitor, so adding or
 * removing sessions cannot interleave with a dispatch pass.
 */
package jalbeno;

import java.util.Vector;

public final class Broadcaster extends Thread
{
	private Vector messages;
	private Vector sessions;
	
	public Broadcaster( )
	{
		messages = new Vector( );
		sessions = new Vector( );
	}
	
	
	public final synchronized void addSession( ConnectionState state )
	{
		sessions.add( state );
	}


	/**
	 * Both ClientReader and ClientWriter call this when they exit, so it must tolerate a session
	 * that is already gone; the indexOf check turns the second call into a no-op.
	 */
	public final synchronized void removeSession( ConnectionState state )
	{
		int i = sessions.indexOf( state );
		if (i != -1)
			sessions.removeElementAt( i );
	}


	public final synchronized void enqueue( String message )
	{
		messages.add( message );
		this.notify( );
	}


	private synchronized String dequeue( ) throws InterruptedException
	{
		// A loop rather than a single wait, so a wakeup with the queue still empty just waits
		// again.
		while ( messages.size( ) == 0 )
			this.wait( );
		String message = (String) messages.get( 0 );
		messages.removeElementAt( 0 );
		return message;
	}


	private synchronized void dispatch( String message )
	{
        if (message.isEmpty())
            return;

		boolean toBroadcast = true;
		char mode = ' ';
		char c = message.charAt(0);
		String command = "";
		// Market data: the second char is a mode and the text up to the first comma is the symbol,
		// so "m1EURUSD,..." gives mode '1', command "EURUSD" and a forwarded body of "EURUSD,...".
		if (c == 'm')
		{
			mode = message.charAt( 1 );
			command = message.substring( 2, message.indexOf( ',' ) );
			message = message.substring(2, message.length());
			toBroadcast = false;
            // Only fills an empty slot; ServerTimerTask shows and clears it each tick, so the
            // frame shows the first quote since the last tick.
            if (Main.displayQuote.isEmpty()) Main.displayQuote = message; //to show on the frame
		}
		if ( c == '%' )
		{
			toBroadcast = false;
			command = "*EXEC";
		}
		
		if (c == '~' && message.charAt(1) == '#' ) //news
		{
			toBroadcast = false;
			command = "*NEWS";
		}

		// Cached so ConnectionAcceptor can replay the latest login status to clients that connect
		// later; the message is still broadcast to everyone.
		if ( c == '~' && message.startsWith("~STATUS,") ) //login status
			Main.lastStatus = message;
		
		for ( int i = 0; i < sessions.size( ); i++ )
		{
			ConnectionState session = (ConnectionState) sessions.get( i );
			
			boolean send = toBroadcast;
			if ( ! send )
			{
				// Listener keys: the bare symbol means subscribed, "*"+symbol limits it to modes
				// '0' and '1', and "**"+symbol alone receives only mode '0'; "*EXEC" and "*NEWS"
				// gate the '%' and "~#" messages.
				if ( session.listeners.contains( command ) )
				{
					send = true;
					if ( session.listeners.contains( "*"+command ) && mode != '0' && mode != '1' )
						send = false;
				} else if ( session.listeners.contains("**"+command) && mode == '0')
                    send = true;
			}
			
			if ( send )
				session.writer.enqueue( message );
		}
	}
	
	
	public final void run( )
	{
		try
		{
			while ( true )
			{
				String message = dequeue( );
				dispatch( message );
			}
		}
		catch ( InterruptedException u )
		{
		}
	}
}
