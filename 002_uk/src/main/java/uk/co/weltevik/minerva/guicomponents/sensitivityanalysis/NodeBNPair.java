package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * An extended node with its extended BN, as the analysis dialogs list them; shown by the node's
 * name.
 */
public class NodeBNPair extends uk.co.weltevik.minerva.util.model.NodeBNPair {

	public NodeBNPair(ExtendedBN bn, ExtendedNode node) {
		super(bn, node);
	}

	@Override
	public String toString() {
		// Lists show the node's short description rather than its id.
		return getNode().getName().getShortDescription();
	}
}
