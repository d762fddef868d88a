/*
 * Retries orders that ClientReader parked because their instrument had no bid yet, handling at
 * most one pending order per run. The head is removed first. If there is now a bid, the submit
 * delay is logged and the order is submitted. With no bid, an order older than 30 seconds is
 * rejected as NOQUOTES; a younger one goes back to the tail, so several waiting orders are checked
 * in rotation. Each run also shows any hedging warning once and clears it.
 */
package jalbeno;

import java.util.TimerTask;

import javax.swing.JOptionPane;

final class OrderQueueTask extends TimerTask
{
    @Override
    public final void run( )
    {
        synchronized(this)
        {
            if ( FxcmTradeHandler.pendingOrders.size() > 0 )
            {   
                PendingOrder message = (PendingOrder)
                        FxcmTradeHandler.pendingOrders.remove(0);

                Instrument instrument = Main.offersByKey.get(message.instrument);
                if (Double.compare(instrument.lastBid, 0.0) == 0)
                {
                    // For example, an order queued 31,000 ms ago is rejected, while one queued
                    // 10,000 ms ago is re-appended.
                    if (System.currentTimeMillis()-message.queuedAt > 30*1000 )
                    {
                        //30+ seconds passed wo' quote
                        String text = "%REJ,"+message.instrument+",1=NOQUOTES,51="
                                +message.requestId+",99="+message.requestId+",30=NO_ACTIVE_QUOTE";
                        Main.messageSender.enqueue(text);
                    }
                    else FxcmTradeHandler.pendingOrders.add(message);
                }
                else
                {
                Main.logger.log("symbSub "+message.instrument
                    +" "+message.requestId+" "+
                    Long.toString(System.currentTimeMillis()-instrument.subscribeTime)
                    +" "+Double.toString(instrument.lastBid));

                Main.responseProcessor.submitOrder(message.requestId, message.instrument, message.side,
		            message.quantity, message.orderType, message.price, message.timeInForce);
                }
            }
        }

        if ( FxcmTradeHandler.hedgingWarning.isEmpty() == false )
        {
        // The modal dialog blocks this timer thread until it is dismissed, which delays later
        // runs.
        JOptionPane.showMessageDialog( null, FxcmTradeHandler.hedgingWarning,
            "FXCM Account WARNING [" + Main.accountId + "]", JOptionPane.ERROR_MESSAGE );
        FxcmTradeHandler.hedgingWarning = "";
        }
    }

}
