/*
 * Writes outgoing lines to one client socket on its own thread. Broadcaster, ClientReader,
 * ConnectionAcceptor and other senders call enqueue from their threads. run blocks in dequeue,
 * prints each line and flushes at once, so messages leave in enqueue order. Any exception, an
 * interrupt included, ends the loop, which then interrupts the paired reader and removes the
 * session from the broadcaster.
 */
package jalbeno;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

public final class ClientWriter extends Thread
{
	private ConnectionState session;
	private PrintWriter writer;
	private Vector queue;
	private Broadcaster broadcaster;
	
	public ClientWriter(ConnectionState session_, Broadcaster broadcaster_) throws IOException
	{
		queue = new Vector();
		session = session_;
		broadcaster = broadcaster_;
		writer = new PrintWriter(new OutputStreamWriter( session.socket.getOutputStream() ) );
	}


	public final synchronized void enqueue( String message )
	{
		queue.add( message );
		notify( );
	}


	private synchronized String dequeue( ) throws InterruptedException
	{
		while (queue.size() == 0) wait();
		String text = (String)queue.get(0);
		queue.removeElementAt(0);
		return text;
	}
	
	
	@Override
	public final void run()
	{
        try
        {
            while ( !isInterrupted( ) )
		    {
			    String text = dequeue();
			    writer.println(text);
			    writer.flush();
			    if (Main.waitingForMarket == true && Main.shutdownRequested == false)
                    continue;
                writer.close();
		    }
        }	    
        catch (Exception u) { }
		session.reader.interrupt();
		broadcaster.removeSession(session);
	}
}
