/*
 * Checked exception for a scenario that was not found; it extends Exception directly, so handlers
 * of ScenarioException do not catch it.
 */
package uk.co.weltevik.minerva.model.scenario;

/**
 * A requested scenario was not found.
 */
public class ScenarioNotFoundException extends Exception {

	public ScenarioNotFoundException() {
		super();
	}

	public ScenarioNotFoundException(String msg) {
		super(msg);
	}

	public ScenarioNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public ScenarioNotFoundException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
