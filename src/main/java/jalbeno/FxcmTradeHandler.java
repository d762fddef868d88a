/*
 * Connects an O2G trading session to the rest of the program. It turns the session's account,
 * order, trade, closed-trade and message rows into comma-separated text messages queued through
 * Main.messageSender. runLoop takes events one at a time: on connect it loads accounts, asks for
 * order and trade tables, and sets up offers, and on each response event processResponses sends
 * every queued response to a per-table handler. Those handlers share the class-wide static caches
 * and the orderStates map, which getOrCreateOrderState fills on demand. The map links a request id
 * or order id to its quantities and closed or filled flags, which formatOrder and the execution
 * handlers use to drop stale or repeated reports. submitOrder, cancelOrder and cancelPendingOrders
 * build requests through the session's request factory and pause 50 ms after each send.
 */
package jalbeno;

import com.fxcore2.O2GAccountRow;
import com.fxcore2.O2GAccountsTableResponseReader;
import com.fxcore2.O2GClosedTradeRow;
import com.fxcore2.O2GClosedTradesTableResponseReader;
import com.fxcore2.O2GLoginRules;
import com.fxcore2.O2GMarketDataSnapshotResponseReader;
import com.fxcore2.O2GMessageRow;
import com.fxcore2.O2GOfferRow;
import com.fxcore2.O2GOffersTableResponseReader;
import com.fxcore2.O2GOrderRow;
import com.fxcore2.O2GOrdersTableResponseReader;
import com.fxcore2.O2GPermissionChecker;
import com.fxcore2.O2GRequest;
import com.fxcore2.O2GRequestFactory;
import com.fxcore2.O2GRequestParamsEnum;
import com.fxcore2.O2GResponse;
import com.fxcore2.O2GResponseReaderFactory;
import com.fxcore2.O2GResponseType;
import com.fxcore2.O2GSession;
import com.fxcore2.O2GSystemPropertiesReader;
import com.fxcore2.O2GTableType;
import com.fxcore2.O2GTableUpdateType;
import com.fxcore2.O2GTablesUpdatesReader;
import com.fxcore2.O2GTimeConverter;
import com.fxcore2.O2GTimeConverterTimeZone;
import com.fxcore2.O2GTradeRow;
import com.fxcore2.O2GTradesTableResponseReader;
import com.fxcore2.O2GValueMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * All caches are static, so every instance shares them and sees every row any instance has
 * handled.
 */
public final class FxcmTradeHandler {
   private ApiLogger logger;
   /**
    * Raw queue whose elements are cast to O2GResponse when polled; processResponses is the only
    * place in this class that reads it.
    */
   private ConcurrentLinkedQueue responseQueue;
   private O2GSession session;
   private EventQueue eventQueue;
   /**
    * Single-element arrays, reused on each offer update, hold the latest bid for
    * Main.publishRates; the three arrays below hold the ask and the two amounts, which are always
    * set to 1.0.
    */
   private double[] bidRates = new double[1];
   private double[] askRates = new double[1];
   private double[] bidAmounts = new double[1];
   private double[] askAmounts = new double[1];
   /**
    * Rebuilt on every account update, so it holds the text for the last account row handled.
    */
   public static String accountUpdateMessage = "";
   /**
    * Starts as "USD" and is replaced by the BASE_CRNCY system property during connect; each
    * account message uses whatever value it holds at that moment.
    */
   private String baseCurrency = "USD";
   /**
    * Order rows by order id, added or replaced on every order update and never removed in this
    * class; cancel lookups, fill quantities and the open-orders message all read it.
    */
   private static HashMap ordersById;
   /**
    * Open trades by trade id. Entries are removed on a DELETE, on a row with zero used margin, or
    * when a closed-trade row for the same id arrives; buildPositionMessage sums what remains.
    */
   private static HashMap tradesById;
   /**
    * Keyed by trade id plus a trailing "0", the same string used as the execution id of the
    * closing report.
    */
   private static HashMap closedTradesById;
   /**
    * Only orders whose request text contains "_" go in here; submitOrder uses it to find edit
    * targets and block repeated custom ids, and cancelOrder falls back to it.
    */
   private static HashMap ordersByRequestTxt;
   /**
    * OrderRequest objects keyed by request id or by order id, so one order can have two separate
    * entries; only getOrCreateOrderState adds to it.
    */
   private static HashMap orderStates;
   /**
    * Formats a date as "MMdd", later parsed to an int and compared with Main.dayStamp; for example
    * a time on 14 March gives "0314", which parses to 314.
    */
   private static SimpleDateFormat dateFormat;
   public static List pendingOrders;
   /**
    * One-shot flag, so the hedging warning text is built only for the first account that fails the
    * check.
    */
   private static boolean hedgingWarned;
   /**
    * Stays empty until an account fails the hedging or unit-size check in onAccountUpdate.
    */
   public static String hedgingWarning;

   /**
    * Each construction changes the time zone of the shared static formatter and starts another
    * Timer.
    */
   public FxcmTradeHandler(ApiLogger logger, ConcurrentLinkedQueue responseQueue, O2GSession session, EventQueue eventQueue) {
      this.logger = logger;
      this.responseQueue = responseQueue;
      this.session = session;
      this.eventQueue = eventQueue;
      // Same-day checks on trade open and close times are therefore made against the New York
      // calendar date.
      TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
      dateFormat.setTimeZone(timeZone);
      Timer timer = new Timer();
      // Runs OrderQueueTask at a fixed rate of 50 ms with no initial delay; the Timer's thread is
      // not a daemon thread.
      timer.scheduleAtFixedRate(new OrderQueueTask(), 0L, 50L);
   }

