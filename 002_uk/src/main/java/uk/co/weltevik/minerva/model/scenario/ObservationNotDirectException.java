/*
 * Checked exception for an observation that is not a direct one; it extends ScenarioException, so
 * handlers of that type also catch it.
 */
package uk.co.weltevik.minerva.model.scenario;

/**
 * The observation is not a direct one.
 */
public class ObservationNotDirectException extends ScenarioException {

	public ObservationNotDirectException() {
		super();
	}

	public ObservationNotDirectException(String msg) {
		super(msg);
	}

	public ObservationNotDirectException(Throwable throwable) {
		super(throwable);
	}

	public ObservationNotDirectException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
