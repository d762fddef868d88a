/*
 * Brings up the client-facing server. The constructor binds the listening socket on port and shows
 * the port in the status label. It then starts the broadcaster thread and the connection-accepting
 * thread, in that order. If binding fails, it reports the error and exits the process.
 */
package jalbeno;

import java.io.IOException;
import java.net.ServerSocket;

import javax.swing.JOptionPane;

public final class Server
{
    public static int port = 9452;
    public static Broadcaster broadcaster = null;
    public static ServerSocket serverSocket = null;
    /**
     * Created when the class loads; the public broadcaster field points to it only after the
     * constructor runs.
     */
    static Broadcaster defaultBroadcaster = new Broadcaster( ); 
    
    
    public Server( )
	{
        //start client connection listener
        try
        {
            serverSocket = new ServerSocket( port );
            System.out.println("ForexConnectAPI jalbeNo Server " + Main.version
                + " started on port " + Server.port);
            synchronized ( this )
            { 
                Main.statusLabel.setText("Listening on port " + Server.port);
            }
        }
        catch (IOException _e)
        {
            System.err.println("Designated Server Port Already in Use (Port:" +Server.port+")!");
	        // Recording the time lets ServerTimerTask end the process after Main.exitDelay even
	        // while the modal dialog below waits for the user.
	        Main.exitRequestTime = System.currentTimeMillis();
            JOptionPane.showMessageDialog( null, _e.getMessage()+
                " [port " + Server.port + "]",
                "JForexAPI tymDC Server Error", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        
		broadcaster = defaultBroadcaster;
        defaultBroadcaster.start( );
        ConnectionAcceptor listener = new ConnectionAcceptor( );
        listener.start( );
	}
 
}
