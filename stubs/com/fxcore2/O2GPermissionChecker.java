// Stand-in for the broker's ForexConnect API: which kinds of orders the account may place; the
// stand-in account may place them all.
package com.fxcore2;

public class O2GPermissionChecker
{
	O2GPermissionChecker() {}

	/**
	 * Every check is always enabled here, while ForexConnect answers per account and instrument.
	 */
	public O2GPermissionStatus canCreateMarketOpenOrder(String instrument) { return O2GPermissionStatus.PERMISSION_ENABLED; }
	public O2GPermissionStatus canCreateMarketCloseOrder(String instrument) { return O2GPermissionStatus.PERMISSION_ENABLED; }
	public O2GPermissionStatus canCreateEntryOrder(String instrument) { return O2GPermissionStatus.PERMISSION_ENABLED; }
	public O2GPermissionStatus canCreateStopLimitOrder(String instrument) { return O2GPermissionStatus.PERMISSION_ENABLED; }
	public O2GPermissionStatus canCreateNetCloseOrder(String instrument) { return O2GPermissionStatus.PERMISSION_ENABLED; }
	public O2GPermissionStatus canCreateNetStopLimitOrder(String instrument) { return O2GPermissionStatus.PERMISSION_ENABLED; }
}
