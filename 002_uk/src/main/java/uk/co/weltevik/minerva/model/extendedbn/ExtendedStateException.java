package uk.co.weltevik.minerva.model.extendedbn;

/**
 * An error concerning the states of an extended node.
 */
public class ExtendedStateException extends ExtendedBNException {

	/**
	 * A subclass of ExtendedBNException, and the parent of ExtendedStateNumberingException, which
	 * it also catches.
	 */
	public ExtendedStateException() {
		super();
	}

	public ExtendedStateException(String msg) {
		super(msg);
	}

	public ExtendedStateException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedStateException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
