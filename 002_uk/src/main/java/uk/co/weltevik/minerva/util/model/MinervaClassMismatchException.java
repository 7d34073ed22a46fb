package uk.co.weltevik.minerva.util.model;

/**
 * A saved object's class does not match the class reading it.
 */
public class MinervaClassMismatchException extends Exception {

	public MinervaClassMismatchException() {
		super();
	}

	public MinervaClassMismatchException(String msg) {
		super(msg);
	}

	public MinervaClassMismatchException(Throwable throwable) {
		super(throwable);
	}

	public MinervaClassMismatchException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
