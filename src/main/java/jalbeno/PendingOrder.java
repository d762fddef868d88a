package jalbeno;

/**
 * A client order that waits in FxcmTradeHandler.pendingOrders for the instrument's first quote.
 */
public final class PendingOrder
{
	public String requestId = "";
	public String instrument = "";
	public String side = "";
	/**
	 * Quantity and price stay strings here; nothing is parsed or checked.
	 */
	public String quantity = "";
	public String orderType = "";
	public String price = "";
	public String flag = "";
	public String timeInForce = "";
	public long queuedAt = 0;
}
