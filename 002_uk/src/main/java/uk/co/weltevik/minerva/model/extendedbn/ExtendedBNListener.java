/*
 * Declares the callbacks a listener gets from an extended Bayesian network: changes to its name,
 * description or id, the moments before and after propagation (including propagation of
 * inconsistent evidence), nodes being added, replaced, pasted, cut or removed, edges being
 * removed, all evidence being retracted, learning, and node events passed on with an event name.
 */
package uk.co.weltevik.minerva.model.extendedbn;

/**
 * Listens to the events an extended BN fires.
 */
public interface ExtendedBNListener {

	void extendedBNNameDescriptionChanged(ExtendedBNEvent ebne);

	void extendedBNPropagated(ExtendedBNEvent ebne);

	void extendedNodeReplaced(ExtendedBNEvent ebne, ExtendedNode oldNode, ExtendedNode newNode, ExtendedBN ebn);

	void extendedNodeRemoved(ExtendedBNEvent ebne, ExtendedNode exNode);

	void extendedEdgeRemoved(ExtendedBNEvent ebne, ExtendedNode exNode);

	void extendedBNAllEvidenceRetracted(ExtendedBNEvent ebne);

	void extendedBNInconsistentEvidencePropagated(ExtendedBNEvent ebne);

	void extendedBNIDChanged(ExtendedBNEvent ebne);

	void extendedBNAboutToBePropagated(ExtendedBNEvent ebne);

	/**
	 * This is the only callback that declares ExtendedBNException, so an implementation may stop
	 * the caller by throwing it.
	 */
	void extendedBNConnBNNotFound(ExtendedBNEvent ebne) throws ExtendedBNException;

	void extendedNodeEventFired(ExtendedBNEvent ebne, ExtendedNodeEvent ene, String eventName);

	void extendedNodeAdded(ExtendedBNEvent ebne, ExtendedNode exNode);

	void extendedNodePasted(ExtendedBNEvent ebne, ExtendedBN sourceEXBN, ExtendedNode sourceNode, ExtendedNode newExNode);

	void extendedNodeAboutToBeCut(ExtendedBNEvent ebne, ExtendedBN sourceEXBN, int targetEXNodeID, int sourceEXNodeID, String nameCounter);

	void extendedBNLearnt(ExtendedBNEvent ebne);
}
