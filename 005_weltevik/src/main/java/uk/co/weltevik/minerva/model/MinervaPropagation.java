package uk.co.weltevik.minerva.model;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * The Minerva propagation engine
 */
public class MinervaPropagation extends Propagation {

	/**
	 * Creates the Minerva propagation engine, associated with a specified model.
	 * @param model
	 * model
	 */
	public MinervaPropagation(Model model){
		super(model);
	}
	
	/**
	 * The propagate flag is ignored. Model.applyScenario is always called with true, passing on
	 * the exclusivity value and the list of networks.
	 */
	protected void propagateScenario(List extendedbns, Scenario scenario, boolean propagate, int propagationExclusivity) throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException{
		// Any model, propagation, inconsistent-evidence or termination exception from
		// applyScenario goes straight to the caller.
		model.applyScenario(scenario, true, propagationExclusivity, extendedbns);
	}
}
