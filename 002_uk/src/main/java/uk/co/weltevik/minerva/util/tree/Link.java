package uk.co.weltevik.minerva.util.tree;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A link from one tree node to another. Its label and value are kept, through its
 * LinkManipulator, as composites: label to value pairs in order (one pair for a simple link,
 * several for one joined from others).
 */
public class Link<N extends Node> {

	/** The label and value a link without composites reports. */
	public static final Map.Entry<String, Double> compositeDefault = new AbstractMap.SimpleImmutableEntry<String, Double>("", 0.0);

	protected N from;
	protected N to;
	/**
	 * Every label and value access goes through lm, so replacing it changes how the composites are
	 * read and written.
	 */
	protected LinkManipulator lm = new LinkManipulatorSimple();
	/**
	 * Insertion ordered: composites keep the order they were put in, and putting an existing label
	 * replaces its value but keeps its place.
	 */
	private final LinkedHashMap<String, Double> composites = new LinkedHashMap<String, Double>();

	/** Makes the link and adds it to the links out of from and the links into to. */
	public Link(N from, N to, String label) {
		this.from = from;
		this.to = to;
		// Field initialisers have already run, so lm and composites exist when the label is set.
		setLabel(label);
		if (from != null) from.linksOut.add(this);
		if (to != null) to.linksIn.add(this);
	}

	public N getFrom() {
		return from;
	}

	public N getTo() {
		return to;
	}

	/** Points the link at another node; the nodes' link lists are left to the caller. */
	public void setTo(N to) {
		this.to = to;
	}

	/** Adds to leaves the nodes without links out that this link leads to, directly or below. */
	public void addLeavesTo(List leaves) {
		if (to == null) return;
		if (to.isLeaf()) {
			leaves.add(to);
			return;
		}
		// Assumes the links form a tree: a leaf reached by two paths is added once for each path.
		for (Object link : to.linksOut) ((Link) link).addLeavesTo(leaves);
	}

	public LinkedHashMap<String, Double> getComposites() {
		// This is the live map, not a copy, so changes to it write through to the link.
		return composites;
	}

	public void putComposite(String label, double value) {
		composites.put(label, value);
	}

	public String getLabel() {
		return lm.getLabel(this);
	}

	public Link setLabel(String label) {
		return lm.setLabel(this, label);
	}

	public double getValue() {
		return lm.getValue(this);
	}

	public Link setValue(double value) {
		return lm.setValue(this, value);
	}
}