   /**
    * Blocks on the event queue until an event other than CONNECTED, RESPONSE or STATUS arrives;
    * STATUS events are taken and ignored.
    */
   public final void runLoop() {
      boolean running = true;

      while(running) {
         EventType event = this.eventQueue.take();
         if (event == EventType.CONNECTED) {
            O2GLoginRules loginRules;
            // Account rows are read only when the login rules say the ACCOUNTS table is loaded by
            // default; the table refresh requests below depend on the same check.
            if ((loginRules = this.session.getLoginRules()) != null && loginRules.isTableLoadedByDefault(O2GTableType.ACCOUNTS)) {
               O2GResponse accountsResponse = loginRules.getTableRefreshResponse(O2GTableType.ACCOUNTS);
               O2GResponseReaderFactory readerFactory;
               O2GAccountsTableResponseReader accountsReader;
               if ((readerFactory = this.session.getResponseReaderFactory()) != null && (accountsReader = readerFactory.createAccountsTableReader(accountsResponse)) != null) {
                  // Each account is published before any table request is sent, so Main.accountId
                  // is set before later order submissions need it.
                  for(int index = 0; index < accountsReader.size(); ++index) {
                     O2GAccountRow account = accountsReader.getRow(index);
                     this.onAccountUpdate(account);
                  }

                  O2GRequestFactory requestFactory = this.session.getRequestFactory();

                  // Orders are refreshed per account, while trades and closed trades are requested
                  // once for all accounts; their responses come back later as RESPONSE events and
                  // are handled in processResponses.
                  for(int index = 0; index < accountsReader.size(); ++index) {
                     O2GAccountRow account = accountsReader.getRow(index);
                     O2GRequest ordersRequest = requestFactory.createRefreshTableRequestByAccount(O2GTableType.ORDERS, account.getAccountID());
                     this.session.sendRequest(ordersRequest);
                  }

                  O2GRequest tradesRequest = this.session.getRequestFactory().createRefreshTableRequest(O2GTableType.TRADES);
                  this.session.sendRequest(tradesRequest);
                  O2GRequest closedTradesRequest = this.session.getRequestFactory().createRefreshTableRequest(O2GTableType.CLOSED_TRADES);
                  this.session.sendRequest(closedTradesRequest);
               }
            }

            // Every system property is logged, and BASE_CRNCY replaces the base currency used by
            // later account messages.
            if (loginRules != null) {
               O2GResponse propertiesResponse = loginRules.getSystemPropertiesResponse();
               O2GResponseReaderFactory readerFactory;
               O2GSystemPropertiesReader propertiesReader;
               if ((readerFactory = this.session.getResponseReaderFactory()) != null && (propertiesReader = readerFactory.createSystemPropertiesReader(propertiesResponse)) != null) {
                  this.logger.log("System Properties:");
                  Iterator properties = propertiesReader.getProperties().entrySet().iterator();

                  while(properties.hasNext()) {
                     Map.Entry property = (Map.Entry)properties.next();
                     this.logger.log("{0} {1}", property.getKey(), property.getValue());
                     if (((String)property.getKey()).equals("BASE_CRNCY")) {
                        this.baseCurrency = (String)property.getValue();
                     }
                  }
               }

               // Permission checks use one fixed instrument and are only logged; they do not
               // affect any later behaviour.
               String instrumentName = "EUR/USD";
               O2GPermissionChecker permissionChecker = loginRules.getPermissionChecker();
               this.logger.log("canCreateMarketOpenOrder = {0}", permissionChecker.canCreateMarketOpenOrder(instrumentName));
               this.logger.log("canCreateMarketCloseOrder = {0}", permissionChecker.canCreateMarketCloseOrder(instrumentName));
               this.logger.log("canCreateEntryOrder = {0}", permissionChecker.canCreateEntryOrder(instrumentName));
               this.logger.log("canCreateStopLimitOrder = {0}", permissionChecker.canCreateStopLimitOrder(instrumentName));
               this.logger.log("canCreateNetCloseOrder = {0}", permissionChecker.canCreateNetCloseOrder(instrumentName));
               this.logger.log("canCreateNetStopLimitOrder = {0}", permissionChecker.canCreateNetStopLimitOrder(instrumentName));
            }

            // The asset list is built only while Main.assetsMessage still holds the empty literal;
            // once the prefix is added below, a later connect keeps the existing list.
            boolean firstLoad = Main.assetsMessage == "";
            O2GResponse offersResponse = loginRules.getTableRefreshResponse(O2GTableType.OFFERS);
            O2GOffersTableResponseReader offersReader = this.session.getResponseReaderFactory().createOffersTableReader(offersResponse);
            int offerCount = offersReader.size();
            O2GRequestFactory requestFactory = this.session.getRequestFactory();
            // One value map is reused for every subscription request, and each request overwrites
            // the same three keys.
            O2GValueMap valueMap = requestFactory.createValueMap();

            for(int index = 0; index < offerCount; ++index) {
               O2GOfferRow offer = offersReader.getRow(index);
               if (firstLoad) {
                  // Each symbol is followed by a comma, so the finished list ends with a trailing
                  // comma, for example "~ASSETS,A,B,".
                  Main.assetsMessage = Main.assetsMessage + Main.toHashSymbol(offer.getInstrument()) + ",";
               }

               // Every offer is registered with Main, whatever its subscription status.
               Main.registerOffer(offer.getInstrument(), offer);
               // Only offers not already at status "D" get a SetSubscriptionStatus request; the 50
               // ms sleep spaces these requests out, and an interrupt during the sleep is ignored.
               if (!offer.getSubscriptionStatus().equals("D")) {
                  valueMap.setString(O2GRequestParamsEnum.COMMAND, "SetSubscriptionStatus");
                  valueMap.setString(O2GRequestParamsEnum.SUBSCRIPTION_STATUS, "D");
                  valueMap.setString(O2GRequestParamsEnum.OFFER_ID, offer.getOfferID());
                  O2GRequest subscriptionRequest = requestFactory.createOrderRequest(valueMap);
                  this.session.sendRequest(subscriptionRequest);

                  try {
                     Thread.sleep(50L);
                  } catch (Exception ignored) {
                  }
               }
            }

            if (firstLoad) {
               // The prefix is added only after the loop, because firstLoad is tested inside the
               // loop while the list is still being built.
               Main.assetsMessage = "~ASSETS," + Main.assetsMessage;
            }

            // Updates Main's status label while holding this handler's lock.
            synchronized(this) {
               Main.statusLabel.setText("Connected to FXCM Servers!");
            }

            // Status and exchange messages go out only after offers are registered; Main reads
            // retryCount and waitingForMarket.
            Main.messageSender.enqueue("~STATUS,CONNECTED");
            Main.exchangeCommand = "*EXCH,XCM| FX fxb ";
            Main.messageSender.enqueue(Main.exchangeCommand);
            Main.logger.log("Connected");
            Main.retryCount = 1000;
            Main.waitingForMarket = true;
         } else if (event == EventType.RESPONSE) {
            this.processResponses();
         } else if (event != EventType.STATUS) {
            Main.waitingForMarket = false;
            this.session.logout();
            running = false;
         }
      }

   }

