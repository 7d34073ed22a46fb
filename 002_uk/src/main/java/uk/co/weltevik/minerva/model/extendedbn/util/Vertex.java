package uk.co.weltevik.minerva.model.extendedbn.util;

/**
 * A vertex of a Graph, labelled with the connection id of its node, and marked while a search
 * has it on its current path.
 */
public class Vertex {

	private final String label;
	/**
	 * True only while a search has this vertex on its current path; AF sets and clears it.
	 */
	private boolean wasVisited = false;

	public Vertex(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean WasVisited() {
		return wasVisited;
	}

	public void setWasVisited(boolean wasVisited) {
		this.wasVisited = wasVisited;
	}
}
