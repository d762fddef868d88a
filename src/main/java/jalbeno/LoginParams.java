/*
 * Holds the six login values, set once by the constructor and only read through getters.
 * SessionStatusListener reads the session id and PIN when the broker asks for a trading session.
 * toString leaves out both the password and the PIN.
 */
package jalbeno;

/**
 * Login parameters of the broker session.
 */
public final class LoginParams
{
	private String userId;
	private String password;
	private String url;
	private String connection;
	private String sessionId;
	private String pin;

	public LoginParams(String userId, String password, String url, String connection, String sessionId, String pin)
	{
		this.userId = userId;
		this.password = password;
		this.url = url;
		this.connection = connection;
		this.sessionId = sessionId;
		this.pin = pin;
	}

	public final String getUserId() { return userId; }
	public final String getPassword() { return password; }
	public final String getUrl() { return url; }
	public final String getConnection() { return connection; }
	public final String getSessionId() { return sessionId; }
	public final String getPin() { return pin; }

	@Override
	public final String toString()
	{
		return "UserID=" + userId + " URL=" + url + " Connection=" + connection + " SessionID=" + sessionId;
	}
}
