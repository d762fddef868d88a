// Stand-in for the broker's ForexConnect API: a session with the stand-in broker server
// (BrokerServer). Calls return at once; what the server answers reaches the subscribed listeners
// on the session's own thread, as the real API's callbacks do.
package com.fxcore2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class O2GSession
{
	private final BrokerServer server = BrokerServer.INSTANCE;
	private final List<IO2GSessionStatus> statusListeners = new CopyOnWriteArrayList<IO2GSessionStatus>();
	private final List<IO2GResponseListener> responseListeners = new CopyOnWriteArrayList<IO2GResponseListener>();
	private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(task ->
	{
		Thread thread = new Thread(task, "O2GSession");
		thread.setDaemon(true);
		return thread;
	});
	private final O2GRequestFactory requestFactory = new O2GRequestFactory(server);
	private ScheduledFuture<?> priceFeed = null;
	private boolean connected = false;
	private String user = "";

	O2GSession() {}

	public void subscribeSessionStatus(IO2GSessionStatus listener) { statusListeners.add(listener); }
	public void unsubscribeSessionStatus(IO2GSessionStatus listener) { statusListeners.remove(listener); }
	public void subscribeResponse(IO2GResponseListener listener) { responseListeners.add(listener); }
	public void unsubscribeResponse(IO2GResponseListener listener) { responseListeners.remove(listener); }

	/**
	 * url is ignored, unlike ForexConnect, which connects to the server it names; every session
	 * here talks to BrokerServer.INSTANCE.
	 */
	public void login(String user, String password, String url, String connection)
	{
		events.execute(() ->
		{
			this.user = user;
			status(O2GSessionStatusCode.CONNECTING);
			String error = server.checkLogin(user, password, connection);
			if(error != null)
				loginFailed(error);
			else if(server.isReal(user))
				status(O2GSessionStatusCode.TRADING_SESSION_REQUESTED);
			else
				connect();
		});
	}

	/**
	 * sessionId is ignored; only the PIN is checked.
	 */
	public void setTradingSession(String sessionId, String pin)
	{
		events.execute(() ->
		{
			if(server.checkPin(user, pin))
				connect();
			else
				loginFailed("Login failed: wrong PIN for user " + user);
		});
	}

	private void connect()
	{
		connected = true;
		priceFeed = events.scheduleAtFixedRate(() -> tablesUpdates(server.tick()), 1, 1, TimeUnit.SECONDS);
		status(O2GSessionStatusCode.CONNECTED);
	}

	public void logout()
	{
		events.execute(() ->
		{
			if(!connected)
				return;
			connected = false;
			priceFeed.cancel(false);
			status(O2GSessionStatusCode.DISCONNECTING);
			status(O2GSessionStatusCode.DISCONNECTED);
		});
	}

	public void dispose()
	{
		events.shutdown();
	}

	private void status(O2GSessionStatusCode code)
	{
		for(IO2GSessionStatus listener : statusListeners)
			listener.onSessionStatusChanged(code);
	}

	private void loginFailed(String error)
	{
		for(IO2GSessionStatus listener : statusListeners)
			listener.onLoginFailed(error);
	}

	private void tablesUpdates(List<BrokerServer.Update> updates)
	{
		if(updates.isEmpty())
			return;
		O2GResponse response = new O2GResponse(O2GResponseType.TABLES_UPDATES, "", updates);
		for(IO2GResponseListener listener : responseListeners)
			listener.onTablesUpdates(response);
	}

	public O2GLoginRules getLoginRules() { return new O2GLoginRules(server); }
	public O2GResponseReaderFactory getResponseReaderFactory() { return new O2GResponseReaderFactory(); }
	public O2GRequestFactory getRequestFactory() { return requestFactory; }
	public O2GTimeConverter getTimeConverter() { return new O2GTimeConverter(); }

	public void sendRequest(O2GRequest request)
	{
		events.execute(() ->
		{
			List<BrokerServer.Update> updates = new ArrayList<BrokerServer.Update>();
			O2GResponse response;
			try
			{
				response = request.answer(server, updates);
			}
			catch(IllegalStateException e)
			{
				for(IO2GResponseListener listener : responseListeners)
					listener.onRequestFailed(request.getRequestId(), e.getMessage());
				return;
			}
			for(IO2GResponseListener listener : responseListeners)
				listener.onRequestCompleted(request.getRequestId(), response);
			tablesUpdates(updates);
		});
	}

	/** Writes the account's report page and returns its file: URI. */
	public String getReportURL(O2GAccountRow account, Calendar from, Calendar to, String format, String reportType, String langID, int accountKind)
	{
		// Every argument is ignored, unlike ForexConnect, which builds the report URL from the
		// account, period, format and report type. An IOException gives an empty string, not an
		// error.
		try
		{
			return server.writeReport().toURI().toString();
		}
		catch(IOException e)
		{
			return "";
		}
	}
}
