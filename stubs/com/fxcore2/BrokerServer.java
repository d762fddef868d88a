// Stand-in for the broker's trading server behind the ForexConnect API. It lives in this JVM and
// keeps, for as long as the JVM runs, one account, offers with moving prices, open orders, open
// trades and closed trades, and the users who may log in, all read from broker.properties. It
// answers the requests of O2GSession and tells it which table rows changed.
package com.fxcore2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

final class BrokerServer
{
	static final BrokerServer INSTANCE = new BrokerServer();

	/** One changed row of a table, as TABLES_UPDATES responses carry it. */
	record Update(O2GTableType table, O2GTableUpdateType type, Object row) {}

	private final Properties data = new Properties();
	private final Map<String, Object> account = new HashMap<String, Object>();
	private final Map<String, Map<String, Object>> offers = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> trades = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> closedTrades = new ArrayList<Map<String, Object>>();
	private final Random random = new Random();
	private final double leverage;
	private int lastId = 1000;

	private BrokerServer()
	{
		try(InputStream in = BrokerServer.class.getResourceAsStream("broker.properties"))
		{
			data.load(in);
		}
		catch(IOException e)
		{
			throw new IllegalStateException("broker.properties: " + e.getMessage());
		}
		account.put("AccountID", data.getProperty("account.id"));
		account.put("AccountName", data.getProperty("account.id"));
		account.put("AccountKind", "32");
		account.put("Balance", Double.parseDouble(data.getProperty("account.balance")));
		account.put("MaintenanceType", data.getProperty("account.maintenanceType"));
		account.put("BaseUnitSize", Integer.parseInt(data.getProperty("account.baseUnitSize")));
		account.put("LeverageProfileID", data.getProperty("account.leverageProfileID"));
		account.put("MarginCallFlag", "N");
		leverage = Double.parseDouble(data.getProperty("account.leverage"));
		for(int id = 1; data.getProperty("offer." + id) != null; id++)
		{
			String[] fields = data.getProperty("offer." + id).split(",");
			Map<String, Object> offer = new HashMap<String, Object>();
			offer.put("OfferID", Integer.toString(id));
			offer.put("Instrument", fields[0]);
			offer.put("Digits", Integer.parseInt(fields[1]));
			offer.put("Bid", Double.parseDouble(fields[2]));
			offer.put("Ask", Double.parseDouble(fields[3]));
			offer.put("SubscriptionStatus", "T");
			offers.put(Integer.toString(id), offer);
		}
		updateAccount();
	}

	synchronized String nextId()
	{
		return Integer.toString(++lastId);
	}

	/** Returns null when the user may log in on this connection, else why not. */
	synchronized String checkLogin(String user, String password, String connection)
	{
		String[] fields = data.getProperty("user." + user, "").split(",");
		if(fields.length < 2)
			return "Login failed: unknown user " + user;
		if(!fields[0].equals(password))
			return "Login failed: incorrect user name or password";
		if(!fields[1].equalsIgnoreCase(connection))
			return "Login failed: user " + user + " has no " + connection + " account";
		return null;
	}

	synchronized boolean isReal(String user)
	{
		return data.getProperty("user." + user).split(",")[1].equals("Real");
	}

	synchronized boolean checkPin(String user, String pin)
	{
		String[] fields = data.getProperty("user." + user).split(",");
		return fields.length > 2 && fields[2].equals(pin);
	}

	synchronized String baseCurrency()
	{
		return data.getProperty("account.currency");
	}

	synchronized String accountId()
	{
		return (String)account.get("AccountID");
	}

