// Stand-in for the broker's ForexConnect API: the shared base of the table readers, which hand
// out the rows that a response holds.
package com.fxcore2;

class BrokerTableReader<T>
{
	private final O2GResponse response;

	BrokerTableReader(O2GResponse response)
	{
		this.response = response;
	}

	public int size() { return response.items.size(); }

	@SuppressWarnings("unchecked")
	public T getRow(int index) { return (T)response.items.get(index); }
}
