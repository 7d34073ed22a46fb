/*
 * Reports an error in an extended node's function; it is an ExtendedBNException, and each
 * constructor passes its message and cause straight to the superclass.
 */
package uk.co.weltevik.minerva.model.extendedbn;

/**
 * An error in an extended node's function.
 */
public class ExtendedNodeFunctionException extends ExtendedBNException {

	public ExtendedNodeFunctionException() {
		super();
	}

	public ExtendedNodeFunctionException(String msg) {
		super(msg);
	}

	public ExtendedNodeFunctionException(Throwable throwable) {
		super(throwable);
	}

	public ExtendedNodeFunctionException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
