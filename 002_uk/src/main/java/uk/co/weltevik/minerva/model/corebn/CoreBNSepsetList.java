package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list for the sepsets of a junction tree.
 */
public final class CoreBNSepsetList implements Serializable {

	public static final long serialVersionUID = 1L;

	private ArrayList<CoreBNSepset> elements = new ArrayList<>();

	public int size() {
		return elements.size();
	}

	public CoreBNSepset get(int index) {
		return elements.get(index);
	}

	public boolean add(CoreBNSepset sepset) {
		return elements.add(sepset);
	}

	/**
	 * A new list of these sepsets in their natural order (CoreBNSepset.compareTo): largest mass
	 * first and, for equal mass, smallest cost first; equal sepsets keep their order.
	 */
	public CoreBNSepsetList sort() {
		CoreBNSepsetList sorted = new CoreBNSepsetList();
		// Copies the references into a new list, so this list keeps its order and both lists share
		// the same sepset objects.
		sorted.elements.addAll(elements);
		// Collections.sort is stable, which is what keeps equal sepsets in their order.
		Collections.sort(sorted.elements);
		return sorted;
	}

	/** The given list sorted as by sort(). */
	public static CoreBNSepsetList sort(CoreBNSepsetList list) {
		// A null list throws NullPointerException.
		return list.sort();
	}
}
