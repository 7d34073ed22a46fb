/*
 * Checked exception for an observation that was not found; handlers of ScenarioException catch it
 * too, since it extends that class.
 */
package uk.co.weltevik.minerva.model.scenario;

/**
 * A requested observation was not found.
 */
public class ObservationNotFoundException extends ScenarioException {

	public ObservationNotFoundException() {
		super();
	}

	public ObservationNotFoundException(String msg) {
		super(msg);
	}

	public ObservationNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public ObservationNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
