package uk.co.weltevik.minerva.model.extendedbn;

/**
 * An error in building, changing or calculating an extended Bayesian network.
 */
public class ExtendedBNException extends Exception {

	public ExtendedBNException() {
		super();
	}

	public ExtendedBNException(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString(), as with any Exception built from a cause alone.
	 */
	public ExtendedBNException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedBNException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
