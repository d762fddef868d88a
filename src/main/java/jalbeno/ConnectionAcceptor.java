/*
 * Accepts client connections until shutdown is requested. Each socket gets a ConnectionState with
 * its own reader and writer threads and an empty listener set, and is then registered with the
 * shared broadcaster. The new client is then primed with the cached login status, exchange command
 * and assets message, where these are nonempty.
 */
package jalbeno;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;

final class ConnectionAcceptor extends Thread
{	
	public final void run( )
	{ 
		while(Main.shutdownRequested == false)
		{
            try
            {
			    Socket connection = Server.serverSocket.accept( );
			
			    ConnectionState state = new ConnectionState( );
			    state.socket = connection;
			
			    ClientReader reader = new ClientReader( state, Server.defaultBroadcaster );
			    ClientWriter writer = new ClientWriter( state, Server.defaultBroadcaster );
			
			    // The writer reference and listener set are filled in before either thread starts,
			    // since both threads use them immediately.
			    state.reader = reader;
			    state.writer = writer;
			    state.listeners = new HashSet();
			
			    reader.start( );
			    writer.start( );
            
			    Server.defaultBroadcaster.addSession(state);

				if(Main.lastStatus.isEmpty() == false)
					state.writer.enqueue(Main.lastStatus);

			    if ( Main.exchangeCommand.isEmpty( ) == false )
			    {
				    state.writer.enqueue( Main.exchangeCommand );
			    }

				if ( Main.assetsMessage.isEmpty( ) == false )
				{
					state.writer.enqueue( Main.assetsMessage );
				}

            }
            catch (IOException _e){}
		}
	}
}
