package jalbeno;

/**
 * Possible session events
 */
public enum EventType
{
    /**
     * Connection was established
     */
    CONNECTED,
        
    /**
     * Server status notification
     */
    STATUS,

	/**
	 * Server response
	 */
	RESPONSE,

	/**
	 * Terminate the thread
	 */
	TERMINATE
}
