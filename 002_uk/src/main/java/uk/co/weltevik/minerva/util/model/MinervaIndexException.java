package uk.co.weltevik.minerva.util.model;

/**
 * An index that does not point at an element.
 */
public class MinervaIndexException extends Exception {

	public MinervaIndexException() {
		super();
	}

	public MinervaIndexException(String msg) {
		super(msg);
	}

	public MinervaIndexException(Throwable throwable) {
		super(throwable);
	}

	public MinervaIndexException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
