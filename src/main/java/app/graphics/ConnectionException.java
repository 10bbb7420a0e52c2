package app.graphics;

/**
 * A printer connection failure; the code goes back to the engine as the result of the
 * PrintToolsImpl call.
 */
public class ConnectionException extends Exception {
	public int errorCode;

	public ConnectionException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
