/*
 * Reports that an extended node could not be created; it is an ExtendedBNException, and each
 * constructor passes its message and cause straight to the superclass.
 */
package uk.co.weltevik.minerva.model.extendedbn;

/**
 * An extended node could not be created.
 */
public class ExtendedNodeCreationException extends ExtendedBNException {

	public ExtendedNodeCreationException() {
		super();
	}

	public ExtendedNodeCreationException(String msg) {
		super(msg);
	}

	public ExtendedNodeCreationException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedNodeCreationException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
