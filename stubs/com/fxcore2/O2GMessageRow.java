// Stand-in for the broker's ForexConnect API: a message of the MESSAGES table, a snapshot of the row when it was made.
package com.fxcore2;

import java.util.Calendar;
import java.util.Map;

public class O2GMessageRow extends BrokerRow
{
	O2GMessageRow(Map<String, Object> values) { super(values); }

	public String getMsgID() { return text("MsgID"); }
	public String getFeature() { return text("Feature"); }
	public String getFrom() { return text("From"); }
	public String getSubject() { return text("Subject"); }
	public String getType() { return text("Type"); }
	public Calendar getTime() { return time("Time"); }
	public String getText() { return text("Text"); }
	public boolean getHTMLFragmentFlag() { return flag("HTMLFragmentFlag"); }
}