	/** Snapshot rows of one table. */
	synchronized List<Object> rows(O2GTableType table)
	{
		List<Object> rows = new ArrayList<Object>();
		if(table == O2GTableType.ACCOUNTS)
			rows.add(new O2GAccountRow(account));
		else if(table == O2GTableType.OFFERS)
			for(Map<String, Object> offer : offers.values())
				rows.add(new O2GOfferRow(offer));
		else if(table == O2GTableType.ORDERS)
			for(Map<String, Object> order : orders.values())
				rows.add(new O2GOrderRow(order));
		else if(table == O2GTableType.TRADES)
			for(Map<String, Object> trade : trades.values())
				rows.add(new O2GTradeRow(trade));
		else if(table == O2GTableType.CLOSED_TRADES)
			for(Map<String, Object> closedTrade : closedTrades)
				rows.add(new O2GClosedTradeRow(closedTrade));
		return rows;
	}

	/** Returns null when the request can be made, else why not. */
	synchronized String check(Map<O2GRequestParamsEnum, Object> params)
	{
		Object command = params.get(O2GRequestParamsEnum.COMMAND);
		Map<String, Object> offer = offers.get(params.get(O2GRequestParamsEnum.OFFER_ID));
		if("SetSubscriptionStatus".equals(command) && offer == null)
			return "Offer " + params.get(O2GRequestParamsEnum.OFFER_ID) + " is not found";
		if("CreateOrder".equals(command) && (offer == null || !"T".equals(offer.get("SubscriptionStatus"))))
			return "Offer " + params.get(O2GRequestParamsEnum.OFFER_ID) + " is not available";
		if(!"SetSubscriptionStatus".equals(command) && !"CreateOrder".equals(command) &&
			!"EditOrder".equals(command) && !"DeleteOrder".equals(command))
			return "Unknown command " + command;
		return null;
	}

