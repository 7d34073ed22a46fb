package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * The part of a network a route solves: its member nodes (the whole network
 * when unrestricted) and the exact priors, {family name, params}, handed in
 * for fed nodes. A node with a prior reads no parents.
 */
final class Scope {

	private final Set<ExtendedNode> members;
	private final Map<ExtendedNode, Object[]> priors;

	private Scope(Set<ExtendedNode> members, Map<ExtendedNode, Object[]> priors) {
		this.members = members;
		this.priors = priors;
	}

	static Scope whole() {
		// Null members means every node is in scope.
		return new Scope(null, Collections.emptyMap());
	}

	static Scope of(List<ExtendedNode> nodes) {
		// Membership is by reference, not equals().
		Set<ExtendedNode> s = Collections.newSetFromMap(new IdentityHashMap<>());
		s.addAll(nodes);
		return new Scope(s, new IdentityHashMap<>());
	}

	/** This scope with the given priors added. */
	Scope withPriors(Map<ExtendedNode, Object[]> more) {
		// Builds a new map, so the receiver is unchanged. On a duplicate node the added prior
		// wins.
		Map<ExtendedNode, Object[]> p = new IdentityHashMap<>();
		p.putAll(priors);
		p.putAll(more);
		return new Scope(members, p);
	}

	boolean has(ExtendedNode x) {
		return members == null || members.contains(x);
	}

	Object[] prior(ExtendedNode x) {
		return priors.get(x);
	}

	/** The member nodes, in network order. */
	List<ExtendedNode> nodes(ExtendedBN ebn) {
		List<ExtendedNode> out = new ArrayList<>();
		for (Object o : ebn.getExtendedNodes()) {
			if (has((ExtendedNode) o)) out.add((ExtendedNode) o);
		}
		return out;
	}

	int size(ExtendedBN ebn) {
		return members == null ? ebn.getExtendedNodes().size() : members.size();
	}

	/** The node's parents; none for a node with a prior. */
	List<ExtendedNode> parents(ExtendedBN ebn, ExtendedNode x) throws ExtendedBNException {
		List<ExtendedNode> out = new ArrayList<>();
		// A node with a prior acts as a root: its parents are cut off.
		if (prior(x) != null) return out;
		for (Object o : ebn.getParentNodes(x)) out.add((ExtendedNode) o);
		return out;
	}

	/** The node's children inside the scope. */
	List<ExtendedNode> children(ExtendedBN ebn, ExtendedNode x) throws ExtendedBNException {
		List<ExtendedNode> out = new ArrayList<>();
		for (Object o : ebn.getChildNodes(x)) {
			ExtendedNode c = (ExtendedNode) o;
			// A child with its own prior reads no parents, so it is not a child here.
			if (has(c) && prior(c) == null) out.add(c);
		}
		return out;
	}
}
