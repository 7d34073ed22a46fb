/*
 * Checked base exception for scenario errors; its handlers catch the ObservationNotDirect,
 * ObservationNotFound and ObservationNotInitialised exceptions, but not ScenarioNotFoundException,
 * which extends Exception directly.
 */
package uk.co.weltevik.minerva.model.scenario;

/**
 * An error concerning a scenario.
 */
public class ScenarioException extends Exception {

	public ScenarioException() {
		super();
	}

	public ScenarioException(String msg) {
		super(msg);
	}

	public ScenarioException(Throwable throwable) {
		super(throwable);
	}

	public ScenarioException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
