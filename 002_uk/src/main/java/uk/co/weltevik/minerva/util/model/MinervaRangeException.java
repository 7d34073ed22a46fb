package uk.co.weltevik.minerva.util.model;

/**
 * A range or value that lies outside what is allowed.
 */
public class MinervaRangeException extends Exception {

	public MinervaRangeException() {
		super();
	}

	public MinervaRangeException(String msg) {
		super(msg);
	}

	public MinervaRangeException(Throwable throwable) {
		super(throwable);
	}

	public MinervaRangeException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