   /**
    * Polls the queue until it is empty, handling one response per pass; the continue statements
    * send control back to the emptiness check, and the final return is reached only when size is
    * 0.
    */
   private void processResponses() {
      while(true) {
         if (this.responseQueue.size() != 0) {
            O2GResponse response;
            // Market data snapshots are only logged, one line per bar and then the last bar's time
            // and volume, with times converted to local time.
            if ((response = (O2GResponse)this.responseQueue.poll()).getType() == O2GResponseType.MARKET_DATA_SNAPSHOT) {
               O2GResponseReaderFactory snapshotReaderFactory = this.session.getResponseReaderFactory();
               O2GMarketDataSnapshotResponseReader snapshotReader = snapshotReaderFactory.createMarketDataSnapshotReader(response);
               O2GTimeConverter timeConverter = this.session.getTimeConverter();

               for(int index = 0; index < snapshotReader.size(); ++index) {
                  Calendar barTime = timeConverter.convert(snapshotReader.getDate(index), O2GTimeConverterTimeZone.LOCAL);
                  this.logger.log("Date={0},BidOpen={1},BidHigh={2},BidLow={3},BidClose={4},AskOpen={5},AskHigh={6},AskLow={7},AskClose={8}", barTime.getTime(), snapshotReader.getBidOpen(index), snapshotReader.getBidHigh(index), snapshotReader.getBidLow(index), snapshotReader.getBidClose(index), snapshotReader.getAskOpen(index), snapshotReader.getAskHigh(index), snapshotReader.getAskLow(index), snapshotReader.getAskClose(index));
               }

               Calendar lastBarTime = timeConverter.convert(snapshotReader.getLastBarTime(), O2GTimeConverterTimeZone.LOCAL);
               this.logger.log("LastMinute={0} Volume={1}", lastBarTime.getTime(), snapshotReader.getLastBarVolume());
               continue;
            }

            // A TABLES_UPDATES response can hold rows from several tables; each row is sent to its
            // own handler, and TRADES and CLOSED_TRADES also pass the update type.
            if (response.getType() == O2GResponseType.TABLES_UPDATES) {
               O2GResponseReaderFactory updatesReaderFactory;
               O2GTablesUpdatesReader updatesReader;
               if ((updatesReaderFactory = this.session.getResponseReaderFactory()) != null && (updatesReader = updatesReaderFactory.createTablesUpdatesReader(response)) != null) {
                  for(int index = 0; index < updatesReader.size(); ++index) {
                     O2GTableType updateTable;
                     // Rows of unknown table type are skipped entirely.
                     if ((updateTable = updatesReader.getUpdateTable(index)) != O2GTableType.TABLE_UNKNOWN) {
                        O2GTableUpdateType updateType = updatesReader.getUpdateType(index);
                        // Offer rows are left out of this log line; every other table's action is
                        // logged.
                        if (!updateTable.equals(O2GTableType.OFFERS)) {
                           this.logger.log("Action={0} Table={1}", updateType, updateTable);
                        }

                        switch(updateTable) {
                           case OFFERS:
                              this.onOfferUpdate(updatesReader.getOfferRow(index));
                              break;
                           case ACCOUNTS:
                              this.onAccountUpdate(updatesReader.getAccountRow(index));
                              break;
                           case ORDERS:
                              this.onOrderUpdate(updatesReader.getOrderRow(index));
                              break;
                           case TRADES:
                              this.onTradeUpdate(updatesReader.getTradeRow(index), updateType);
                              break;
                           case CLOSED_TRADES:
                              this.onClosedTradeUpdate(updatesReader.getClosedTradeRow(index), updateType);
                              break;
                           case MESSAGES:
                              this.onMessage(updatesReader.getMessageRow(index));
                              break;
                           default:
                              break;
                        }
                     }
                  }
               }
            } else if (response.getType() == O2GResponseType.GET_ORDERS) {
               O2GResponseReaderFactory ordersReaderFactory;
               O2GOrdersTableResponseReader ordersReader;
               if ((ordersReaderFactory = this.session.getResponseReaderFactory()) != null && (ordersReader = ordersReaderFactory.createOrdersTableReader(response)) != null) {
                  this.logger.log("orders={0}", ordersReader.size());

                  for(int index = 0; index < ordersReader.size(); ++index) {
                     O2GOrderRow order = ordersReader.getRow(index);
                     this.onOrderUpdate(order);
                  }
               }
            } else if (response.getType() != O2GResponseType.CREATE_ORDER_RESPONSE) {
               if (response.getType() == O2GResponseType.GET_TRADES) {
                  O2GResponseReaderFactory tradesReaderFactory;
                  O2GTradesTableResponseReader tradesReader;
                  if ((tradesReaderFactory = this.session.getResponseReaderFactory()) != null && (tradesReader = tradesReaderFactory.createTradesTableReader(response)) != null) {
                     this.logger.log("trades={0}", tradesReader.size());

                     for(int index = 0; index < tradesReader.size(); ++index) {
                        O2GTradeRow trade = tradesReader.getRow(index);
                        // Refresh rows are passed as INSERT so that a trade id not yet cached
                        // counts as new and can still be reported as an execution.
                        this.onTradeUpdate(trade, O2GTableUpdateType.INSERT);
                     }
                  }
               } else if (response.getType() == O2GResponseType.GET_CLOSED_TRADES) {
                  O2GResponseReaderFactory closedTradesReaderFactory;
                  O2GClosedTradesTableResponseReader closedTradesReader;
                  if ((closedTradesReaderFactory = this.session.getResponseReaderFactory()) != null && (closedTradesReader = closedTradesReaderFactory.createClosedTradesTableReader(response)) != null) {
                     this.logger.log("closedTrades={0}", closedTradesReader.size());

                     for(int index = 0; index < closedTradesReader.size(); ++index) {
                        O2GClosedTradeRow closedTrade = closedTradesReader.getRow(index);
                        // Closed trades from the refresh are likewise treated as inserts, so any
                        // closed today are reported.
                        this.onClosedTradeUpdate(closedTrade, O2GTableUpdateType.INSERT);
                     }
                  }
               }
            }
            continue;
         }

         return;
      }
   }

   /**
    * Only instruments found in Main.offersByKey and marked subscribed are updated; other offers
    * are dropped silently.
    */
   private void onOfferUpdate(O2GOfferRow offer) {
      String instrumentName = offer.getInstrument();
      Instrument instrument;
      if ((instrument = Main.offersByKey.get(instrumentName)) != null && instrument.subscribed) {
         try {
            // The new row is stored while holding the row's own lock; the stored row is the source
            // of each instrument's digits used in price formatting elsewhere in this class.
            synchronized(offer) {
               instrument.offer = offer;
            }

            this.bidRates[0] = offer.getBid();
            this.askRates[0] = offer.getAsk();
            this.bidAmounts[0] = 1.0D;
            this.askAmounts[0] = 1.0D;
            // A zero bid or ask skips publishing, but the row has already been stored on the
            // instrument.
            if (Double.compare(this.bidRates[0], 0.0D) == 0 || Double.compare(this.askRates[0], 0.0D) == 0) {
               return;
            }

            Main.publishRates(instrumentName, this.bidRates, this.askRates, this.bidAmounts, this.askAmounts);
         } catch (Exception e) {
            this.logger.log("onUpdateOffersErr[" + instrument.symbol + "] " + e);
         }

      }
   }

