package uk.co.weltevik.minerva.util.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uk.co.weltevik.minerva.util.ICallback;

/**
 * A node of a tree, of a given type, with the links that lead into and out of it (a link adds
 * itself to them when it is made) and a label.
 */
public class Node<L extends Link, T extends IType> {

	public final T type;
	/**
	 * Link's constructor appends to these lists; setTo does not update them.
	 */
	public List<L> linksIn = new ArrayList<L>();
	public List<L> linksOut = new ArrayList<L>();
	protected String label = "";

	public Node(T type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** True for a node no link leads into. */
	public boolean isRoot() {
		// A node made with no links is both a root and a leaf.
		return linksIn.isEmpty();
	}

	/** True for a node with no links out. */
	public boolean isLeaf() {
		return linksOut.isEmpty();
	}

	/** Calls the callback on this node, then on each node below it, depth first. */
	public void forEachChildAndSelf(ICallback callback) {
		callback.execute(this);
		for (L link : linksOut) {
			// Links with no target are skipped.
			if (link.getTo() != null) link.getTo().forEachChildAndSelf(callback);
		}
	}

	/** The links out, ordered by their labels, so the same outcomes of two nodes line up. */
	public List<L> getLinksOutSorted() {
		List<L> sorted = new ArrayList<L>(linksOut);
		// String.valueOf turns a null label into "null", so the comparator never sees null.
		sorted.sort(Comparator.comparing(l -> String.valueOf(l.getLabel())));
		return sorted;
	}
}
