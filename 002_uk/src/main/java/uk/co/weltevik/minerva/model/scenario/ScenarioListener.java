package uk.co.weltevik.minerva.model.scenario;

import java.util.List;

/**
 * Listens to changes of a scenario.
 */
public interface ScenarioListener {

	/**
	 * obs holds the added observations; se names the scenario they were added to.
	 */
	void observationsAdded(ScenarioEvent se, List obs, boolean allowAutoPropagation);

	void observationsRemoved(ScenarioEvent se, List obs, boolean allowAutoPropagation);

	/** attribute: 0 reportable, 1 name, 2 risk graph display. */
	void scenarioAttributeChanged(ScenarioEvent se, int attribute);
}
