package uk.co.weltevik.minerva.util.hid;

/**
 * A hybrid influence diagram that cannot be solved as set up, or a cached tree that does not fit.
 */
public class HIDException extends Exception {

	public HIDException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the cause, as when an ExtendedBNException is wrapped.
	 */
	public HIDException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