   /**
    * Builds and queues one account message per row; with several accounts, Main.accountId and
    * Main.reportUrl end up holding the last row handled.
    */
   private void onAccountUpdate(O2GAccountRow account) {
      // Leverage is 200 unless the leverage profile id equals one of the two listed values, in
      // which case it is 50.
      int leverage = 200;
      if (account.getLeverageProfileID().equals("1382") || account.getLeverageProfileID().equals("29683")) {
         leverage = 50;
      }

      // The 76 field is leverage times balance: a balance of 2000 at leverage 50 gives 100000,
      // formatted to 2 digits.
      accountUpdateMessage = "%ACCUPD,31=" + account.getAccountID() + ",15=" + this.baseCurrency + ",101=XCM,106=XCM,73=" + Main.formatPrice(leverage, 2) + ",76=" + Main.formatPrice(leverage * account.getBalance(), 2) + ",78=" + Main.formatPrice(account.getBalance(), 2);
      Main.accountId = account.getAccountID();
      Main.reportUrl = Main.session.getReportURL(account, null, null, "html", "", "", 0);
      Main.messageSender.enqueue(accountUpdateMessage);
      // The warning is triggered when maintenance type is "Y" or the base unit size is not 1000;
      // it is built once, and Main is expected to read hedgingWarning.
      if (!hedgingWarned && (account.getMaintenanceType().equals("Y") || account.getBaseUnitSize() != 1000)) {
         hedgingWarned = true;
         hedgingWarning = "[HedgingStatus=" + account.getMaintenanceType() + ", BaseUnitSize=" + account.getBaseUnitSize() + "]\n\ntymoraPRO requires FXCM accounts to have HEDGING DISABLED,\nwith a Forex BaseUnitSize of 1000.\n\nPlease request these account adjustments from your FXCM\naccount representative before placing any trades.\n";
      }

      this.logger.log("AccountID={0} AccountName={1} AccountKind={2} AccountLimit={3} Balance={4} NonTradableEquity={5} M2MEquity={6} UsedMargin={7} UsedMargin3={8} MarginCallFlag={9} LastMarginCallDate={10} MaintenanceType={11} AmountLimit={12} MaintenanceFlag={13} BaseUnitSize={14} LeverageProfileID={15} ManagerAccountID={16}", account.getAccountID(), account.getAccountName(), account.getAccountKind(), account.getAmountLimit(), account.getBalance(), account.getNonTradeEquity(), account.getM2MEquity(), account.getUsedMargin(), account.getUsedMargin3(), account.getMarginCallFlag(), account.getLastMarginCallDate(), account.getMaintenanceType(), account.getAmountLimit(), account.getMaintenanceFlag(), account.getBaseUnitSize(), account.getLeverageProfileID(), account.getManagerAccountID());
   }

   // Looks up the order state by request id, or by order id when no request id is given
   public static OrderRequest getOrCreateOrderState(String requestId, String symbol, String orderId, String requestTxt) {
      OrderRequest state;
      if (!requestId.isEmpty()) {
         state = (OrderRequest)orderStates.get(requestId);
      } else {
         if (orderId.isEmpty()) {
            return null;
         }

         state = (OrderRequest)orderStates.get(orderId);
      }

      if (state == null) {
         state = new OrderRequest();
         state.closed = false;
         state.fullyFilled = false;
         if (!requestId.isEmpty()) {
            orderStates.put(requestId, state);
         } else {
            orderStates.put(orderId, state);
         }

         state.orderId = "";
         state.requestTxt = "";
         state.symbol = "";
         state.originQty = 0;
         state.filledQty = 0;
         state.remainingQty = 0;
      }

      if (!orderId.isEmpty() && state.orderId.isEmpty()) {
         state.orderId = orderId;
      }

      if (!requestTxt.isEmpty() && state.requestTxt.isEmpty()) {
         state.requestTxt = requestTxt;
      }

      if (!symbol.isEmpty() && state.symbol.isEmpty()) {
         state.symbol = symbol;
      }

      return state;
   }

   /**
    * Returns the order message, or "" when the order should not be reported. It both reads and
    * updates the order's tracked state, so calling it again for the same row can give a different
    * result.
    */
   private static String formatOrder(O2GOrderRow order) {
      Instrument instrument;
      // Orders for an offer not in Main.offersByKey and orders with a contingent order id are not
      // reported.
      if ((instrument = Main.offersByKey.get(order.getOfferID())) == null) {
         return "";
      } else if (!order.getContingentOrderID().isEmpty()) {
         return "";
      } else {
         String symbol = instrument.symbol;
         String buySell = order.getBuySell();
         String trailingField = "";
         String limitPrice = "";
         String sideField = "";
         String broker = "FXCM";
         String statusText = "";
         String orderType = "MKT";
         // Only types "L" and "LE" become LMT; every other type is reported as MKT.
         if (order.getType().equals("L") || order.getType().equals("LE")) {
            orderType = "LMT";
         }

         String orderId;
         // Empty order ids and request texts are sent as "0".
         if (!order.getOrderID().isEmpty()) {
            orderId = order.getOrderID();
         } else {
            orderId = "0";
         }

         String requestTxt;
         if (!order.getRequestTXT().isEmpty()) {
            requestTxt = order.getRequestTXT();
         } else {
            requestTxt = "0";
         }

         String timeInForce = order.getTimeInForce();
         String rate = Main.formatPrice(order.getRate(), instrument.offer.getDigits());
         // Amounts are divided by 1000, with integer division, into the quantities used in
         // messages: an origin amount of 25000 gives 25.
         int originQty = order.getOriginAmount() / 1000;
         int remainingQty;
         // Remaining quantity: 0 when some amount is filled but amount still equals origin; the
         // full origin when nothing is filled; otherwise amount/1000. Example: origin 10000,
         // amount 4000, filled 6000 gives 4.
         if (order.getFilledAmount() != 0 && Integer.compare(order.getOriginAmount(), order.getAmount()) == 0) {
            remainingQty = 0;
         } else if (order.getFilledAmount() == 0) {
            remainingQty = originQty;
         } else {
            remainingQty = order.getAmount() / 1000;
         }

         String originQtyText = Integer.toString(originQty);
         String remainingQtyText = Integer.toString(remainingQty);
         // Status "F" becomes DONE when nothing remains and FILLED otherwise. P, W, E and S become
         // OPENED, and C, R and T become CANCELED. Any other letter leaves the text empty, so
         // status reads ",X" and counts as closed below.
         if (order.getStatus().equals("F") && remainingQty == 0) {
            statusText = "3,DONE";
         } else if (order.getStatus().equals("F")) {
            statusText = "2,FILLED";
         } else if (order.getStatus().equals("P")) {
            statusText = "1,OPENED";
         } else if (order.getStatus().equals("W")) {
            statusText = "1,OPENED";
         } else if (order.getStatus().equals("E")) {
            statusText = "1,OPENED";
         } else if (order.getStatus().equals("S")) {
            statusText = "1,OPENED";
         } else if (order.getStatus().equals("C")) {
            statusText = "4,CANCELED";
         } else if (order.getStatus().equals("R")) {
            statusText = "4,CANCELED";
         } else if (order.getStatus().equals("T")) {
            statusText = "4,CANCELED";
         }

         String status = statusText + "," + order.getStatus();
         // The first call attaches order id, symbol and request text to the entry under the
         // order's request id. The second call gets, or creates, the entry keyed by order id,
         // which is the one checked and updated here.
         getOrCreateOrderState(order.getRequestID(), symbol, orderId, requestTxt);
         OrderRequest state;
         // Once an order has been reported in a non-open status, its entry is closed and every
         // later row for it is suppressed.
         if ((state = getOrCreateOrderState("", symbol, orderId, requestTxt)).closed) {
            return "";
         } else if (state.originQty == originQty && remainingQty > state.remainingQty) {
            return "";
         } else {
            state.originQty = originQty;
            state.remainingQty = remainingQty;
            // Closed means any status other than the OPENED group, because only OPENED starts with
            // "1".
            state.closed = !status.startsWith("1");
            // After executions have filled the whole origin quantity, further open-status rows are
            // suppressed, but the final closing status still goes out.
            if (state.fullyFilled && !state.closed) {
               return "";
            } else {
               // The side, limit-price and trailing slots are always empty here; the order's rate
               // goes in 36=, and 51= and 50= both carry the order id.
               return "%ORD," + symbol + ",33=" + buySell + "," + sideField + ",51=" + orderId + ",50=" + orderId + ",44=" + limitPrice + ",35=" + orderType + ",38=" + timeInForce + ",34=" + originQtyText + ",36=" + rate + "," + trailingField + ",29=" + broker + ",54=" + remainingQtyText + ",99=" + requestTxt + ",48=" + Main.dayStamp + ",49=" + Main.timeStamp + ",999=" + status;
            }
         }
      }
   }

