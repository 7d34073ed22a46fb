package uk.co.weltevik.minerva.model.scenario;

import java.util.EventObject;
import java.util.List;

/**
 * An event that identifies a scenario and the observations added or removed, if any.
 */
public class ScenarioEvent extends EventObject {

	private final List observations;

	/**
	 * The list is stored as given, not copied, so later changes to it show through.
	 */
	public ScenarioEvent(Scenario scenario, List observations) {
		super(scenario);
		this.observations = observations;
	}

	/** The observations concerned; null for attribute changes. */
	public List getObservations() {
		return observations;
	}
}
