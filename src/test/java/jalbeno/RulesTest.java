/*
 * Unit tests of two Main rules, run in this JVM against the com.fxcore2 classes on the test path:
 * price formatting and the suppression of repeated quotes. The quote test takes #GBPUSD from the
 * offers table and marks it subscribed. It wires one ConnectionState to a Broadcaster, then pushes
 * three updates through Main.publishRates.
 */
package jalbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fxcore2.O2GOfferRow;
import com.fxcore2.O2GTableType;
import com.fxcore2.O2GTransport;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class RulesTest
{
	@Test
	public void formatPriceRoundsHalvesUp()
	{
		// As a double, 1.005 is slightly below 1.005, so the expected "1.01" needs rounding based
		// on the decimal value rather than the binary one.
		assertEquals("1.01", Main.formatPrice(1.005, 2));
		// Trailing zeros are kept up to the requested digits.
		assertEquals("1.10270", Main.formatPrice(1.1027, 5));
	}

	@Test
	public void unchangedQuoteIsNotSentAgain() throws Exception
	{
		O2GOfferRow offer = O2GTransport.createSession().getResponseReaderFactory().createOffersTableReader(
			O2GTransport.createSession().getLoginRules().getTableRefreshResponse(O2GTableType.OFFERS)).getRow(2);
		Main.registerOffer(offer.getInstrument(), offer);
		Main.offersByKey.get("#GBPUSD").subscribed = true;
		Main.waitingForMarket = true;
		Main.messageSender = new Broadcaster();
		try(ServerSocket server = new ServerSocket(0); Client client = new Client(new Socket("127.0.0.1", server.getLocalPort())))
		{
			ConnectionState state = new ConnectionState();
			state.socket = server.accept();
			state.listeners = new HashSet();
			state.listeners.add("#GBPUSD");
			state.writer = new ClientWriter(state, Main.messageSender);
			state.writer.start();
			Main.messageSender.addSession(state);
			Main.messageSender.start();
			Main.publishRates("GBP/USD", new double[] {1.27120}, new double[] {1.27140}, new double[] {1.0}, new double[] {1.0});
			// This update repeats the first one exactly and must produce nothing. Four lines are
			// therefore expected: a level line and an insight line for the first update, and the
			// same pair for the third.
			Main.publishRates("GBP/USD", new double[] {1.27120}, new double[] {1.27140}, new double[] {1.0}, new double[] {1.0});
			Main.publishRates("GBP/USD", new double[] {1.27121}, new double[] {1.27140}, new double[] {1.0}, new double[] {1.0});
			List<String> lines = client.lines(1500);
			assertEquals(4, lines.size());
			// In these lines an amount of 1.0 prints as 100, and rates drop trailing zeros.
			assertTrue(lines.get(0).startsWith("#GBPUSD,") && lines.get(0).endsWith(",M,T1,1.2712,100,1.2714,100"));
			assertTrue(lines.get(1).endsWith(",I,1.2712,1.2714"));
			assertTrue(lines.get(2).endsWith(",M,T1,1.27121,100,1.2714,100"));
		}
	}
}
