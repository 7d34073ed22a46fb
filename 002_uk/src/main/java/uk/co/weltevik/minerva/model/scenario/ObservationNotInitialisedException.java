/*
 * Checked exception for an observation that has not been initialised; it extends
 * ScenarioException, so handlers of that type also catch it.
 */
package uk.co.weltevik.minerva.model.scenario;

/**
 * The observation has not been initialised.
 */
public class ObservationNotInitialisedException extends ScenarioException {

	public ObservationNotInitialisedException() {
		super();
	}

	public ObservationNotInitialisedException(String msg) {
		super(msg);
	}

	public ObservationNotInitialisedException(Throwable throwable) {
		super(throwable);
	}

	public ObservationNotInitialisedException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