	/**
	 * Carries out an order or subscription request and adds the rows it changed to updates;
	 * throws IllegalStateException with the error when it cannot be carried out.
	 */
	synchronized void execute(String requestId, Map<O2GRequestParamsEnum, Object> params, List<Update> updates)
	{
		String command = (String)params.get(O2GRequestParamsEnum.COMMAND);
		if(command.equals("SetSubscriptionStatus"))
		{
			Map<String, Object> offer = offers.get(params.get(O2GRequestParamsEnum.OFFER_ID));
			offer.put("SubscriptionStatus", params.get(O2GRequestParamsEnum.SUBSCRIPTION_STATUS));
			updates.add(new Update(O2GTableType.OFFERS, O2GTableUpdateType.UPDATE, new O2GOfferRow(offer)));
			return;
		}
		if(command.equals("CreateOrder"))
		{
			createOrder(requestId, params, updates);
			return;
		}
		Map<String, Object> order = orders.get(params.get(O2GRequestParamsEnum.ORDER_ID));
		if(order == null)
			throw new IllegalStateException("ORA-20169: Order " + params.get(O2GRequestParamsEnum.ORDER_ID) + " is not found or is no longer open");
		order.put("StatusTime", System.currentTimeMillis());
		if(command.equals("EditOrder"))
		{
			order.put("Rate", params.get(O2GRequestParamsEnum.RATE));
			order.put("Amount", params.get(O2GRequestParamsEnum.AMOUNT));
			order.put("OriginAmount", params.get(O2GRequestParamsEnum.AMOUNT));
			updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.UPDATE, new O2GOrderRow(order)));
			return;
		}
		order.put("Status", "C");
		orders.remove(order.get("OrderID"));
		updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.UPDATE, new O2GOrderRow(order)));
		updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.DELETE, new O2GOrderRow(order)));
	}

	private void createOrder(String requestId, Map<O2GRequestParamsEnum, Object> params, List<Update> updates)
	{
		Map<String, Object> offer = offers.get(params.get(O2GRequestParamsEnum.OFFER_ID));
		String side = (String)params.get(O2GRequestParamsEnum.BUY_SELL);
		String type = (String)params.get(O2GRequestParamsEnum.ORDER_TYPE);
		int amount = (Integer)params.get(O2GRequestParamsEnum.AMOUNT);
		double rate = type.equals("OM") ? marketRate(offer, side) : (Double)params.get(O2GRequestParamsEnum.RATE);
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("OrderID", nextId());
		order.put("RequestID", requestId);
		order.put("RequestTXT", params.get(O2GRequestParamsEnum.CUSTOM_ID));
		order.put("OfferID", offer.get("OfferID"));
		order.put("AccountID", account.get("AccountID"));
		order.put("AccountName", account.get("AccountName"));
		order.put("AccountKind", account.get("AccountKind"));
		order.put("BuySell", side);
		order.put("Type", type);
		order.put("Rate", rate);
		order.put("Amount", amount);
		order.put("OriginAmount", amount);
		order.put("FilledAmount", 0);
		order.put("TimeInForce", params.get(O2GRequestParamsEnum.TIME_IN_FORCE));
		order.put("Status", "W");
		order.put("StatusTime", System.currentTimeMillis());
		updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.INSERT, new O2GOrderRow(order)));
		// Only the part that does not close open trades of the other side needs margin
		int opening = amount;
		for(Map<String, Object> trade : trades.values())
			if(trade.get("OfferID").equals(order.get("OfferID")) && !trade.get("BuySell").equals(side))
				opening -= (Integer)trade.get("Amount");
		if(opening > 0 && opening * rate / leverage > freeMargin())
		{
			order.put("Status", "R");
			updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.UPDATE, new O2GOrderRow(order)));
			updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.DELETE, new O2GOrderRow(order)));
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("MsgID", nextId());
			message.put("Feature", "5");
			message.put("From", "Dealing Desk");
			message.put("Type", "0");
			message.put("Time", System.currentTimeMillis());
			message.put("Subject", "Your order " + order.get("OrderID") + " has been rejected");
			message.put("Text", "Insufficient margin");
			updates.add(new Update(O2GTableType.MESSAGES, O2GTableUpdateType.INSERT, new O2GMessageRow(message)));
			return;
		}
		if(type.equals("OM"))
			fill(order, rate, updates);
		else
			orders.put((String)order.get("OrderID"), order);
	}

	private double marketRate(Map<String, Object> offer, String side)
	{
		return (Double)offer.get(side.equals("B") ? "Ask" : "Bid");
	}

	private double freeMargin()
	{
		return (Double)account.get("Balance") - (Double)account.get("UsedMargin");
	}

	/** Fills an order at rate: closes open trades of the other side, oldest first, then opens a trade with the rest. */
	private void fill(Map<String, Object> order, double rate, List<Update> updates)
	{
		int remaining = (Integer)order.get("Amount");
		long now = System.currentTimeMillis();
		Iterator<Map<String, Object>> open = new ArrayList<Map<String, Object>>(trades.values()).iterator();
		while(remaining > 0 && open.hasNext())
		{
			Map<String, Object> trade = open.next();
			if(!trade.get("OfferID").equals(order.get("OfferID")) || trade.get("BuySell").equals(order.get("BuySell")))
				continue;
			int tradeAmount = (Integer)trade.get("Amount");
			int closing = Math.min(tradeAmount, remaining);
			double openRate = (Double)trade.get("OpenRate");
			double grossPL = (trade.get("BuySell").equals("B") ? rate - openRate : openRate - rate) * closing;
			Map<String, Object> closed = new HashMap<String, Object>(trade);
			closed.put("Amount", closing);
			closed.put("CloseRate", rate);
			closed.put("CloseTime", now);
			closed.put("CloseOrderID", order.get("OrderID"));
			closed.put("CloseOrderReqID", order.get("RequestID"));
			closed.put("CloseOrderRequestTXT", order.get("RequestTXT"));
			closed.put("GrossPL", grossPL);
			account.put("Balance", (Double)account.get("Balance") + grossPL);
			trades.remove(trade.get("TradeID"));
			Map<String, Object> rest = null;
			if(closing < tradeAmount)
			{
				rest = new HashMap<String, Object>(trade);
				rest.put("TradeID", nextId());
				rest.put("Amount", tradeAmount - closing);
				rest.put("UsedMargin", (tradeAmount - closing) * openRate / leverage);
				rest.put("TradeIDOrigin", trade.get("TradeID"));
				closed.put("TradeIDRemain", rest.get("TradeID"));
				trades.put((String)rest.get("TradeID"), rest);
			}
			closedTrades.add(closed);
			updates.add(new Update(O2GTableType.CLOSED_TRADES, O2GTableUpdateType.INSERT, new O2GClosedTradeRow(closed)));
			updates.add(new Update(O2GTableType.TRADES, O2GTableUpdateType.DELETE, new O2GTradeRow(trade)));
			if(rest != null)
				updates.add(new Update(O2GTableType.TRADES, O2GTableUpdateType.INSERT, new O2GTradeRow(rest)));
			remaining -= closing;
		}
		if(remaining > 0)
		{
			Map<String, Object> trade = new HashMap<String, Object>();
			trade.put("TradeID", nextId());
			trade.put("OfferID", order.get("OfferID"));
			trade.put("AccountID", order.get("AccountID"));
			trade.put("AccountName", order.get("AccountName"));
			trade.put("AccountKind", order.get("AccountKind"));
			trade.put("BuySell", order.get("BuySell"));
			trade.put("Amount", remaining);
			trade.put("OpenRate", rate);
			trade.put("OpenTime", now);
			trade.put("OpenOrderID", order.get("OrderID"));
			trade.put("OpenOrderReqID", order.get("RequestID"));
			trade.put("OpenOrderRequestTXT", order.get("RequestTXT"));
			trade.put("UsedMargin", remaining * rate / leverage);
			trade.put("TradeIDOrigin", "");
			trades.put((String)trade.get("TradeID"), trade);
			updates.add(new Update(O2GTableType.TRADES, O2GTableUpdateType.INSERT, new O2GTradeRow(trade)));
		}
		order.put("Status", "F");
		order.put("FilledAmount", order.get("Amount"));
		order.put("ExecutionRate", rate);
		order.put("StatusTime", now);
		orders.remove(order.get("OrderID"));
		updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.UPDATE, new O2GOrderRow(order)));
		updates.add(new Update(O2GTableType.ORDERS, O2GTableUpdateType.DELETE, new O2GOrderRow(order)));
		updateAccount();
		updates.add(new Update(O2GTableType.ACCOUNTS, O2GTableUpdateType.UPDATE, new O2GAccountRow(account)));
	}

	private void updateAccount()
	{
		double usedMargin = 0.0;
		for(Map<String, Object> trade : trades.values())
			usedMargin += (Double)trade.get("UsedMargin");
		account.put("UsedMargin", usedMargin);
		// Equity is set to the balance, so the floating profit or loss of open trades never shows
		// in it, unlike a real account, whose equity includes it.
		account.put("M2MEquity", account.get("Balance"));
	}

	/** One step of the price feed: moves the subscribed offers and fills the limit orders that the market reached. */
	synchronized List<Update> tick()
	{
		List<Update> updates = new ArrayList<Update>();
		for(Map<String, Object> offer : offers.values())
		{
			if(!"T".equals(offer.get("SubscriptionStatus")))
				continue;
			double point = Math.pow(10, -(Integer)offer.get("Digits"));
			double bid = (Double)offer.get("Bid");
			double spread = (Double)offer.get("Ask") - bid;
			// Each tick moves the bid by a random whole number of points from -3 to +3 and keeps
			// the spread, so quotes follow a random walk rather than the market.
			double newBid = round(bid + (random.nextInt(7) - 3) * point, offer);
			offer.put("Bid", newBid);
			offer.put("Ask", round(newBid + spread, offer));
			updates.add(new Update(O2GTableType.OFFERS, O2GTableUpdateType.UPDATE, new O2GOfferRow(offer)));
		}
		for(Map<String, Object> order : new ArrayList<Map<String, Object>>(orders.values()))
		{
			Map<String, Object> offer = offers.get(order.get("OfferID"));
			double rate = (Double)order.get("Rate");
			if(order.get("BuySell").equals("B") ? (Double)offer.get("Ask") <= rate : (Double)offer.get("Bid") >= rate)
				fill(order, rate, updates);
		}
		return updates;
	}

	private static double round(double rate, Map<String, Object> offer)
	{
		double precision = Math.pow(10, (Integer)offer.get("Digits"));
		return Math.round(rate * precision) / precision;
	}

	/** Daily bars of one weekday each from the day of from to the day of to, the latest maxBars of them, ending at the current price. */
	synchronized List<Object> dailyBars(String instrument, Calendar from, Calendar to, int maxBars)
	{
		Map<String, Object> offer = null;
		for(Map<String, Object> candidate : offers.values())
			if(candidate.get("Instrument").equals(instrument))
				offer = candidate;
		if(offer == null)
			throw new IllegalStateException("Instrument " + instrument + " is not found");
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTimeInMillis(Math.min(to.getTimeInMillis(), System.currentTimeMillis()));
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		double point = Math.pow(10, -(Integer)offer.get("Digits"));
		double spread = (Double)offer.get("Ask") - (Double)offer.get("Bid");
		double close = (Double)offer.get("Bid");
		List<Object> bars = new ArrayList<Object>();
		for(; bars.size() < maxBars && day.getTimeInMillis() + 86400000L > from.getTimeInMillis(); day.add(Calendar.DAY_OF_MONTH, -1))
		{
			if(day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				continue;
			// Bars are generated backward from the current bid, with random opens, highs, lows and
			// volumes; they are not real price history.
			double open = round(close + random.nextGaussian() * 40 * point, offer);
			Map<String, Object> bar = new HashMap<String, Object>();
			bar.put("Date", day.getTimeInMillis());
			bar.put("BidOpen", open);
			bar.put("BidClose", close);
			bar.put("BidHigh", round(Math.max(open, close) + random.nextInt(30) * point, offer));
			bar.put("BidLow", round(Math.min(open, close) - random.nextInt(30) * point, offer));
			for(String price : new String[] {"Open", "Close", "High", "Low"})
				bar.put("Ask" + price, round((Double)bar.get("Bid" + price) + spread, offer));
			bar.put("Volume", 1000 + random.nextInt(9000));
			bars.add(0, new BrokerRow(bar));
			close = open;
		}
		return bars;
	}

	/** Writes the account's report (account, balance, today's closed trades) as an HTML page and returns its file. */
	synchronized File writeReport() throws IOException
	{
		File page = new File(System.getProperty("java.io.tmpdir"), "report-" + account.get("AccountID") + ".html");
		Calendar today = Calendar.getInstance();
		try(FileWriter out = new FileWriter(page))
		{
			out.write("<html><body><h1>Account " + account.get("AccountID") + "</h1>\n<p>Balance: " +
				String.format("%.2f", (Double)account.get("Balance")) + " " + baseCurrency() + "</p>\n<table>\n" +
				"<tr><th>Trade</th><th>Instrument</th><th>Side</th><th>Amount</th><th>Open</th><th>Close</th><th>Gross P/L</th></tr>\n");
			for(Map<String, Object> closed : closedTrades)
			{
				Calendar closeTime = Calendar.getInstance();
				closeTime.setTimeInMillis((Long)closed.get("CloseTime"));
				if(closeTime.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR) || closeTime.get(Calendar.YEAR) != today.get(Calendar.YEAR))
					continue;
				out.write("<tr><td>" + closed.get("TradeID") + "</td><td>" + offers.get(closed.get("OfferID")).get("Instrument") +
					"</td><td>" + closed.get("BuySell") + "</td><td>" + closed.get("Amount") + "</td><td>" + closed.get("OpenRate") +
					"</td><td>" + closed.get("CloseRate") + "</td><td>" + String.format("%.2f", (Double)closed.get("GrossPL")) + "</td></tr>\n");
			}
			out.write("</table></body></html>\n");
		}
		return page;
	}
}
