/*
 * Reports that a requested extended BN was not found; since it is an ExtendedBNException, handlers
 * of that type also catch it. Each constructor passes its arguments straight to the superclass.
 */
package uk.co.weltevik.minerva.model.extendedbn;

/**
 * A requested extended BN was not found.
 */
public class ExtendedBNNotFoundException extends ExtendedBNException {

	public ExtendedBNNotFoundException() {
		super();
	}

	public ExtendedBNNotFoundException(String msg) {
		super(msg);
	}

	public ExtendedBNNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedBNNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
