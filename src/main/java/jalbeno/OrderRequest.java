package jalbeno;

/**
 * What is known of one order, kept by request id and by order id.
 */
public final class OrderRequest
{
	/**
	 * Texts start empty rather than null.
	 */
	public String orderId = "";
	public String requestTxt = "";
	public String symbol = "";
	public int originQty = 0;
	public int filledQty = 0;
	public int remainingQty = 0;
	public boolean closed = false;
	public boolean fullyFilled = false;
}
