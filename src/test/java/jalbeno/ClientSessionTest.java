/*
 * Integration tests that drive one program process through socket clients speaking the line
 * protocol. The process is started in @BeforeClass under a fixed Monday clock and killed in
 * @AfterClass. All tests share that process, so broker state such as open trades and orders
 * carries over from one test to the next, and each test uses request ids of its own.
 * executionClient grants execution rights by password. field pulls one tagged value out of a reply
 * so that later expectations can match it.
 */
package jalbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Quotes, execution rights, orders and history through clients of one running program. */
public class ClientSessionTest
{
	private static ProgramRun run;

	@BeforeClass
	public static void start() throws Exception
	{
		// Monday 09:00 New York
		run = new ProgramRun("2026-12-14 14:00:00", "*DEMOUSER", "demopass");
		// Blocks setup until the program is logged in; this first client is only used for that
		// wait and is closed at once.
		run.connectedClient().close();
	}

	@AfterClass
	public static void stop()
	{
		run.close();
	}

	private static Client executionClient() throws Exception
	{
		Client client = run.connectedClient();
		// Execution commands need rights granted by *EXEC with the configured password; a wrong
		// password closes the connection, as executionRightsNeedThePassword shows.
		client.send("*EXEC,demopass");
		client.expect("~STATUS,EXECUTION_OKAY");
		return client;
	}

	private static String field(String line, String tag)
	{
		// Skips past ",tag=" (the tag plus two characters) and returns the text up to the next
		// comma. For example, field("...,53=1.1027,...", "53") gives "1.1027". The tag must follow
		// a comma and be followed by another field.
		String rest = line.substring(line.indexOf("," + tag + "=") + tag.length() + 2);
		return rest.substring(0, rest.indexOf(','));
	}

	@Test
	public void quotesStreamUntilStopped() throws Exception
	{
		try(Client client = run.connectedClient())
		{
			client.send("+M,#EURUSD");
			client.expect("#EURUSD,", ",M,T1,");
			client.expect("#EURUSD,", ",I,");
			client.send("-M,#EURUSD");
			// Drains lines already in flight when the unsubscribe is handled, so only the
			// following three seconds are checked for quotes.
			client.lines(1000);
			assertTrue(client.lines(3000).stream().noneMatch(line -> line.startsWith("#EURUSD,")));
		}
	}

	@Test
	public void topOfBookGetsLevelOneAndInsightGetsOnlyTheInsightLine() throws Exception
	{
		try(Client top = run.connectedClient(); Client insight = run.connectedClient())
		{
			top.send("+T,#USDJPY");
			insight.send("+U,#USDJPY");
			top.expect("#USDJPY,", ",M,T1,");
			top.expect("#USDJPY,", ",I,");
			List<String> lines = insight.lines(3000);
			assertTrue(lines.stream().anyMatch(line -> line.startsWith("#USDJPY,") && line.contains(",I,")));
			assertTrue(lines.stream().noneMatch(line -> line.contains(",M,")));
		}
	}

	@Test
	public void executionRightsNeedThePassword() throws Exception
	{
		try(Client client = run.connectedClient())
		{
			client.send("*EXEC,nope");
			client.expect("~STATUS,INVALIDPASSWORD");
			// After an invalid password the program drops the connection, so the next read sees
			// end of stream (null).
			assertNull(client.next());
		}
		try(Client client = run.connectedClient())
		{
			// The password is sent as "$" followed by the hex code of each character, e.g. 'd'
			// (100) becomes "64". The program accepts this form too, and reports the account
			// before the status line.
			client.send("*EXEC,$" + "demopass".chars().mapToObj(c -> Integer.toHexString(c)).reduce("", String::concat));
			client.expect("%ACCUPD,31=87654321,15=USD");
			client.expect("~STATUS,EXECUTION_OKAY");
		}
	}

	@Test
	public void marketBuyOpensAPositionAndASellClosesIt() throws Exception
	{
		try(Client client = executionClient())
		{
			client.send("*ORD,B_1,B,MKT,#EURUSD,1,0,0,DAY");
			String opened = client.expect("%ORD,#EURUSD,33=B", ",99=B_1,", "999=1,OPENED");
			String fill = client.expect("%EXC,#EURUSD,88=B", ",99=B_1,", ",52=1,");
			// Tag 51 is copied from the OPENED line so that the DONE line must belong to the same
			// order.
			client.expect("%ORD,#EURUSD", ",51=" + field(opened, "51") + ",", ",54=0,", "999=3,DONE");
			// The fill's tag 53 is read rather than written into the test because the broker's
			// prices move on every tick.
			client.expect("%POS,", "#EURUSD,1," + field(fill, "53") + ",");
			client.send("*ORD,S_1,S,MKT,#EURUSD,1,0,0,DAY");
			// The closing fill must carry the buy fill's tag 45 value with a 0 appended: if the
			// buy showed 45=1003, the sell must contain ",45=10030,".
			client.expect("%EXC,#EURUSD,88=S", ",45=" + field(fill, "45") + "0,", ",52=1,", ",99=S_1,");
			// A zero quantity shows the sell closed the bought trade instead of opening a short
			// one; the broker closes trades of the other side first.
			client.expect("%POS,", "#EURUSD,0,");
		}
	}

