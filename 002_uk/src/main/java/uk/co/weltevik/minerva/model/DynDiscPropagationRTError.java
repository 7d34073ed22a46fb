package uk.co.weltevik.minerva.model;

/**
 * An unchecked error raised during dynamic discretisation when an expression cannot be
 * evaluated; it passes through the generic catch blocks of the NPT generation.
 */
public class DynDiscPropagationRTError extends RuntimeException {

	public DynDiscPropagationRTError(String msg) {
		super(msg);
	}

	/**
	 * Keeps the failing evaluation's exception as the cause, so it still shows in the stack trace.
	 */
	public DynDiscPropagationRTError(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