   /**
    * Caches the row, queues its message if formatOrder returns one, and logs every field whether
    * or not a message was sent.
    */
   private void onOrderUpdate(O2GOrderRow order) {
      ordersById.put(order.getOrderID(), order);
      // Only request texts containing "_" are indexed; orders submitted with other custom ids
      // cannot be found by request text in cancelOrder or submitOrder.
      if (order.getRequestTXT().contains("_")) {
         ordersByRequestTxt.put(order.getRequestTXT(), order);
      }

      String orderMessage;
      if (!(orderMessage = formatOrder(order)).isEmpty()) {
         Main.messageSender.enqueue(orderMessage);
      }

      this.logger.log("OrderID={0} OfferID={1} TradeID={2} AccountID={3} AccountName={4} AccountKind={5} Amount={6} BuySell={7} Rate={8} RateMin={9} RateMax={10} ExecutionRate={11} TimeInForce={12} LifeTime={13} Status={14} StatusTime={15} Type={16} NetQuantity={17} TrailStep={18} TrailRate={19} PegType={20} PegOffset={21} ContingentOrderID={22} WorkingIndicator={23} ContingencyType={24} PrimaryID={25} OriginAmount={26} FilledAmount={27} RequestID={28} RequestTXT={29} ExpireDate={30} ValueDate={31} Parties={32}", order.getOrderID(), order.getOfferID(), order.getTradeID(), order.getAccountID(), order.getAccountName(), order.getAccountKind(), order.getAmount(), order.getBuySell(), order.getRate(), order.getRateMin(), order.getRateMax(), order.getExecutionRate(), order.getTimeInForce(), order.getLifetime(), order.getStatus(), order.getStatusTime().getTime(), order.getType(), order.getNetQuantity(), order.getTrailStep(), order.getTrailRate(), order.getPegType(), order.getPegOffset(), order.getContingentOrderID(), order.getWorkingIndicator(), order.getContingencyType(), order.getPrimaryID(), order.getOriginAmount(), order.getFilledAmount(), order.getRequestID(), order.getRequestTXT(), order.getParties(), order.getExpireDate().getTime(), order.getValueDate());
   }

   /**
    * Treats a trade as new only when it is not deleted, has non-zero used margin, is not an UPDATE
    * and is not already cached. Only new trades are cached and can produce an execution message.
    */
   private void onTradeUpdate(O2GTradeRow trade, O2GTableUpdateType updateType) {
      boolean isNew = true;
      // A DELETE or zero used margin removes the trade from the open-trade cache, so
      // buildPositionMessage stops counting it.
      if (updateType.equals(O2GTableUpdateType.DELETE) || trade.getUsedMargin() == 0.0D) {
         tradesById.remove(trade.getTradeID());
         isNew = false;
      }

      if (updateType.equals(O2GTableUpdateType.UPDATE) || tradesById.get(trade.getTradeID()) != null) {
         isNew = false;
      }

      if (isNew) {
         tradesById.put(trade.getTradeID(), trade);
         String execution;
         // Trades with a non-empty TradeIDOrigin are cached but not reported as executions.
         if (!trade.getTradeIDOrigin().equals("")) {
            execution = "";
         } else {
            // Only trades opened on the current New York date are reported: an open time on 14
            // March gives 314, which must equal Main.dayStamp.
            if (Integer.parseInt(dateFormat.format(trade.getOpenTime().getTime())) != Main.dayStamp) {
               execution = "";
            } else {
               Instrument instrument;
               if ((instrument = Main.offersByKey.get(trade.getOfferID())) == null) {
                  execution = "";
               } else {
                  String symbol = instrument.symbol;
                  String buySell = trade.getBuySell();
                  String openOrderId;
                  if (!trade.getOpenOrderID().isEmpty()) {
                     openOrderId = trade.getOpenOrderID();
                  } else {
                     openOrderId = "0";
                  }

                  String openOrderRequestTxt;
                  if (!trade.getOpenOrderRequestTXT().isEmpty()) {
                     openOrderRequestTxt = trade.getOpenOrderRequestTXT();
                  } else {
                     openOrderRequestTxt = "0";
                  }

                  String openRate = Main.formatPrice(trade.getOpenRate(), instrument.offer.getDigits());
                  int remainingQty = 0;
                  O2GOrderRow openOrder;
                  // Remaining quantity comes from the cached opening order, or stays 0 when that
                  // order is not cached. Example: origin 10000, amount 6000 with some fill, trade
                  // amount 2000 gives 6 - 2 = 4; with no fill it gives 10 - 2 = 8. The result is
                  // clamped at 0.
                  if ((openOrder = (O2GOrderRow)ordersById.get(trade.getOpenOrderID())) != null) {
                     int originQty = openOrder.getOriginAmount() / 1000;
                     if (openOrder.getFilledAmount() == 0) {
                        remainingQty = originQty;
                     } else {
                        remainingQty = openOrder.getAmount() / 1000;
                     }

                     if (originQty >= remainingQty) {
                        remainingQty -= trade.getAmount() / 1000;
                     }

                     if (remainingQty < 0) {
                        remainingQty = 0;
                     }
                  }

                  int filledQty = trade.getAmount() / 1000;
                  String filledQtyText = Long.toString(filledQty);
                  OrderRequest state;
                  // Fills are added only while below the origin recorded by formatOrder. An entry
                  // that formatOrder never updated has origin 0, so it is marked fully filled at
                  // once.
                  if ((state = getOrCreateOrderState("", symbol, openOrderId, openOrderRequestTxt)).filledQty < state.originQty) {
                     state.filledQty += filledQty;
                  }

                  if (state.filledQty >= state.originQty) {
                     // fullyFilled makes formatOrder suppress later open-status rows for this
                     // order.
                     state.fullyFilled = true;
                  }

                  String remainingQtyText = Integer.toString(remainingQty);
                  String tradeId = trade.getTradeID();
                  // The execution id in 45= is the trade id itself, and the opening order id is
                  // used for both 51= and 50=.
                  execution = "%EXC," + symbol + ",88=" + buySell + ",998=5,CS_EXECUTION,51=" + openOrderId + ",50=" + openOrderId + ",45=" + tradeId + ",52=" + filledQtyText + ",53=" + openRate + ",57=FXCM,54=" + remainingQtyText + ",99=" + openOrderRequestTxt + ",48=" + Main.dayStamp + ",49=" + Main.timeStamp + ",999=STATUS_NONE";
               }
            }
         }

         // Every branch that skips reporting assigns the "" literal, so this comparison separates
         // those branches from a built message.
         if (execution != "") {
            Main.messageSender.enqueue(execution);
            // Each reported execution is also added to Main.executions, separated by newlines. The
            // lock is taken on the current string object, which changes each time the field is
            // reassigned.
            synchronized(Main.executions) {
               if (Main.executions.isEmpty()) {
                  Main.executions = execution;
               } else {
                  Main.executions = Main.executions + "\n" + execution;
               }
            }
         }
      }

      this.logger.log("TradeID ={0} OfferID={1} AccountID={2} AccountName={3} AccountKind={4} BuySell={5} Commission={6} RollInt={7} Amount={8} Open={9} OpenOrderID={10} OpenOrderReqID={11} RequestTXT={12} QuoteID={13} OpenTime={14} UsedMargin={15} TradeIDOrigin={16} Parties={17}", trade.getTradeID(), trade.getOfferID(), trade.getAccountID(), trade.getAccountName(), trade.getAccountKind(), trade.getBuySell(), trade.getCommission(), trade.getRolloverInterest(), trade.getAmount(), trade.getOpenRate(), trade.getOpenOrderID(), trade.getOpenOrderReqID(), trade.getOpenOrderRequestTXT(), trade.getOpenQuoteID(), trade.getOpenTime().getTime(), trade.getUsedMargin(), trade.getTradeIDOrigin(), trade.getParties());
   }

