/*
 * Receives callbacks from the ForexConnect session. Completed responses and table updates are
 * handed to the consuming thread through the shared responses queue, followed by a RESPONSE signal
 * on the EventQueue. The response is added before the signal, so the consumer finds it when it
 * wakes. Failed requests become "%REJ" lines for execution clients, except for two ignored error
 * codes, and every failure is logged.
 */
package jalbeno;

import com.fxcore2.IO2GResponseListener;
import com.fxcore2.O2GResponse;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ResponseListener implements IO2GResponseListener
{
    private ApiLogger logger;
    private ConcurrentLinkedQueue responses;
    private EventQueue eventQueue;
    
    public ResponseListener(ApiLogger logger, ConcurrentLinkedQueue responses, EventQueue eventQueue)
    {
        this.logger = logger;
        this.responses = responses;
        this.eventQueue = eventQueue;
    }
    
    @Override
    public final void onRequestCompleted(final String requestId, final O2GResponse response)
    {
		//queue to caller thread
		responses.add(response);
		this.eventQueue.put(EventType.RESPONSE);
    }

    @Override
    public final void onRequestFailed(final String requestId, final String error)
    {
		OrderRequest ord =
			FxcmTradeHandler.getOrCreateOrderState(requestId, "", "", "");
        if (ord != null)
		{
            boolean action = true;
			String type = "REJECTED";
			String reqId = ord.requestTxt;
			// Falls back to the order id when the order has no request text.
			if ( reqId.isEmpty( ) ) reqId = ord.orderId;
            // Errors containing ORA-20105 or ORA-20136 are only logged and produce no rejection;
            // ORA-20169 is reported as ORDERDEAD and every other error as REJECTED.
            if ( error.indexOf( "ORA-20105" ) != -1 )
            	action = false;
            else if ( error.indexOf( "ORA-20136" ) != -1 )
            	action = false;
            else if ( error.indexOf( "ORA-20169" ) != -1 )
				type = "ORDERDEAD";
            
            if (action == true)
			{
				int start = error.indexOf("ORA-");
				// The text is cut to start at the first "ORA-" and newlines are replaced so the
				// rejection fits on one protocol line, e.g. "x\nORA-20169: y\nz" becomes
				// "ORA-20169: y -- z".
				String message = start != -1 ? error.substring( start ) : error;
                message = message.replace("\n", " -- "); //try flatten
                String text = "%REJ,"+ord.symbol+",1="+type+",51="
                    +reqId+",99="+ord.orderId+",30="+message;
                Main.messageSender.enqueue(text);
            }
        }
        this.logger.log("Request failed requestID=" + requestId + " error=" + error);
    }
    
    @Override
    public final void onTablesUpdates(final O2GResponse response)
    {
		//queue to caller thread
		responses.add(response);
		this.eventQueue.put(EventType.RESPONSE);
    }
}
