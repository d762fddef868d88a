// Stand-in for the broker's ForexConnect API: the parameters of an order or command request.
package com.fxcore2;

import java.util.EnumMap;

public class O2GValueMap
{
	final EnumMap<O2GRequestParamsEnum, Object> values = new EnumMap<O2GRequestParamsEnum, Object>(O2GRequestParamsEnum.class);

	O2GValueMap() {}

	public void setString(O2GRequestParamsEnum param, String value) { values.put(param, value); }
	public void setDouble(O2GRequestParamsEnum param, double value) { values.put(param, value); }
	public void setInt(O2GRequestParamsEnum param, int value) { values.put(param, value); }
}