	@Test
	public void partialCloseKeepsTheRestOpenAtItsOpenPrice() throws Exception
	{
		try(Client client = executionClient())
		{
			client.send("*ORD,P_1,B,MKT,#GBPUSD,2,0,0,DAY");
			String fill = client.expect("%EXC,#GBPUSD,88=B", ",99=P_1,", ",52=2,");
			client.send("*ORD,P_2,S,MKT,#GBPUSD,1,0,0,DAY");
			client.expect("%EXC,#GBPUSD,88=S", ",99=P_2,", ",52=1,");
			// The broker's partial close keeps the original OpenRate for the remaining trade, so
			// the position must still show the first fill's value, not the sell's rate.
			client.expect("%POS,", "#GBPUSD,1," + field(fill, "53") + ",");
		}
	}

	@Test
	public void limitOrderIsModifiedAndCancelled() throws Exception
	{
		try(Client client = executionClient())
		{
			client.send("*ORD,L_1,B,LMT,#USDJPY,2,150,0,GTC");
			// Status W means the limit order stays open on the broker instead of filling; the rate
			// is echoed with three decimals.
			client.expect("%ORD,#USDJPY,33=B", ",99=L_1,", ",34=2,", ",36=150.000,", "999=1,OPENED,W");
			// *MOD repeats the whole order under its request id. The broker's EditOrder replaces
			// Rate, Amount and OriginAmount, so both the quantity and the price change.
			client.send("*MOD,L_1,B,LMT,#USDJPY,3,150.5,0,GTC");
			client.expect("%ORD,#USDJPY,33=B", ",99=L_1,", ",34=3,", ",36=150.500,", "999=1,OPENED,W");
			client.send("*CXL,L_1");
			client.expect("%ORD,#USDJPY,33=B", ",99=L_1,", "999=4,CANCELED,C");
			client.send("*CXL,GONE_1");
			// An unknown request id is refused with ORDERDEAD, echoing the id in both tag 51 and
			// tag 99.
			client.expect("%REJ,1=ORDERDEAD,51=GONE_1,99=GONE_1,");
		}
	}

	@Test
	public void cancelAllCancelsEveryOpenOrder() throws Exception
	{
		try(Client client = executionClient())
		{
			client.send("*ORD,C_1,S,LMT,#USDJPY,1,160,0,GTC");
			client.expect("%ORD,#USDJPY,33=S", ",99=C_1,", "999=1,OPENED");
			client.send("*ORD,C_2,S,LMT,#USDJPY,1,161,0,GTC");
			client.expect("%ORD,#USDJPY,33=S", ",99=C_2,", "999=1,OPENED");
			client.send("*CXLALL");
			// The two cancellations may come in either order, so both lines are collected first
			// and each id is looked for among them.
			List<String> cancels = Arrays.asList(client.expect("%ORD,", "999=4,CANCELED"), client.expect("%ORD,", "999=4,CANCELED"));
			assertTrue(cancels.stream().anyMatch(line -> line.contains(",99=C_1,")));
			assertTrue(cancels.stream().anyMatch(line -> line.contains(",99=C_2,")));
		}
	}

	@Test
	public void orderBeforeTheFirstQuoteIsSentOnceAQuoteArrives() throws Exception
	{
		try(Client client = executionClient())
		{
			// #AUDUSD appears in no other test, so this order reaches the program before it has
			// any quote for that instrument; the fill shows the order was kept and sent later.
			client.send("*ORD,Q_1,B,MKT,#AUDUSD,1,0,0,DAY");
			client.expect("%EXC,#AUDUSD,88=B", ",99=Q_1,", ",52=1,");
		}
	}

	@Test
	public void ordersTheBrokerOrTheProgramRefuseAreRejected() throws Exception
	{
		try(Client client = executionClient())
		{
			// The broker rejects an order when the part that opens new exposure, times the rate
			// and divided by leverage, exceeds free margin; that reject comes back as AREJ with
			// the broker's message text.
			client.send("*ORD,R_1,B,MKT,#EURUSD,5000,0,0,DAY");
			client.expect("%AREJ,#EURUSD,1=REJECT_NO_MARGIN", ",99=R_1,", "Insufficient margin");
			// An instrument the broker does not offer is refused with REJ and NOT_TRADEABLE, not
			// with the broker's AREJ.
			client.send("*ORD,X_1,B,MKT,#XXXYYY,1,0,0,DAY");
			client.expect("%REJ,#XXXYYY,1=NOT_TRADEABLE,51=X_1,");
		}
	}

	@Test
	public void dailyHistoryGoesToTheLog() throws Exception
	{
		try(Client client = run.connectedClient())
		{
			// The most recently modified file in the log folder is taken as this run's log; only
			// what is written after its current length is read.
			File log = Arrays.stream(new File("/fxcmapi/logs").listFiles()).max(Comparator.comparingLong(File::lastModified)).get();
			long start = log.length();
			client.send("*DY,#EURUSD");
			String text = "";
			// Polls up to 200 times at 100 ms (about 20 seconds) until the LastMinute line
			// appears.
			for(int wait = 0; wait < 200 && !text.contains("LastMinute="); wait++)
			{
				Thread.sleep(100);
				text = Files.readString(log.toPath()).substring((int)start);
			}
			assertTrue(text.contains("LastMinute="));
			// The broker returns at most maxBars weekday bars, so this count depends on how many
			// bars the program requests.
			assertEquals(300, text.lines().filter(line -> line.contains(",BidOpen=1.")).count());
		}
	}
}
