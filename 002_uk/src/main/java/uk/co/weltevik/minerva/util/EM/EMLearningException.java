package uk.co.weltevik.minerva.util.EM;

/**
 * An error in learning network parameters with EM.
 */
public class EMLearningException extends Exception {

	public EMLearningException() {
		super();
	}

	public EMLearningException(String msg) {
		super(msg);
	}

	public EMLearningException(Throwable throwable) {
		super(throwable);
	}

	public EMLearningException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