   /**
    * Always removes the trade from the open-trade cache first, even for UPDATE and DELETE rows.
    * Only insert rows, including refresh rows, can be reported.
    */
   private void onClosedTradeUpdate(O2GClosedTradeRow closedTrade, O2GTableUpdateType updateType) {
      boolean isNew = true;
      tradesById.remove(closedTrade.getTradeID());
      if (updateType.equals(O2GTableUpdateType.DELETE) || updateType.equals(O2GTableUpdateType.UPDATE)) {
         isNew = false;
      }

      if (isNew) {
         // The cache key and the execution id both append "0" to the trade id, keeping the closing
         // execution id different from the opening one, which used the bare trade id.
         closedTradesById.put(closedTrade.getTradeID() + "0", closedTrade);
         String execution;
         // As with openings, only trades closed on the current New York date are reported.
         if (Integer.parseInt(dateFormat.format(closedTrade.getCloseTime().getTime())) != Main.dayStamp) {
            execution = "";
         } else {
            Instrument instrument;
            if ((instrument = Main.offersByKey.get(closedTrade.getOfferID())) == null) {
               execution = "";
            } else {
               String symbol = instrument.symbol;
               // The closing execution is on the opposite side of the trade
               String closeSide;
               if (closedTrade.getBuySell().equals("B")) {
                  closeSide = "S";
               } else {
                  closeSide = "B";
               }

               String closeOrderId;
               if (!closedTrade.getCloseOrderID().isEmpty()) {
                  closeOrderId = closedTrade.getCloseOrderID();
               } else {
                  closeOrderId = "0";
               }

               String closeOrderRequestTxt;
               if (!closedTrade.getCloseOrderRequestTXT().isEmpty()) {
                  closeOrderRequestTxt = closedTrade.getCloseOrderRequestTXT();
               } else {
                  closeOrderRequestTxt = "0";
               }

               String closeRate = Main.formatPrice(closedTrade.getCloseRate(), instrument.offer.getDigits());
               int remainingQty = 0;
               O2GOrderRow closeOrder;
               // Remaining quantity is derived from the cached close order the same way as for
               // openings, and stays 0 when that order is not cached.
               if ((closeOrder = (O2GOrderRow)ordersById.get(closedTrade.getCloseOrderID())) != null) {
                  int originQty = closeOrder.getOriginAmount() / 1000;
                  if (closeOrder.getFilledAmount() == 0) {
                     remainingQty = originQty;
                  } else {
                     remainingQty = closeOrder.getAmount() / 1000;
                  }

                  if (originQty >= remainingQty) {
                     remainingQty -= closedTrade.getAmount() / 1000;
                  }

                  if (remainingQty < 0) {
                     remainingQty = 0;
                  }
               }

               int filledQty = closedTrade.getAmount() / 1000;
               String filledQtyText = Long.toString(filledQty);
               OrderRequest state;
               // Fill accounting uses the entry keyed by the close order id, so a closing order's
               // fills are tracked apart from its opening order.
               if ((state = getOrCreateOrderState("", symbol, closeOrderId, closeOrderRequestTxt)).filledQty < state.originQty) {
                  state.filledQty += filledQty;
               }

               if (state.filledQty >= state.originQty) {
                  state.fullyFilled = true;
               }

               String remainingQtyText = Integer.toString(remainingQty);
               String executionId = closedTrade.getTradeID() + "0";
               execution = "%EXC," + symbol + ",88=" + closeSide + ",998=5,CS_EXECUTION,51=" + closeOrderId + ",50=" + closeOrderId + ",45=" + executionId + ",52=" + filledQtyText + ",53=" + closeRate + ",57=FXCM,54=" + remainingQtyText + ",99=" + closeOrderRequestTxt + ",48=" + Main.dayStamp + ",49=" + Main.timeStamp + ",999=STATUS_NONE";
            }
         }

         // Closing executions are queued and added to Main.executions the same way as openings.
         if (execution != "") {
            Main.messageSender.enqueue(execution);
            synchronized(Main.executions) {
               if (Main.executions.isEmpty()) {
                  Main.executions = execution;
               } else {
                  Main.executions = Main.executions + "\n" + execution;
               }
            }
         }
      }

      this.logger.log("TradeID={0} OfferID={1} AccountID={2} AccountName={3} AccountKind={4} BuySell={5} CloseRate={6} CloseOrderID={7} CloseOrderReqID={8} CloseOrderRequestTXT={9} CloseQuoteID={10} CloseOrderParties={11} CloseTime={12} Commission={13} GrossPL={14} RolloverInterest={15} Amount={16} OpenRate={17} OpenOrderID={18} OpenOrderReqID={19} OpenOrderRequestTXT={20} OpenQuoteID={21} OpenOrderParties={22} TradeIDOrigin={23} TradeIDRemain={24} ValueDate={25}", closedTrade.getTradeID(), closedTrade.getOfferID(), closedTrade.getAccountID(), closedTrade.getAccountName(), closedTrade.getAccountKind(), closedTrade.getBuySell(), closedTrade.getCloseRate(), closedTrade.getCloseOrderID(), closedTrade.getCloseOrderReqID(), closedTrade.getCloseOrderRequestTXT(), closedTrade.getCloseQuoteID(), closedTrade.getCloseOrderParties(), closedTrade.getCloseTime().getTime(), closedTrade.getCommission(), closedTrade.getGrossPL(), closedTrade.getRolloverInterest(), closedTrade.getAmount(), closedTrade.getOpenRate(), closedTrade.getOpenOrderID(), closedTrade.getOpenOrderReqID(), closedTrade.getOpenOrderRequestTXT(), closedTrade.getOpenQuoteID(), closedTrade.getOpenOrderParties(), closedTrade.getTradeIDOrigin(), closedTrade.getTradeIDRemain(), closedTrade.getValueDate());
   }

