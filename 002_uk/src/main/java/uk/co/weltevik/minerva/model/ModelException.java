package uk.co.weltevik.minerva.model;

/**
 * An error concerning a model as a whole.
 */
public class ModelException extends Exception {

	public ModelException() {
		super();
	}

	public ModelException(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString(), or null if the cause is null.
	 */
	public ModelException(Throwable throwable) {
		super(throwable);
	}

	public ModelException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
