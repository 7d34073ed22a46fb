package uk.co.weltevik.minerva.util.model;

/**
 * An error in reading or writing an object's saved form.
 */
public class MinervaReadWriteException extends Exception {

	public MinervaReadWriteException() {
		super();
	}

	public MinervaReadWriteException(String msg) {
		super(msg);
	}

	public MinervaReadWriteException(Throwable throwable) {
		super(throwable);
	}

	public MinervaReadWriteException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
