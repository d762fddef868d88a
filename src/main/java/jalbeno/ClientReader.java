/*
 * Serves one client connection by reading comma-separated command lines from its socket. Each line
 * is uppercased and split on commas, and its first token picks the action. Subscription commands
 * edit session.listeners, which Broadcaster.dispatch reads to route market data, news and
 * execution messages. "*EXEC" checks a password and unlocks the order commands, and "*DY" sends a
 * daily-history request to the trading session. An exception while handling one line is swallowed,
 * so a malformed line is simply dropped. End of stream or an IOException ends the loop, which then
 * stops the paired writer and deregisters the session.
 */
package jalbeno;

import com.fxcore2.O2GRequest;
import com.fxcore2.O2GRequestFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class ClientReader extends Thread
{
	private ConnectionState session;
	private BufferedReader reader;
	private Broadcaster broadcaster;
	
	public ClientReader(ConnectionState session_, Broadcaster broadcaster_) throws IOException
	{
		session = session_;
		broadcaster = broadcaster_;
		reader = new BufferedReader(new InputStreamReader(session.socket.getInputStream()));
	}

	
	@Override
	public final void run()
	{
        try
        {
		    while ( !isInterrupted( ) )
		    {
			    String text = reader.readLine();
			    // readLine returns null once the client closes its side, ending the session.
			    if (text == null) break;
                String originalText = text;
			    // Commands and symbols become case-insensitive this way; the password is later
			    // read from originalText so its case is kept.
			    text = text.toUpperCase();
			    // A line with too few fields makes tokens[n] throw, and the catch at the end of
			    // the loop ignores that line.
			    String[] tokens = text.split(",");
                
                try
                {
		            // Level-0 subscription: if the instrument already has a nonzero top rate it
		            // gets an immediate "I" snapshot of last bid/ask, then "**"+symbol makes
		            // dispatch send it only mode '0' updates unless it also holds the bare symbol.
		            if (tokens[0].equals("+U") ) //quote + insight level 0
                    {
                        Instrument instrument = null;
                        instrument = Main.offersByKey.get(tokens[1]);
                        if ( instrument != null )
                        if (Double.compare(instrument.bidRates[0], 0.0) != 0 || Double.compare(instrument.askRates[0], 0.0) != 0)
		                {
			                String dataMessage = instrument.symbol + ","
				                + Main.dayStamp + ","
                                + Main.timeStamp + ","
				                + "I,"
				                + instrument.lastBid + ","
				                + instrument.lastAsk ;
			                session.writer.enqueue(dataMessage);
		                }

                        Main.subscribeOffer(tokens[1]);
			            session.listeners.add("**"+tokens[1]);
                    }

                    if ( tokens[0].equals("+M") || tokens[0].equals("+T") )
                    {
                        // "+T" asks for top of book only, "+M" for full depth; both share the
                        // subscription path below.
                        boolean isQuote = tokens[0].equals("+T");

                        // The snapshot and listener keys are applied only on the first
                        // subscription to a symbol, so repeating "+M" or "+T" sends nothing new.
                        if (tokens[1].isEmpty() == false && session.listeners.contains(tokens[1]) == false)
                        {
                        //instrument object
                        Instrument instrument = null;                       
                        instrument = Main.offersByKey.get(tokens[1]);
                        if ( instrument != null )
                        {
                            // Sends one line per populated depth level, tagged T1 to T9, with
                            // amounts scaled by 100 and rounded: a bid amount of 1.5 becomes 150.
                            // Levels with both rates zero are skipped.
                            for(int ii=0; ii<9; ++ii)
 		                    {
			                    if (Double.compare(instrument.bidRates[ii], 0.0) != 0 ||
                                    Double.compare(instrument.askRates[ii], 0.0) != 0)
                                {
			                    //send a quote for each level
			                    String dataMessage = instrument.symbol + ","
			                        + Main.dayStamp + "," + Main.timeStamp
				                    + ",M,T" + (ii+1) + ","
				                    + instrument.bidRates[ii] + ","
				                    + Math.round(instrument.bidAmounts[ii]*100.0) + ","
				                    + instrument.askRates[ii] + ","
				                    + Math.round(instrument.askAmounts[ii]*100.0);
			                    session.writer.enqueue(dataMessage);
                                }
			                // For "+T" the loop stops after index 0 whether or not that level was
			                // sent.
			                if ( isQuote == true ) break;
                            }

		                    if (Double.compare(instrument.bidRates[0], 0.0) != 0 || Double.compare(instrument.askRates[0], 0.0) != 0)
		                    {
			                    String dataMessage = instrument.symbol + ","
				                    + Main.dayStamp + ","
				                    + Main.timeStamp + ","
				                    + "I,"
				                    + instrument.lastBid + ","
				                    + instrument.lastAsk ;
			                    session.writer.enqueue(dataMessage);
		                    }
                        }

                        Main.subscribeOffer(tokens[1]);
		                session.listeners.add(tokens[1]);
					    if ( isQuote == true )
		                {
			                session.listeners.add("*"+tokens[1]);
		                }
                        }

                        //a full depth request drops the top-of-book only marker
                        if (isQuote == false && session.listeners.contains("*"+tokens[1]))
                        {
                            session.listeners.remove("*"+tokens[1]);
                        }
                    }


                    if (tokens[0].equals("-M") || tokens[0].equals("-T"))
                    {
                        // continue skips every remaining command check and reads the next line.
                        if (tokens[1].isEmpty() == true) continue;
 		                if (session.listeners.contains(tokens[1]))
			            {
                            session.listeners.remove(tokens[1]); 
			                if (session.listeners.contains("*"+tokens[1]))
		                    {
                                session.listeners.remove("*"+tokens[1]); 
                            }
 		                }
                     }


                    if (tokens[0].equals("-U") )
                    {
                        if (tokens[1].isEmpty() == true) continue;
 		                if (session.listeners.contains("**"+tokens[1]))
                            session.listeners.remove("**"+tokens[1]);
                     }


                    // The "*NEWS" key is what lets dispatch forward "~#" news lines to this
                    // client.
                    if (tokens[0].equals("*NEWS"))
                    {
                        session.listeners.add(tokens[0]);
                        if (Main.newsRequested == false) Main.newsRequested = true;
                    }


			        // Mass cancel is honoured only for a session that has already passed "*EXEC".
			        if ( tokens[0].equals("*CXLALL") && session.listeners.contains("*EXEC"))
				        Main.responseProcessor.cancelPendingOrders();


                    if (tokens[0].equals("*EXEC"))
		            {
                        String[] args = originalText.split(",");

                        String password = args[1];
                        // A leading '$' marks the rest of the password as encoded; it is passed
                        // through Main.hexDecode before comparison.
                        if (password.isEmpty() == false && password.charAt(0) == '$')
                        {
                            password = password.substring(1, password.length());
                            password = Main.hexDecode(password, 2);
                        }

                        if (tokens[0].equals("*EXEC") && Main.matchesPassword(password) == false)
                        {
                            session.writer.enqueue("~STATUS,INVALIDPASSWORD");
                            // The short sleep gives the writer thread time to send the status line
                            // before the socket closes. Once the socket is closed, the next
                            // readLine throws and ends this thread.
                            try { Thread.sleep(250); } catch(InterruptedException u) {}
                            session.socket.close();
                            continue;
                        }

			            // Holding "*EXEC" routes '%' execution messages to this client and unlocks
			            // *ORD, *MOD, *CXL, *CXLALL and *CLOSE.
			            session.listeners.add(tokens[0]);

				        // Replays the current state to the new execution client: executions, open
				        // orders, positions, then the account update, with EXECUTION_OKAY sent
				        // last after all of them.
				        synchronized ( Main.executions )
				        {
					        if (Main.executions.isEmpty() == false )
						        session.writer.enqueue(Main.executions);
				        }

				        String list = Main.responseProcessor.buildOpenOrdersMessage();
				        if (list.isEmpty() == false)
				        {
					        session.writer.enqueue(list );
				        }

				        if (Main.positionMessage.isEmpty() == false)
				        {
					        session.writer.enqueue(Main.positionMessage );
				        }

                        if (FxcmTradeHandler.accountUpdateMessage.isEmpty() == false)
                        {
                            session.writer.enqueue(FxcmTradeHandler.accountUpdateMessage);
                        }

                        session.writer.enqueue("~STATUS,EXECUTION_OKAY");
                        // ServerTimerTask cancels pending orders at the daily reset only once this
                        // flag is set.
                        Main.executionStarted = true;
                     }

                    if (tokens[0].equals("*CLOSE") && session.listeners.contains("*EXEC"))
                    {
                        System.exit(0);
                    }

                    // Field order is request id, side, type, symbol, quantity, price, manual flag,
                    // time in force, e.g. "*ORD,R1,BUY,LMT,EURUSD,1000,1.1,0,DAY".
                    if ( tokens[0].equals("*ORD") && session.listeners.contains("*EXEC") == true)
                    {
                        String reqid = tokens[1];
                        String symbol = tokens[4];
                        String side = tokens[2];
                        String quantity = tokens[5];
                        String type = tokens[3];
                        String price = tokens[6];
                        String manual = tokens[7];
                        String tif = tokens[8];

                        Instrument instrument = null;
                        instrument = Main.offersByKey.get(symbol);

                        // lastResetDay equals dayStamp from the daily reset until the date
                        // changes, so orders are refused for the rest of that day, as they are for
                        // unknown symbols.
                        if (Main.lastResetDay == Main.dayStamp
                            || instrument == null )
                        {
                            String reject = "%REJ,"+symbol+",1=NOT_TRADEABLE,51="
                                    +reqid+",99="+reqid+",30=NOT_TRADEABLE_CLOSED";
                            session.writer.enqueue(reject);
                            continue;
                        }

                        if (instrument == null || instrument.subscribed == false)
                            Main.subscribeOffer(symbol);

                        // With no bid yet, the order is parked for OrderQueueTask, which submits
                        // it once a quote arrives or rejects it after 30 seconds.
                        if( Double.compare(instrument.lastBid, 0.0) == 0)
                        {
                            PendingOrder order = new PendingOrder();
				            order.requestId = reqid;
 				            order.instrument = symbol;
 				            order.side = side;
 				            order.quantity = quantity;
 				            order.orderType = type;
 				            order.price = price;
 				            order.flag = manual;
				            order.timeInForce = tif;
                            order.queuedAt = System.currentTimeMillis();

                            Main.logger.log("queueOrder "+reqid+" "+symbol);
                            synchronized(this)
                            {
                                FxcmTradeHandler.pendingOrders.add(order);
                            }
                            continue;
                        }

                        Main.responseProcessor.submitOrder(reqid, symbol, side,
                            quantity, type, price, tif);
                    }

                    if (tokens[0].equals("*MOD") && session.listeners.contains("*EXEC"))
                    {
                        String reqid = tokens[1];
                        String symbol = tokens[4];
                        String side = tokens[2];
                        String quantity = tokens[5];
                        String type = tokens[3];
                        String price = tokens[6];
                        String tif = tokens[8];

                        // Amendments need the symbol in Main.subscribedSymbols instead of an
                        // offersByKey entry; otherwise they get the same NOT_TRADEABLE rejection
                        // as new orders.
                        if (Main.lastResetDay == Main.dayStamp 
                            || Main.subscribedSymbols.contains(symbol) == false)
                        {
                            String reject = "%REJ,"+symbol+",1=NOT_TRADEABLE,51="
                                    +reqid+",99="+reqid+",30=NOT_TRADEABLE_CLOSED";
                            session.writer.enqueue(reject);
                            continue;
                        }
                      
                        Main.responseProcessor.submitOrder("*"+reqid, symbol, side,
                            quantity, type, price, tif);
		            }

                    if (tokens[0].equals("*CXL") && session.listeners.contains("*EXEC"))
                    {
                        String reqid = tokens[1];
                        Main.responseProcessor.cancelOrder(reqid);
		            }

                    // Requests up to 300 daily bars from two years back to now. Both ends are in
                    // GMT with HOUR set to 12 and the smaller fields zeroed. The result arrives
                    // asynchronously through ResponseListener and is not answered on this thread.
                    if (tokens[0].equals("*DY"))
                    {
                        String instrumentName = Main.toInstrumentName(tokens[1]);
                        Date endTime = new Date();
                        Calendar c = Calendar.getInstance();
                        c.setTime(endTime);
                        c.setTimeZone(TimeZone.getTimeZone("GMT"));
                        c.add(Calendar.YEAR, -2);
                        c.set(Calendar.HOUR, 12);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        Calendar e = Calendar.getInstance();
                        e.setTime(endTime);
                        e.setTimeZone(TimeZone.getTimeZone("GMT"));
                        e.set(Calendar.HOUR, 12);
                        e.set(Calendar.MINUTE, 0);
                        e.set(Calendar.SECOND, 0);
                        e.set(Calendar.MILLISECOND, 0);        
                        
                        O2GRequestFactory factory = Main.session.getRequestFactory();
                        O2GRequest request = factory.createMarketDataSnapshotRequestInstrument(instrumentName, factory.getTimeFrameCollection().get("D1"), 300);
                        factory.fillMarketDataSnapshotRequestTime(request, c, e, false);
                        Main.session.sendRequest(request);
                    }

                } catch (Exception e) {}
            }
        }
        catch (IOException u) { }
		// Stops the paired writer and deregisters the session; the writer does the same on its
		// exit, so either side ending tears down both.
		session.writer.interrupt();
		broadcaster.removeSession(session);
	}
}
