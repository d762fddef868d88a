/*
 * Groups one connection's socket, reader, writer and listener set; every field starts null.
 */
package jalbeno;

import java.net.Socket;
import java.util.Set;

public final class ConnectionState
{
	public Socket socket = null;
	public ClientReader reader = null;
	public ClientWriter writer = null;
	public Set listeners = null;
}
