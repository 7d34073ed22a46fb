package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list for the cliques of a junction tree.
 */
public final class CoreBNCliqueList implements Serializable {

	public static final long serialVersionUID = 1L;

	private ArrayList<CoreBNClique> elements;

	public CoreBNCliqueList() {
		elements = new ArrayList<>();
	}

	/** A list of the given cliques, in the array's order. */
	public CoreBNCliqueList(Object[] cliques) {
		elements = new ArrayList<>(cliques.length);
		// Each element is cast, so an array holding anything other than a CoreBNClique throws
		// ClassCastException and no list is returned.
		for (Object c : cliques) elements.add((CoreBNClique) c);
	}

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public CoreBNClique get(int index) {
		return elements.get(index);
	}

	public boolean add(CoreBNClique clique) {
		return elements.add(clique);
	}

	public boolean remove(CoreBNClique clique) {
		// Removes only the first element equal to the clique and returns false when there is none.
		return elements.remove(clique);
	}
}
