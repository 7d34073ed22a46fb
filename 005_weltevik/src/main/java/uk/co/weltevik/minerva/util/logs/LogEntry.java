package uk.co.weltevik.minerva.util.logs;

/**
 * One message of a log, flagged as an error or not.
 */
public class LogEntry {

	private final String message;
	private final boolean error;

	public LogEntry(String message, boolean isError) {
		this.message = message;
		this.error = isError;
	}

	public String getMessage() {
		return message;
	}

	public boolean isError() {
		return error;
	}

	@Override
	public String toString() {
		// Only the message is shown, so the error flag does not appear in lists.
		return message;
	}
}
