package jalbeno;

import com.fxcore2.O2GOfferRow;
import com.fxcore2.O2GRequest;
import com.fxcore2.O2GRequestParamsEnum;
import com.fxcore2.O2GSession;
import com.fxcore2.O2GTransport;
import com.fxcore2.O2GValueMap;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class Main
{
	public static String version = "v20131004";
	public static ApiLogger logger = null;
	private static String hostsUrl = "http://www.fxcorporate.com/Hosts.jsp";
	static boolean demo = true;
	static String userId = "";
	private static String password = "";
	public static Broadcaster messageSender = null;			// Broadcaster instance sending messages to clients
	public static Set subscribedSymbols = new HashSet();	// Symbols subscribed to
	public static String assetsMessage = "";
	public static String exchangeCommand = "*EXCH,XCM| ";
	public static String positionMessage = "";
	public static Set subscribedNames = new HashSet();	// Instrument names subscribed to
	public static EventQueue eventQueue = null;
	public static O2GSession session = null;
	public static FxcmTradeHandler responseProcessor = null;
	public static long exitRequestTime = 0;
	public static long exitDelay = 2500;
	public static String statusText = "";
	public static boolean shutdownRequested = false;
	public static String lastStatus = "";
	public static boolean newsRequested = false;
	public static String accountId = "";
	public static String displayQuote = "";
	public static String executions = "";
	public static boolean executionStarted = false;
	public static boolean buildingPositions = false;
	private static boolean needsPin = false;				// Was a PIN given in login file?  (If not - prompt!)
	private static String pin = "";							// PIN entered by the user
	public static String reportUrl = "";
	public static HashMap<String, Instrument> offersByKey = new HashMap<String, Instrument>();		// Contains collection of Instrument instances by instrument name, symbol, or offerId
	public static long dayStamp = 0;						// New York date (MMdd)
	public static long timeStamp = 0;						// New York time (HHmmss)
	public static long dayOfWeek = 0;
	public static long lastHeartbeat = 0;
	public static long lastResetDay = 0;
	private static long lastCheckTime = 0;
	public static int retryCount = 3;
	private static LoginParams loginParams = null;
	
	
	static
	{
		String[] popularInstruments = {"AUD/CAD", "EUR/AUD", "EUR/PLN", "GBP/USD", "USD/CAD", "USD/NOK", "AUD/CHF", "EUR/CAD",
				"EUR/SEK", "HKD/JPY", "USD/CHF", "USD/PLN", "AUD/JPY", "EUR/CHF", "EUR/TRY", "NOK/JPY", "USD/CNH",
				"USD/RUB", "AUD/NZD", "EUR/CZK", "EUR/USD", "NZD/CAD", "USD/CZK", "USD/SEK", "AUD/USD", "EUR/DKK",
				"GBP/AUD", "NZD/CHF", "USD/DKK", "USD/SGD", "CAD/CHF", "EUR/GBP", "GBP/CAD", "NZD/JPY", "USD/HKD",
				"USD/TRY", "CAD/JPY", "EUR/HUF", "GBP/CHF", "NZD/USD", "USD/HUF", "USD/ZAR", "CHF/JPY", "EUR/JPY",
				"GBP/JPY", "SEK/JPY", "USD/ILS", "ZAR/JPY", "CHF/NOK", "EUR/NOK", "GBP/NZD", "SGD/JPY", "USD/JPY",
				"CHF/SEK", "EUR/NZD", "GBP/SEK", "TRY/JPY", "USD/MXN"};
	}
	
	
	// If given password matches this connection's password then return true
	public static boolean matchesPassword(String candidate)
	{
		if(candidate.equals(password))
			return true;
		else
			return false;
	}
	
	// Save .win file
	public static void saveWindowPosition()
	{
		Properties windowProperties = new Properties();
		Point point = statusFrame.getLocation();
		windowProperties.setProperty("x", Integer.toString(point.x));
		windowProperties.setProperty("y", Integer.toString(point.y));
		try(FileOutputStream output = new FileOutputStream("\\tymdata\\cmhndlr.win" + Server.port))
		{
			windowProperties.store(output, null);
		}
		catch(IOException e)
		{}																// If you can't write it, oh well!
	}
	
	// Hex decoding function (referenced by clients)
	public static String hexDecode(String hex, int no)
	{
		// Each pair of hex digits becomes one char. An odd trailing digit is ignored, and a
		// non-hex pair throws NumberFormatException. The second parameter is not used.
		StringBuilder sb = new StringBuilder(hex.length() / 2);

		//For each hex character, get their ASCII Code
		for(int i = 0; i < hex.length() - 2 + 1; i += 2)
		{
			String output = hex.substring(i, (i + 2)); //grab the hex in pairs
			int decimal = Integer.parseInt(output, 16); //convert hex to decimal
			sb.append((char)decimal); //convert the decimal to character
		}

		return sb.toString();
	}
	
	// Function to convert/map symbol to instrument-name format
	public static String toInstrumentName(String sym)
	{
		String newSym = sym;
		// Exact matches come first because "#COPP" and "#USDOL" would otherwise fall into the
		// short-symbol rule and lose only the "#". A symbol shorter than 5 characters maps to "".
		if(sym.equals("#COPP"))
			newSym = "Copper";
		else if(sym.equals("#USDOL"))
			newSym = "USDOLLAR";
		else if((sym.length() > 4) && (sym.length() < 7) && (sym.charAt(0) == '#') && (sym.charAt(4) != '/'))
			newSym = sym.substring(1);
		else if((sym.length() == 7) && (sym.charAt(0) == '#'))
		{
			// A 7-character symbol ending in a digit is kept whole without its "#"; otherwise it
			// is a currency pair, so "#EURUSD" becomes "EUR/USD". Anything that is not handled
			// here maps to "", which callers treat as "not an instrument".
			if((sym.substring(sym.length() - 1, sym.length())).matches("[0-9]"))
				newSym = sym.substring(1);							// Give sym without leading "#"
			else
				newSym = sym.substring(1, 4) + "/" + sym.substring(4, 7);
		}
		else
			newSym = "";
		return newSym;
	}
	
	// Function to convert/map instrument name to symbol-name format
	public static String toHashSymbol(String name)
	{
		// Inverse of toInstrumentName: a 7-character name is taken as "XXX/YYY" and its slash is
		// dropped, so "EUR/USD" becomes "#EURUSD". Other names are upper-cased, so the round trip
		// only restores them if they were already upper case.
		if(name.equals("Copper"))
			return "#COPP";
		else if(name.equals("USDOLLAR"))
			return "#USDOL";
		if(name.length() == 7)
			return "#" + name.substring(0, 3) + name.substring(4, 7);
		return "#" + name.toUpperCase();
	}
	
	// Function to format price to correct # of decimal places
	public static String formatPrice(double rate, int digits)
	{
		BigDecimal bd = BigDecimal.valueOf(rate);
		bd = bd.setScale(digits, BigDecimal.ROUND_HALF_UP);
		return bd.toPlainString();
	}
	
	// Function to round to 'n' digits and return double
	public static double roundToDigits(double rate, int digits)
	{
		// Scale, round, then unscale. For example, 1.234567 with 5 digits gives round(123456.7) =
		// 123457, which divided by 1e5 is 1.23457.
		double precision = Math.pow(10, digits);
		rate = Math.round(rate * precision);
		return rate = rate / precision;
	}
	
	// Function to register subscribed offer
	public static void registerOffer(String inst, O2GOfferRow offer)
	{
		// The symbol is derived before the empty check, and an empty name makes toHashSymbol
		// return "#".
		String sym = toHashSymbol(inst);
		if(inst.isEmpty())
			return;
		Instrument instr = offersByKey.get(inst);	// Offers are mapped by instrument name...
		if(instr == null)
		{
			instr = new Instrument();
			instr.subscribed = false;
			instr.symbol = sym;
			instr.name = inst;
			// One Instrument is stored under three keys (name, "#" symbol and offer id), so a
			// lookup by any of them reaches the same object. Iterating values() therefore visits
			// each instrument up to three times.
			offersByKey.put(inst, instr);
			offersByKey.put(sym, instr);
			offersByKey.put(offer.getOfferID(), instr);
			instr.digits = offer.getDigits();
			// Names without a slash, such as "Copper", get a contract size of 1. Currency pairs
			// get 1000.
			if(!instr.name.contains("/"))
				instr.contractSize = 1.0;
			else
				instr.contractSize = 1000.0;
		}
		// The offer row is replaced on every call, including for an instrument that is already
		// registered, so the latest row is the one that is kept.
		synchronized(offer)
		{
			instr.offer = offer;
		}
	}
	
	// Function to subscribe offer
	public static void subscribeOffer(String sym)
	{
		// Only registered instruments can be subscribed. An unknown symbol, or one that maps to
		// "", is silently ignored.
		String inst = toInstrumentName(sym);
		if(inst.isEmpty())
			return;
		Instrument instr = offersByKey.get(inst);
		if(instr == null)
			return;
		// The flag and timestamp are refreshed even when no request is sent, so
		// refreshStaleSubscriptions measures its one-minute window from the last call.
		instr.subscribed = true;									// Mark this instrument as subscribed
		instr.subscribeTime = System.currentTimeMillis();			// Mark time of subscription
		// refreshStaleSubscriptions removes the name from subscribedNames so that a resubscription
		// goes through.
		if(!subscribedNames.contains(inst))						// Send SetSubscriptionStatus only if not yet subscribed
		{
			subscribedNames.add(inst);
			subscribedSymbols.add(sym);
			O2GValueMap valueMap = session.getRequestFactory().createValueMap();
			valueMap.setString(O2GRequestParamsEnum.COMMAND, "SetSubscriptionStatus");
			valueMap.setString(O2GRequestParamsEnum.SUBSCRIPTION_STATUS, "T");
			valueMap.setString(O2GRequestParamsEnum.OFFER_ID, instr.offer.getOfferID());
			O2GRequest request = session.getRequestFactory().createOrderRequest(valueMap);
			session.sendRequest(request);
			try
			{
				// A short pause between consecutive subscription requests. Interruption is
				// ignored.
				Thread.sleep(50);
			}
			catch(Exception ignored) {}
		}
	}
	
	// Function to refresh stale subscriptions (at most one per check)
	public static void refreshStaleSubscriptions()
	{
		// This is throttled to one pass every 2.5 seconds. Only the first stale instrument is
		// resubscribed per pass, so several stale instruments recover over several passes.
		if(System.currentTimeMillis() - lastCheckTime < 2500)
			return;
		lastCheckTime = System.currentTimeMillis();
		Iterator it = offersByKey.values().iterator();
		while(it.hasNext())
		{
			Instrument instr = (Instrument)it.next();
			if((instr.subscribed) && (System.currentTimeMillis() - instr.subscribeTime > 60000) &&
				(!instr.offer.getSubscriptionStatus().equals("T")))	// If subscribed over a minute ago
			{														// and its subscription status is not "T"
				subscribedNames.remove(instr.name);				// Remove instrument from subscribed list since we're unsubscribed
				subscribeOffer(instr.symbol);						// Resubscribe
				return;
			}
		}
	}
	
	// Function to publish rates (bid & ask) to MessageSender queue
	public static void publishRates(String symbol, double bidRates[], double askRates[], double bidAmts[], double askAmts[])
	{
		// Rates are published only for instruments that are registered under this key and marked
		// as subscribed. Empty bid or ask arrays publish nothing.
		Instrument instr = offersByKey.get(symbol);
		if((instr == null) || (!instr.subscribed))
			return;
		if((Array.getLength(bidRates) == 0) || (Array.getLength(askRates) == 0))
			return;
		// Only level 0 (top of book) is processed. Depth levels beyond index 0 in the arrays are
		// ignored.
		for(int i = 0; i <= 0; i++)
		{
			boolean different = false;
			// Incoming rates are rounded to the offer's digits before comparison, so changes below
			// that precision do not count as different.
			bidRates[i] = roundToDigits(bidRates[i], instr.offer.getDigits());
			askRates[i] = roundToDigits(askRates[i], instr.offer.getDigits());
			if(((i < Array.getLength(bidRates)) && (Double.compare(bidRates[i], instr.bidRates[i]) != 0)) ||	// Check for bids/asks
				((i >= Array.getLength(bidRates)) && (Double.compare(instr.bidRates[i], 0.0) != 0)))
				different = true;
			else if(((i < Array.getLength(bidAmts)) && (Double.compare(bidAmts[i], instr.bidAmounts[i]) != 0)) ||
				((i >= Array.getLength(bidAmts)) && (Double.compare(instr.bidAmounts[i], 0.0) != 0)))
				different = true;
			else if(((i < Array.getLength(askRates)) && (Double.compare(askRates[i], instr.askRates[i]) != 0)) ||
				((i >= Array.getLength(askRates)) && (Double.compare(instr.askRates[i], 0.0) != 0)))
				different = true;
			else if(((i < Array.getLength(askAmts)) && (Double.compare(askAmts[i], instr.askAmounts[i]) != 0)) ||
				((i >= Array.getLength(askAmts)) && (Double.compare(instr.askAmounts[i], 0.0) != 0)))
				different = true;
			if(different)
			{
				// A missing amount array entry stores 0.0 instead of keeping the old value.
				try{ if(i < Array.getLength(bidRates)) instr.bidRates[i] = bidRates[i]; else instr.bidRates[i] = 0.0; } catch(Exception e) { instr.bidRates[i] = 0.0; }
				try{ if(i < Array.getLength(bidAmts)) instr.bidAmounts[i] = bidAmts[i]; else instr.bidAmounts[i] = 0.0; } catch (Exception e) { instr.bidAmounts[i] = 0.0; }
				try{ if(i < Array.getLength(askRates)) instr.askRates[i] = askRates[i]; else instr.askRates[i] = 0.0; } catch (Exception e) { instr.askRates[i] = 0.0; }
				try{ if(i < Array.getLength(askAmts)) instr.askAmounts[i] = askAmts[i]; else instr.askAmounts[i] = 0.0; } catch (Exception e) { instr.askAmounts[i] = 0.0; }
				
				// Level message layout:
				// "m<level><symbol>,MMdd,HHmmss,M,T<level>,bid,bidAmt*100,ask,askAmt*100". Amounts
				// are sent in hundredths and rounded.
				String message = "m" + (i + 1) + instr.symbol + "," + dayStamp + "," + timeStamp + ",M,T" + (i + 1) +
					"," + instr.bidRates[i] + "," + Math.round(instr.bidAmounts[i] * 100) + "," + instr.askRates[i] + "," + Math.round(instr.askAmounts[i] * 100);
				Main.messageSender.enqueue(message);				// Broadcast to outgoing-stream client
				if(i == 0)
				{
					// The separate "m0" status message is sent only when top-of-book bid or ask
					// actually moves, not for amount-only changes.
					if((Double.compare(instr.bidRates[0], instr.lastBid) != 0) || (Double.compare(instr.askRates[0], instr.lastAsk) != 0))
					{												// If the top-of-book has changed...
						instr.lastBid = bidRates[0];
						instr.lastAsk = askRates[0];
						message = "m0" + instr.symbol + "," + dayStamp + "," + timeStamp + ",I," + instr.lastBid + "," + instr.lastAsk;
						Main.messageSender.enqueue(message);			// ...also send a bid/ask status message
					}
				}
			}
		}
	}
	
	public static JFrame statusFrame = null;						// Status window
	public static JLabel statusLabel = null;						// Client-status/statistics status line
	public static JLabel secondaryLabel = null;						// Secondary status line
	public static boolean waitingForMarket = false;
	
	public static void main(String[] args) throws java.lang.Exception
	{
		// Optional single argument: port #
		try { if(args[0] != "") { Server.port = Integer.parseInt(args[0]); exitDelay = 500; } }
		catch(Exception e) { }
		statusFrame = new JFrame("cmhndlr: ForexConnectAPI-jalbeNo Server " + Main.version);
		statusFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		statusFrame.setSize(300, 50);
		// These locals shadow the static fields of the same names, and the fields are assigned
		// from them just below.
		JLabel statusLabel = new JLabel("", SwingConstants.LEFT);		// Status info for client station (if any)
		statusLabel.setBounds(2, 0, 225, 22);
		JLabel secondaryLabel = new JLabel("", SwingConstants.RIGHT);	// Extreme right-justified text
		secondaryLabel.setBounds(2, 0, 50, 22);
		Main.statusLabel = statusLabel;									// Save status line(s) label(s) to public stores
		Main.secondaryLabel = secondaryLabel;
		statusFrame.add(statusLabel);
		statusFrame.add(secondaryLabel);
		statusFrame.addWindowListener(new WindowCloseListener());		// Add window closing listener
		statusFrame.addMouseListener(new UrlClickListener());			// Add mouse click listener
		try																// Add the TyM icon if possible
		{
			URL iconUrl = statusFrame.getClass().getResource("/jalbeno/tymicon.png");
			if(iconUrl != null)
			{
				Image icon = Toolkit.getDefaultToolkit().getImage(iconUrl);
				statusFrame.setIconImage(icon);
			}
		}
		catch(Exception e) { }											// If icon not found, ignore
		// Read and apply .win file
		Properties windowProperties = new Properties();
		int x = 0, y = 0;
		// The window position file is per port, so several instances on different ports each
		// keep their own position.
		try(FileInputStream winInput = new FileInputStream("\\tymdata\\cmhndlr.win" + Server.port))
		{
			windowProperties.load(winInput);
		}
		catch(IOException e)
		{}																// Ignore
		if(!windowProperties.isEmpty())									// Check X & Y values
		{
			if(windowProperties.containsKey("x"))
				x = Integer.parseInt(windowProperties.getProperty("x"));
			if(windowProperties.containsKey("y"))
				y = Integer.parseInt(windowProperties.getProperty("y"));
			// A saved position of exactly (0,0) is treated as "none saved".
			if((x != 0) || (y != 0))									// If x and/or y are nonzero...
				statusFrame.setLocation(x, y);							// ...place the window as saved
		}
		statusFrame.setVisible(true);
		Timer statusTimer = new Timer();
		// The timer starts before login so the status window updates while the config is read and
		// the market wait runs.
		statusTimer.scheduleAtFixedRate(new ServerTimerTask(), 0, 1000);// Run the timer immediately & repeat once per second
		
		// Load config file
		Properties prop = new Properties();
		FileInputStream input = null;
		try
		{
			input = new FileInputStream("\\tymdata\\cmhndlr.cfg" + Server.port);
			prop.load(input);

		}
		catch(IOException e)
		{}																// Ignore
		if(!prop.isEmpty())												// Get userid and password
		{
			if(prop.containsKey("userid"))
				userId = prop.getProperty("userid");
			else if(prop.containsKey("UserID"))
				userId = prop.getProperty("UserID");
			else if(prop.containsKey("USERID"))
				userId = prop.getProperty("USERID");
			// A leading "$" means the value is hex-encoded. It is decoded first, so a decoded
			// value can then carry one of the prefixes below.
			if(!userId.isEmpty() && (userId.charAt(0) == '$'))
				userId = Main.hexDecode(userId.substring(1, userId.length()), 2);
			// A "*" prefix keeps the demo connection. Any other value switches to Real, and a PIN
			// is prompted for unless the value starts with "!".
			if(!userId.isEmpty() && (userId.charAt(0) == '*'))
				userId = userId.substring(1, userId.length());
			else
			{
				if(!userId.isEmpty() && (userId.charAt(0) == '!'))
					userId = userId.substring(1, userId.length());
				else
					needsPin = true;
				demo = false;
			}
			if(prop.containsKey("pwrd"))
				password = prop.getProperty("pwrd");
			else if(prop.containsKey("PWrd"))
				password = prop.getProperty("PWrd");
			else if(prop.containsKey("PWRD"))
				password = prop.getProperty("PWRD");
			if(!password.isEmpty() && (password.charAt(0) == '$'))
				password = Main.hexDecode(password.substring(1, password.length()), 2);
		}
		if(input != null)
			input.close();
		
		// If unable to get username/password ... exit now!
		if(userId.isEmpty() || password.isEmpty())
		{
			JOptionPane.showMessageDialog(null, "Must provide username/password for login!", "ForexConnectAPI Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		
		eventQueue = new EventQueue();

		// Add shutdown hook "handler"
		Runtime.getRuntime().addShutdownHook(new TerminateThread());

		// Set up the server and its broadcaster instance
		new Server();
		messageSender = Server.broadcaster;								// Broadcaster instance waiting for input
		if(needsPin)													// If login file did not provide a PIN...
			pin = (String)JOptionPane.showInputDialog(statusFrame, "Enter PIN Code for FXCM\nUserID [" + userId + "]:", "FXCM Account PIN [" + userId + "]",
				JOptionPane.QUESTION_MESSAGE, null, null, null);		// ...prompt for one!

		// Wait while the market is closed, then login
		boolean exchangeCodesSent = false;							// We have not yet sent the "waiting" exchange codes
		while(dayOfWeek == 0)										// Wait for the timer's first reading of the New York clock
			Thread.sleep(100);
		// This blocks login while dayOfWeek and the New York time mark the market as closed.
		// Both values are refreshed elsewhere, since this loop only sleeps.
		while(((dayOfWeek == 6) && (timeStamp > 171500)) ||
			(dayOfWeek == 7) ||
			((dayOfWeek == 1) && (timeStamp < 170000)))
		{
			// The closed-market exchange codes are sent once, not on every 10 s pass.
			if(!exchangeCodesSent)									// If we have NOT sent the exchange codes yet...
			{
				exchangeCommand = "*EXCH,XCM| FX fxb ";					// Set exchange to codes FX & fxb
				messageSender.enqueue(exchangeCommand);					// Send it as to connected client
				waitingForMarket = true;
			}
			exchangeCodesSent = true;
			Thread.sleep(10000);
		}
		
		String connection = "Real";
		if(demo)
			connection = "Demo";
		loginParams = new LoginParams(userId, password, hostsUrl, connection, "", pin);
		// Each pass builds a fresh session and listeners. retryCount drops only after a disconnect
		// that is not a shutdown, so at most 3 reconnects are made.
		while((retryCount > 0) && !shutdownRequested)
		{																// Retry while retries remain (but not upon shutdown)
			session = O2GTransport.createSession();						// Instantiate the session manager object 
			// Get and store current "day/time" stamp for later use - NB. Make it NY time (UTC -4 or -5)
			Date date = new Date();
			TimeZone myTimeZone = TimeZone.getTimeZone("America/New_York");
			SimpleDateFormat usDateFormat = new SimpleDateFormat("MMdd");
			usDateFormat.setTimeZone(myTimeZone);
			// New York MMdd and HHmmss stamps are used for the log name and for outgoing messages
			// until they are refreshed.
			dayStamp = Integer.parseInt(usDateFormat.format(date));
			SimpleDateFormat usTimeFormat = new SimpleDateFormat("HHmmss");
			usTimeFormat.setTimeZone(myTimeZone);
			timeStamp = Integer.parseInt(usTimeFormat.format(date));

			// Create or access log file directory
			String rootDrivePath = "/fxcmapi";
			String dir = String.format("%s/logs", rootDrivePath);
			File directory = new File(dir);
			if(!directory.isDirectory())
				directory.mkdirs();
			// Create logger
			try
			{
				String dateStamp = dayStamp + "-" + Long.toString(timeStamp/100);
				String filePath = String.format("%s/%s.log", dir, "cmhndlr-" + userId + "-" + dateStamp);
				logger = new ApiLogger(filePath);
			}
			catch(FileNotFoundException e)
			{															// Without a log, stop as a failed login does
				statusText = "Log file failed: " + e.getMessage();
				return;
			}
			logger.log("Connecting to {0}", loginParams.toString());

			// Create session status change listener and subscribe it to the session events.
			SessionStatusListener statusListener = new SessionStatusListener(logger, session, loginParams, eventQueue);
			session.subscribeSessionStatus(statusListener);
			// Create and subscribe new thread responses listener.
			ConcurrentLinkedQueue lcqueue = new ConcurrentLinkedQueue();
			ResponseListener responseListener = new ResponseListener(logger, lcqueue, eventQueue);
			session.subscribeResponse(responseListener);

			// Create class to process responses, and...
			FxcmTradeHandler handler = new FxcmTradeHandler(logger, lcqueue, session, eventQueue);
			responseProcessor = handler;								// ...save a reference to responseProcessor for adding to its queue
			session.login(loginParams.getUserId(), loginParams.getPassword(), loginParams.getUrl(), loginParams.getConnection());
			// Process responses until disconnected
			handler.runLoop();
			// Disconnected: clean up, then (maybe) re-login.
			session.unsubscribeSessionStatus(statusListener);
			session.unsubscribeResponse(responseListener);
			session.dispose();
			Main.statusLabel.setText("DISCONNECTED!");
			messageSender.enqueue("~STATUS,DISCONNECTED"); 
			System.gc();

			if((retryCount > 0) && !shutdownRequested)
			{
				logger.log("Disconnected");
				// Do not return.  We will re-create session and reconnect...
				if(retryCount > 0)
				{
					try{ Thread.sleep(10000); } catch(InterruptedException e){ }
					retryCount--;
				}
			}
			if(shutdownRequested)
			{
				logger.log("Disconnected - shutting down");
				Main.statusLabel.setText("SHUTTING DOWN!");
			}
		}
		statusFrame.repaint();
		Thread.sleep(1000L);
		// halt skips the shutdown hooks and the still-running timer thread, which would otherwise
		// keep the JVM alive.
		Runtime.getRuntime().halt(0);									// Exit the program already!
	}
}
