/*
 * Reports that a requested extended node was not found; it is an ExtendedBNException, and each
 * constructor passes its message and cause straight to the superclass.
 */
package uk.co.weltevik.minerva.model.extendedbn;

/**
 * A requested extended node was not found.
 */
public class ExtendedNodeNotFoundException extends ExtendedBNException {

	public ExtendedNodeNotFoundException() {
		super();
	}

	public ExtendedNodeNotFoundException(String msg) {
		super(msg);
	}

	public ExtendedNodeNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedNodeNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
