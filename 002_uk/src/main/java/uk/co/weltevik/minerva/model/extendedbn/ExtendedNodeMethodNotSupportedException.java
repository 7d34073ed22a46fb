package uk.co.weltevik.minerva.model.extendedbn;

/**
 * The method is not supported by this kind of extended node.
 */
public class ExtendedNodeMethodNotSupportedException extends ExtendedBNException {

	/**
	 * A checked subclass of ExtendedBNException, so it is caught by any handler for that type.
	 */
	public ExtendedNodeMethodNotSupportedException() {
		super();
	}

	public ExtendedNodeMethodNotSupportedException(String msg) {
		super(msg);
	}

	public ExtendedNodeMethodNotSupportedException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedNodeMethodNotSupportedException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
