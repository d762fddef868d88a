/*
 * Turns broker session status callbacks into EventQueue events. CONNECTED becomes CONNECTED,
 * DISCONNECTED becomes TERMINATE, and any other status becomes STATUS. TRADING_SESSION_REQUESTED
 * is the exception: the listener answers it itself with the session id and PIN from LoginParams
 * and queues nothing. A failed login only sets Main.statusText and queues no event.
 */
package jalbeno;

import com.fxcore2.IO2GSessionStatus;
import com.fxcore2.O2GSession;
import com.fxcore2.O2GSessionStatusCode;

/**
 * Turns the session's status changes into events for FxcmTradeHandler.runLoop.
 */
public final class SessionStatusListener implements IO2GSessionStatus
{
	private ApiLogger logger;
	private O2GSession session;
	private LoginParams loginParams;
	private EventQueue eventQueue;

	public SessionStatusListener(ApiLogger logger, O2GSession session, LoginParams loginParams, EventQueue eventQueue)
	{
		this.logger = logger;
		this.session = session;
		this.loginParams = loginParams;
		this.eventQueue = eventQueue;
	}

	@Override
	public final void onSessionStatusChanged(O2GSessionStatusCode status)
	{
		logger.log("Status: {0}", status);
		if(status == O2GSessionStatusCode.TRADING_SESSION_REQUESTED)
			session.setTradingSession(loginParams.getSessionId(), loginParams.getPin());
		else if(status == O2GSessionStatusCode.CONNECTED)
			eventQueue.put(EventType.CONNECTED);
		else if(status == O2GSessionStatusCode.DISCONNECTED)
			eventQueue.put(EventType.TERMINATE);
		else
			eventQueue.put(EventType.STATUS);
	}

	@Override
	public final void onLoginFailed(String error)
	{
		logger.log("Login failed: {0}", error);
		Main.statusText = error;
	}
}
