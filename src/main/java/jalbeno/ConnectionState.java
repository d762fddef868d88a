package jalbeno;

import java.net.Socket;
import java.util.Set;

/**
 * Holds one client connection's socket with its reader, writer and listener set.
 */
public final class ConnectionState
{
	public Socket socket = null;
	public ClientReader channel = null;
	public ClientWriter handler = null;
	public Set listeners = null;
}
