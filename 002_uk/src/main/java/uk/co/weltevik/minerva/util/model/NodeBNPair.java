package uk.co.weltevik.minerva.util.model;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * An extended node together with the extended BN that holds it.
 */
public class NodeBNPair {

	private final ExtendedBN bn;
	private final ExtendedNode node;

	public NodeBNPair(ExtendedBN bn, ExtendedNode node) {
		this.bn = bn;
		this.node = node;
	}

	public ExtendedBN getBN() {
		return bn;
	}

	public ExtendedNode getNode() {
		return node;
	}
}
