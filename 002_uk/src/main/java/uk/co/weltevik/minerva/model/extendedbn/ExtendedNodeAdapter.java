/*
 * Implements every ExtendedNodeListener callback with an empty body, so a subclass overrides only
 * the events it cares about and ignores the rest. Because each method here does nothing, leaving a
 * callback out of an override means that event is dropped without any effect.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import uk.co.weltevik.minerva.util.model.Variable;

/**
 * An extended node listener that does nothing; subclasses override the events they need.
 */
public class ExtendedNodeAdapter implements ExtendedNodeListener {

	public void nodeChanged(ExtendedNodeEvent ene) {}

	public void extendedNodeVisibleAttributeChanged(ExtendedNodeEvent ene, boolean visible) {}

	public void extendedNodeMarginalsChanged(ExtendedNodeEvent ene, boolean useMarginalDataSetForStateReplication) {}

	public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {}

	public void extendedNodeInconsistentEvidenceEntered(ExtendedNodeEvent ene) {}

	/**
	 * Declares ExtendedBNException to match the interface, but the empty body never throws unless
	 * a subclass overrides it.
	 */
	public void extendedNodeConnBNNotFound(ExtendedNodeEvent ene) throws ExtendedBNException {}

	public void extendedStateAdded(ExtendedNodeEvent ene) {}

	public void extendedStateRemoved(ExtendedNodeEvent ene, int indexOfStateRemoved) {}

	public void extendedNodeStateNameChanged(ExtendedNodeEvent ene, ExtendedState es) {}

	public void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene) {}

	public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {}

	public void extendedNodeVariableAdded(ExtendedNodeEvent ene, Variable addedVariable) {}

	public void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVariable) {}

	public void extendedNodeParentCountReached(ExtendedNodeEvent ene) {}
}
