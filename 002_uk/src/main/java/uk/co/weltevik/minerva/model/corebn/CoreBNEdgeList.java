package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list for the edges of a core BN or of one of its nodes.
 */
public final class CoreBNEdgeList implements Serializable {

	public static final long serialVersionUID = 1L;

	private ArrayList<CoreBNEdge> elements = new ArrayList<>();

	public int size() {
		return elements.size();
	}

	public CoreBNEdge get(int index) {
		return elements.get(index);
	}

	public boolean add(CoreBNEdge edge) {
		return elements.add(edge);
	}

	public boolean remove(CoreBNEdge edge) {
		// Removes only the first equal edge; an edge added twice stays in the list once.
		return elements.remove(edge);
	}

	/** True when this very edge is in the list. */
	public boolean exists(CoreBNEdge edge) {
		// Membership goes by CoreBNEdge.equals.
		return elements.contains(edge);
	}
}
