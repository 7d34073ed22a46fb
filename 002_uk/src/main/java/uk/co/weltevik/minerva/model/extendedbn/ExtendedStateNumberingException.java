package uk.co.weltevik.minerva.model.extendedbn;

/**
 * The states of an extended node are not numbered as required.
 */
public class ExtendedStateNumberingException extends ExtendedStateException {

	/**
	 * A subclass of ExtendedStateException, so a catch of that or of ExtendedBNException catches
	 * this too.
	 */
	public ExtendedStateNumberingException() {
		super();
	}

	public ExtendedStateNumberingException(String msg) {
		super(msg);
	}

	public ExtendedStateNumberingException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedStateNumberingException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