   /**
    * Messages that are HTML fragments or have feature "4" or "6" are only logged. All others are
    * forwarded as "~MSG,subject: text", with newlines replaced by " -- ".
    */
   private void onMessage(O2GMessageRow message) {
      if (!message.getHTMLFragmentFlag() && !message.getFeature().equals("4") && !message.getFeature().equals("6")) {
         String text = message.getSubject() + ": " + message.getText();
         text = text.replace("\n", " -- ");
         Main.messageSender.enqueue("~MSG," + text);
         // For feature "5" text containing "Your order ", the first 11 characters, the length of
         // "Your order ", are dropped. The order id is what follows up to the next space; if there
         // is no space, substring throws and the exception is swallowed, so no rejection is sent.
         if (message.getFeature().equals("5") && text.contains("Your order ")) {
            try {
               String afterPrefix = text.substring(11);
               String orderId = afterPrefix.substring(0, afterPrefix.indexOf(" "));
               OrderRequest state;
               // With a non-empty order id this lookup never returns null. An id not seen before
               // creates a new entry whose symbol and request text are empty.
               if ((state = getOrCreateOrderState("", "", orderId, "")) != null) {
                  // Commas are removed so the reason cannot split the comma-separated message;
                  // text mentioning "Insufficient margin" gets the no-margin code.
                  String reason = text.replace(",", "");
                  String rejectCode = "REJECTED";
                  if (reason.contains("Insufficient margin")) {
                     rejectCode = "REJECT_NO_MARGIN";
                  }

                  Main.messageSender.enqueue("%AREJ," + state.symbol + ",1=" + rejectCode + ",51=" + state.orderId + ",99=" + state.requestTxt + ",30=" + reason);
               }
            } catch (Exception ignored) {
            }
         }
      }

      this.logger.log("MsgID={0} Feature={1} From={2} Subject={3} Type={4} Time={5} Text={6}", message.getMsgID(), message.getFeature(), message.getFrom(), message.getSubject(), message.getType(), message.getTime().getTime(), message.getText());
   }

   /**
    * Rebuilds per-instrument position and average price from the open trades. Main.buildingPositions
    * is true while this runs and is reset to false at the end, whatever it was before.
    */
   public static String buildPositionMessage() {
      Main.buildingPositions = true;
      Iterator instruments = Main.offersByKey.values().iterator();

      Instrument instrument;
      while(instruments.hasNext()) {
         (instrument = (Instrument)instruments.next()).position = 0.0D;
         instrument.avgPrice = 0.0D;
         instrument.reported = false;
      }

      Iterator trades = tradesById.values().iterator();

      while(trades.hasNext()) {
         O2GTradeRow trade;
         // Trades with zero amount or an offer id missing from Main.offersByKey are skipped; a
         // trade on an unsubscribed symbol triggers a subscription.
         if ((trade = (O2GTradeRow)trades.next()).getAmount() != 0 && (instrument = Main.offersByKey.get(trade.getOfferID())) != null) {
            String symbol = instrument.symbol;
            if (!Main.subscribedNames.contains(symbol)) {
               Main.subscribeOffer(symbol);
            }

            double quantity;
            if (!trade.getBuySell().equals("B")) {
               // Sells count as negative quantity. Amounts are converted to lots with
               // instrument.contractSize.
               quantity = -1 * trade.getAmount() / instrument.contractSize;
            } else {
               quantity = trade.getAmount() / instrument.contractSize;
            }

            // The average is weighted by absolute quantity. Buying 2 lots at 1.10 and then 1 lot
            // at 1.13 gives (1.10*2 + 1.13*1)/3 = 1.11. Because absolute values are used, sells
            // also pull the average toward their open rate.
            if (Double.compare(instrument.avgPrice, 0.0D) == 0) {
               instrument.avgPrice = trade.getOpenRate();
            } else {
               instrument.avgPrice = (instrument.avgPrice * Math.abs(instrument.position) + trade.getOpenRate() * Math.abs(quantity)) / (Math.abs(instrument.position) + Math.abs(quantity));
            }

            instrument.position += quantity;
            // hasPosition is set here but not cleared in this method, so an instrument that once
            // had trades is still listed, with position 0, after they close.
            instrument.hasPosition = true;
         }
      }

      String positions = "%POS,";
      instruments = Main.offersByKey.values().iterator();

      while(instruments.hasNext()) {
         // reported is cleared at the start and set for every instrument here, so an Instrument
         // reached through more than one key is listed only once. The position is cast to int,
         // which truncates, for example 1.5 becomes 1.
         if (!(instrument = (Instrument)instruments.next()).reported && instrument.hasPosition) {
            positions = positions + instrument.symbol + "," + (int)instrument.position + "," + Main.formatPrice(instrument.avgPrice, instrument.offer.getDigits()) + ",";
         }

         instrument.reported = true;
      }

      Main.buildingPositions = false;
      return positions;
   }

   /**
    * Joins the non-empty formatOrder results with newlines. Because formatOrder updates order
    * state, a closed order appears in at most one call. An open order with unchanged quantities is
    * listed again on each call.
    */
   public static String buildOpenOrdersMessage() {
      String orders = "";
      Iterator iterator = ordersById.values().iterator();

      while(iterator.hasNext()) {
         O2GOrderRow order = (O2GOrderRow)iterator.next();
         String orderMessage;
         if (!(orderMessage = formatOrder(order)).isEmpty()) {
            if (!orders.isEmpty()) {
               orders = orders + "\n";
            }

            orders = orders + orderMessage;
         }
      }

      return orders;
   }

   /**
    * Does nothing when the session has no request factory. The key is tried first as an order id
    * and then as a request text.
    */
   public final void cancelOrder(String orderKey) {
      O2GRequestFactory requestFactory;
      if ((requestFactory = this.session.getRequestFactory()) != null) {
         O2GOrderRow order;
         if ((order = (O2GOrderRow)ordersById.get(orderKey)) == null) {
            order = (O2GOrderRow)ordersByRequestTxt.get(orderKey);
         }

         if (order != null) {
            O2GValueMap valueMap;
            (valueMap = requestFactory.createValueMap()).setString(O2GRequestParamsEnum.COMMAND, "DeleteOrder");
            valueMap.setString(O2GRequestParamsEnum.ORDER_ID, order.getOrderID());
            valueMap.setString(O2GRequestParamsEnum.ACCOUNT_ID, order.getAccountID());
            O2GRequest request = requestFactory.createOrderRequest(valueMap);
            this.session.sendRequest(request);

            try {
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }
         } else {
            // An unknown key is rejected as already dead, with the key in both the 51= and 99=
            // fields.
            Main.messageSender.enqueue("%REJ,1=ORDERDEAD,51=" + orderKey + ",99=" + orderKey + ",30=ORDER ALREADY DEAD");
         }
      }

   }

