// Stand-in for the broker's ForexConnect API: the names of request parameters.
package com.fxcore2;

public enum O2GRequestParamsEnum
{
	COMMAND, ORDER_TYPE, ACCOUNT_ID, OFFER_ID, ORDER_ID, BUY_SELL, RATE, AMOUNT, CUSTOM_ID,
	TIME_IN_FORCE, NET_QUANTITY, SUBSCRIPTION_STATUS
}
