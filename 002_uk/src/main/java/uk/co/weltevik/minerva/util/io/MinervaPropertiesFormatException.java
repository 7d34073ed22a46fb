package uk.co.weltevik.minerva.util.io;

/**
 * A properties file is not in the expected format.
 */
public class MinervaPropertiesFormatException extends Exception {

	public MinervaPropertiesFormatException() {
		super();
	}

	public MinervaPropertiesFormatException(String msg) {
		super(msg);
	}

	public MinervaPropertiesFormatException(Throwable throwable) {
		super(throwable);
	}

	public MinervaPropertiesFormatException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
