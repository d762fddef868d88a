/*
 * Runs periodically as the server's housekeeping tick, keeping shared state in Main current. It
 * refreshes the New York date and time fields that other classes stamp messages with and compare
 * against. It sends a heartbeat at most every 10 seconds and resends positions when they change.
 * It also handles a pending delayed exit, a fatal status text, the daily reset, stale
 * subscriptions and the status window. Later steps read the date fields set at the top of the same
 * run.
 */
package jalbeno;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

final class ServerTimerTask extends TimerTask
{
    @Override
    public final void run()
    {
        Date date = new Date();
        
        //date/time
        SimpleDateFormat format = null;
        TimeZone z = TimeZone.getTimeZone("America/New_York");
        format = new SimpleDateFormat("MMdd");
        format.setTimeZone(z);
        // Stamps are plain ints, e.g. March 7 at 09:05:03 gives dayStamp 307 and timeStamp 90503;
        // dayOfWeek uses Calendar numbering, where Friday is 6.
        Main.dayStamp = Integer.parseInt(format.format(date));
        format = new SimpleDateFormat("HHmmss");
        format.setTimeZone(z);
        Main.timeStamp = Integer.parseInt(format.format(date));
        
        Calendar c = Calendar.getInstance(z);
        c.setTime(date);
        Main.dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        
        if (System.currentTimeMillis( )-Main.lastHeartbeat >= 10*1000)
        {
            Main.lastHeartbeat = System.currentTimeMillis();
            if (Main.messageSender != null)
                Main.messageSender.enqueue("?");
        }

       try {
		// The message is sent only when it differs from the cached one, and the cache is also what
		// ClientReader replays to new execution clients.
		String message = FxcmTradeHandler.buildPositionMessage();
        if (message.equals(Main.positionMessage) == false)
        {
            Main.positionMessage = message;
		    if (Main.messageSender != null)
			    Main.messageSender.enqueue(Main.positionMessage );
        }
        } catch(Exception u)
        {
            System.out.println(u.toString());
        }

        // An exitRequestTime of 0 means no exit is pending.
        if ( Main.exitRequestTime != 0 && System.currentTimeMillis( )
            - Main.exitRequestTime >= Main.exitDelay )
        		System.exit( -1 );
           
			// broadcast the current status

			if (Main.shutdownRequested == false && Main.statusText.isEmpty( ) == false)
			{
                if (Main.messageSender != null)
                {
                Main.messageSender.enqueue("~MSG," + Main.statusText );
                Main.messageSender.enqueue("~#BC," + Main.dayStamp
                    + "," + Main.timeStamp
                    + ",N," + Main.statusText);
                }
				Main.shutdownRequested = true;
                Main.exchangeCommand = "*EXCH,XCM| ";
                JOptionPane.showMessageDialog( null, Main.statusText,
                    "ForexConnectAPI Error [" + Main.userId + "]", JOptionPane.ERROR_MESSAGE );
				System.exit(1);
			}
        
            //is it 0-reset time?
            if (Main.lastResetDay != Main.dayStamp && (Main.timeStamp > 235930L
                 || (Main.dayOfWeek == 6L && Main.timeStamp > 165930L)))
            {
                Main.lastResetDay = Main.dayStamp;
                Main.executions = "";
                if (Main.executionStarted == true && Main.responseProcessor != null)
                try
                {
                    Main.responseProcessor.cancelPendingOrders();
                } catch (Exception u) { System.out.println(u.toString()); }
            }

        Main.refreshStaleSubscriptions();


        //update the status frame
        synchronized (this)
		{
            if (Main.statusFrame != null)
            {
			    Main.secondaryLabel.setText("assets:"+ Integer.toString(Main.subscribedNames.size()));
                
                if (Main.accountId.isEmpty() == false)
                {
                Main.statusFrame.setTitle("cmhndlr: ForexConnectAPI-jalbeNo Server "
                        + Integer.toString(Server.port) + " [" + Main.accountId
                        + "] " + Main.version);
                String mode = "<b>LIVE</b>";
                if (Main.demo==true) mode = "<b>DEMO</b>"; 
                Main.statusLabel.setToolTipText("<html>FXCM "+mode+" UserID = <b>" + Main.userId + "</b>"
                        + "<br/>FXCM "+mode+" AccountID = <b>" + Main.accountId + "</b><br/><br/>Dbl-Clk = FXCM Account Report</html>");
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
                }

                // The quote is consumed here and cleared so Broadcaster can capture the next one.
                if (Main.displayQuote.isEmpty() == false)
                {
                Main.statusLabel.setText(Main.displayQuote);
                Main.displayQuote = "";
                }
            }
		}  
    
    }
}
