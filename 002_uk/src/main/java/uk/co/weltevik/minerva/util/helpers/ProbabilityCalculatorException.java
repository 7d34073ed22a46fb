/*
 * A checked exception for a failed probability calculation; its four constructors pass a message,
 * a cause, both or neither straight to Exception.
 */
package uk.co.weltevik.minerva.util.helpers;

/**
 * An error in calculating a probability.
 */
public class ProbabilityCalculatorException extends Exception {

	public ProbabilityCalculatorException() {
		super();
	}

	public ProbabilityCalculatorException(String msg) {
		super(msg);
	}

	public ProbabilityCalculatorException(Throwable throwable) {
		super(throwable);
	}

	public ProbabilityCalculatorException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
