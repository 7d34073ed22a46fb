/*
 * Declares the callbacks for changes to one extended node: its visibility, its attributes and
 * marginals, its states being added, removed, renamed or replaced, inconsistent evidence, its
 * connection id, its variables being added or removed, and its parent count being reached.
 * ExtendedNodeAdapter gives an empty version of each one.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import uk.co.weltevik.minerva.util.model.Variable;

/**
 * Listens to the events an extended node fires (see ExtendedNodeEventGenerator).
 */
public interface ExtendedNodeListener {

	void nodeChanged(ExtendedNodeEvent ene);

	void extendedNodeVisibleAttributeChanged(ExtendedNodeEvent ene, boolean visible);

	void extendedNodeMarginalsChanged(ExtendedNodeEvent ene, boolean useMarginalDataSetForStateReplication);

	void extendedNodeStatesReplaced(ExtendedNodeEvent ene);

	void extendedNodeInconsistentEvidenceEntered(ExtendedNodeEvent ene);

	/**
	 * This is the only callback here that declares ExtendedBNException, so an implementation may
	 * throw it to stop the caller.
	 */
	void extendedNodeConnBNNotFound(ExtendedNodeEvent ene) throws ExtendedBNException;

	void extendedStateAdded(ExtendedNodeEvent ene);

	/**
	 * Receives the position the removed state held.
	 */
	void extendedStateRemoved(ExtendedNodeEvent ene, int indexOfStateRemoved);

	void extendedNodeStateNameChanged(ExtendedNodeEvent ene, ExtendedState es);

	void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene);

	void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute);

	void extendedNodeVariableAdded(ExtendedNodeEvent ene, Variable addedVariable);

	void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVariable);

	void extendedNodeParentCountReached(ExtendedNodeEvent ene);
}
