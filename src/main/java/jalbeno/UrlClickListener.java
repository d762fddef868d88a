/*
 * A double-click opens Main.reportUrl in the default browser. An empty URL does nothing, and a
 * malformed URI or a browse failure is silently ignored.
 */
package jalbeno;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

final class UrlClickListener extends MouseAdapter 
{
  public final void mouseClicked( MouseEvent event ) 
  {
    if( event.getClickCount( ) == 2 ) 
    {
    	  try 
		  {
	    	  if (Main.reportUrl.isEmpty()) return;
			  final URI uri = new URI( Main.reportUrl );
			  Desktop.getDesktop( ).browse( uri );
		  } catch( final Exception e ) {}
    }
  }
}
