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

	/** The node's name, as the analysis dialogs list the pairs. */
	@Override
	public String toString() {
		return node.getName().getShortDescription();
	}

	/** The same node of the same network: the dialogs look pairs up with new pairs. */
	@Override
	public boolean equals(Object o) {
		return o instanceof NodeBNPair && ((NodeBNPair) o).bn == bn && ((NodeBNPair) o).node == node;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(node);
	}
}