   // A custom id starting with "*" edits the existing order with that id
   public final void submitOrder(String customId, String symbolKey, String side, String quantity, String orderType, String price, String timeInForce) {
      Instrument instrument;
      if ((instrument = Main.offersByKey.get(symbolKey)) == null) {
         return;
      }

      boolean isEdit = false;
      String editOrderId = "";
      if (customId.startsWith("*")) {
         isEdit = true;
         customId = customId.substring(1);
         O2GOrderRow existingOrder;
         // An edit needs a cached order under this request text that already has an order id;
         // otherwise the call returns without sending anything.
         if ((existingOrder = (O2GOrderRow)ordersByRequestTxt.get(customId)) == null || existingOrder.getOrderID().isEmpty()) {
            return;
         }

         OrderRequest state;
         // Edits to an order already reported closed are rejected as dead.
         if ((state = getOrCreateOrderState("", "", existingOrder.getOrderID(), "")).closed) {
            Main.messageSender.enqueue("%REJ," + state.symbol + ",1=ORDERDEAD,51=" + state.orderId + ",99=" + state.requestTxt + ",30=ORDER ALREADY DEAD");
            return;
         }

         editOrderId = state.orderId;
      } else if (ordersByRequestTxt.get(customId) != null) {
         return;
      }

      double rate = 0.0D;
      int amount = 0;

      try {
         // Price is parsed only when digits is non-zero; a parse failure leaves the rate at 0.
         if (Double.compare(instrument.digits, 0.0D) != 0) {
            rate = Main.roundToDigits(Double.parseDouble(price), instrument.digits);
         }
      } catch (Exception ignored) {
      }

      // Buys are capped at maxRate and sells raised to minRate, each only when that bound is
      // non-zero. A buy at 1.2500 with maxRate 1.2400 is sent at 1.2400.
      if (side.substring(0, 1).equals("B") && Double.compare(instrument.maxRate, 0.0D) != 0 && Double.compare(rate, instrument.maxRate) > 0) {
         rate = instrument.maxRate;
      } else if (side.substring(0, 1).equals("S") && Double.compare(instrument.minRate, 0.0D) != 0 && Double.compare(rate, instrument.minRate) < 0) {
         rate = instrument.minRate;
      }

      try {
         // Quantity is in lots, converted with contractSize. An unparsable quantity leaves the amount
         // at 0.
         amount = (int)(Integer.parseInt(quantity) * instrument.contractSize);
      } catch (Exception ignored) {
      }

      O2GRequestFactory requestFactory;
      if ((requestFactory = this.session.getRequestFactory()) != null) {
         O2GValueMap valueMap = requestFactory.createValueMap();
         // New orders use type OM for MKT and LE for anything else. An edit sends only order id,
         // account, rate and amount, so side, type and time in force stay as they were.
         if (!isEdit) {
            valueMap.setString(O2GRequestParamsEnum.COMMAND, "CreateOrder");
            if (orderType.equals("MKT")) {
               valueMap.setString(O2GRequestParamsEnum.ORDER_TYPE, "OM");
            } else {
               valueMap.setString(O2GRequestParamsEnum.ORDER_TYPE, "LE");
            }

            valueMap.setString(O2GRequestParamsEnum.ACCOUNT_ID, Main.accountId);
            valueMap.setString(O2GRequestParamsEnum.OFFER_ID, instrument.offer.getOfferID());
            valueMap.setString(O2GRequestParamsEnum.BUY_SELL, side.substring(0, 1));
            valueMap.setDouble(O2GRequestParamsEnum.RATE, rate);
            valueMap.setInt(O2GRequestParamsEnum.AMOUNT, amount);
            valueMap.setString(O2GRequestParamsEnum.CUSTOM_ID, customId);
            valueMap.setString(O2GRequestParamsEnum.TIME_IN_FORCE, timeInForce);
            valueMap.setString(O2GRequestParamsEnum.NET_QUANTITY, "N");
         } else {
            valueMap.setString(O2GRequestParamsEnum.COMMAND, "EditOrder");
            valueMap.setString(O2GRequestParamsEnum.ORDER_ID, editOrderId);
            valueMap.setString(O2GRequestParamsEnum.ACCOUNT_ID, Main.accountId);
            valueMap.setDouble(O2GRequestParamsEnum.RATE, rate);
            valueMap.setInt(O2GRequestParamsEnum.AMOUNT, amount);
         }

         O2GRequest request;
         if ((request = requestFactory.createOrderRequest(valueMap)) != null) {
            // State is stored under the new request id with the custom id as request text, so
            // later order rows with this request id attach their order id to it.
            getOrCreateOrderState(request.getRequestId(), instrument.symbol, "", customId);
            Main.logger.log("xmitOrder " + customId + " " + symbolKey + " " + request.getRequestId());
            this.session.sendRequest(request);

            try {
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }
         } else {
            Main.logger.log("xmitOrder " + customId + " " + symbolKey + " reqFailed [" + requestFactory.getLastError() + "]");
            String rejectCode = "REJECTED";
            String lastError;
            // If the error says "not available", the reject code is NOT_TRADEABLE. If the
            // instrument was subscribed more than 30 s ago, its rate bounds are cleared and it is
            // subscribed again.
            if ((lastError = requestFactory.getLastError()).contains("not available")) {
               rejectCode = "NOT_TRADEABLE";
               if (System.currentTimeMillis() - instrument.subscribeTime > 30000L) {
                  instrument.minRate = 0.0D;
                  instrument.maxRate = 0.0D;
                  Main.subscribedNames.remove(instrument.name);
                  Main.subscribeOffer(instrument.symbol);
               }
            }

            Main.messageSender.enqueue("%REJ," + symbolKey + ",1=" + rejectCode + ",51=" + customId + ",99=" + customId + ",30=" + lastError);
         }
      } else {
         Main.logger.log("xmitOrder " + customId + " " + symbolKey + " reqFactoryFailed");
      }

   }

   /**
    * Sends DeleteOrder for every cached order whose status is P, W, E or S, the statuses
    * formatOrder reports as OPENED. The cache itself is not changed; cancellations come back
    * through order updates.
    */
   public final void cancelPendingOrders() {
      O2GRequestFactory requestFactory = this.session.getRequestFactory();
      Iterator iterator = ordersById.values().iterator();

      while(iterator.hasNext()) {
         O2GOrderRow order = (O2GOrderRow)iterator.next();
         if (!order.getStatus().equals("P") && !order.getStatus().equals("W") && !order.getStatus().equals("E") && !order.getStatus().equals("S")) {
            continue;
         }

         O2GValueMap valueMap;
         (valueMap = requestFactory.createValueMap()).setString(O2GRequestParamsEnum.COMMAND, "DeleteOrder");
         valueMap.setString(O2GRequestParamsEnum.ORDER_ID, order.getOrderID());
         valueMap.setString(O2GRequestParamsEnum.ACCOUNT_ID, order.getAccountID());
         O2GRequest request = requestFactory.createOrderRequest(valueMap);
         this.session.sendRequest(request);

         try {
            Thread.sleep(50L);
         } catch (Exception ignored) {
         }
      }
   }

   static {
      // Caches and the formatter are created once per class load, before any constructor sets the
      // formatter's time zone.
      ordersById = new HashMap();
      tradesById = new HashMap();
      closedTradesById = new HashMap();
      ordersByRequestTxt = new HashMap();
      orderStates = new HashMap();
      dateFormat = new SimpleDateFormat("MMdd");
      pendingOrders = new ArrayList();
      hedgingWarned = false;
      hedgingWarning = "";
   }
}
