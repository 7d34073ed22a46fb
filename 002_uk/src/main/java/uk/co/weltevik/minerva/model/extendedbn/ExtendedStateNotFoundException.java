/*
 * Reports that a requested extended state was not found; it is an ExtendedBNException, and each
 * constructor passes its message and cause straight to the superclass.
 */
package uk.co.weltevik.minerva.model.extendedbn;

/**
 * A requested extended state was not found.
 */
public class ExtendedStateNotFoundException extends ExtendedBNException {

	public ExtendedStateNotFoundException() {
		super();
	}

	public ExtendedStateNotFoundException(String msg) {
		super(msg);
	}

	public ExtendedStateNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedStateNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
