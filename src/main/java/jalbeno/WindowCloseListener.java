/*
 * Asks for confirmation when the window is closing. On yes, it saves the window position and flags
 * shutdown. With an active trading session it logs out and leaves the exit to later processing;
 * with no session it exits at once.
 */
package jalbeno;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

final class WindowCloseListener extends WindowAdapter
{
	public final void windowClosing( WindowEvent _event )
	{
		int n = JOptionPane.showConfirmDialog(null, "SHUT DOWN: Are you sure?", "cmhndlr",JOptionPane.YES_NO_OPTION);
		if (n == JOptionPane.YES_OPTION)
		{
			Main.saveWindowPosition( );
			Main.shutdownRequested = true;
			if (Main.session != null)
			{
				Main.session.logout();
				return;
			}
			System.exit( 0 );
		}
	}
}
