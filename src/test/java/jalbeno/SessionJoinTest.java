package jalbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fxcore2.O2GSession;
import com.fxcore2.O2GTransport;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The session, its listeners and the handler's loop, joined as Main.main joins them past the market gate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJoinTest
{
	private static Thread loop;

	@BeforeClass
	public static void login() throws Exception
	{
		Main.statusLabel = new JLabel();
		try(ServerSocket probe = new ServerSocket(0))
		{
			// Takes a free port from a throwaway socket and releases it so the Server can bind it.
			Server.port = probe.getLocalPort();
		}
		new Server();
		Main.messageSender = Server.broadcaster;
		Main.eventQueue = new EventQueue();
		Main.logger = new ApiLogger(File.createTempFile("cmhndlr", ".log").getPath());
		Main.session = O2GTransport.createSession();
		LoginParams params = new LoginParams("DEMOUSER", "demopass", "", "Demo", "", "");
		Main.session.subscribeSessionStatus(new SessionStatusListener(Main.logger, Main.session, params, Main.eventQueue));
		ConcurrentLinkedQueue responses = new ConcurrentLinkedQueue();
		Main.session.subscribeResponse(new ResponseListener(Main.logger, responses, Main.eventQueue));
		Main.responseProcessor = new FxcmTradeHandler(Main.logger, responses, Main.session, Main.eventQueue);
		// The loop starts before login so that it is already consuming events when the status
		// listener queues CONNECTED.
		loop = new Thread(Main.responseProcessor::runLoop);
		loop.start();
		Main.session.login(params.getUserId(), params.getPassword(), params.getUrl(), params.getConnection());
		// Waits up to about ten seconds (100 × 100 ms). A timeout does not fail here; the tests
		// then assert on Main.lastStatus.
		for(int wait = 0; wait < 100 && !Main.lastStatus.equals("~STATUS,CONNECTED"); wait++)
			Thread.sleep(100);
	}

	@Test
	public void a_connectLoadsTheAccountAndTheOffers()
	{
		assertEquals("~STATUS,CONNECTED", Main.lastStatus);
		assertEquals("87654321", Main.accountId);
		assertEquals("~ASSETS,#EURUSD,#USDJPY,#GBPUSD,#AUDUSD,", Main.assetsMessage);
		// An offer can be found both by its symbol and by its broker OfferID; "1" is #EURUSD, the
		// first offer the broker reads.
		assertEquals(Main.offersByKey.get("#EURUSD"), Main.offersByKey.get("1"));
	}

	@Test
	public void b_accountReportPageHoldsTheAccountAndItsBalance() throws Exception
	{
		// Main.reportUrl must be a file URI; the broker writes the page into the temp folder.
		String page = Files.readString(new File(new URI(Main.reportUrl)).toPath());
		assertTrue(page.contains("87654321"));
		assertTrue(page.contains("50000.00"));
	}

	@Test
	public void c_realAccountGivesItsPinThroughTheTradingSessionRequest() throws Exception
	{
		EventQueue events = new EventQueue();
		O2GSession session = O2GTransport.createSession();
		session.subscribeSessionStatus(new SessionStatusListener(Main.logger, session, new LoginParams("REALUSER", "realpass", "", "Real", "", "4321"), events));
		session.login("REALUSER", "realpass", "", "Real");
		EventType event;
		while((event = events.take()) == EventType.STATUS);
		assertEquals(EventType.CONNECTED, event);
		session = O2GTransport.createSession();
		// The same user with PIN 1111 must fail at the trading-session step; any events queued
		// here are not read.
		session.subscribeSessionStatus(new SessionStatusListener(Main.logger, session, new LoginParams("REALUSER", "realpass", "", "Real", "", "1111"), events));
		session.login("REALUSER", "realpass", "", "Real");
		// Waits only while Main.statusText is empty, so this relies on no earlier failed login
		// having set it.
		for(int wait = 0; wait < 100 && Main.statusText.isEmpty(); wait++)
			Thread.sleep(100);
		assertEquals("Login failed: wrong PIN for user REALUSER", Main.statusText);
	}

	@Test
	public void d_disconnectEndsTheLoop() throws Exception
	{
		assertTrue(loop.isAlive());
		Main.session.logout();
		// Logging out produces DISCONNECTED, which the listener turns into TERMINATE to end
		// runLoop; join waits at most ten seconds.
		loop.join(10000);
		assertFalse(loop.isAlive());
	}
}
