package uk.co.weltevik.minerva.model.extendedbn.util;

import java.util.ArrayList;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Finds all paths along the directed edges of a Graph from one node to another. Each path is
 * the list of vertex labels (node connection ids) from source to destination, both included.
 */
public class AF {

	/**
	 * Read back by indexOf and search on every call, so vertices added to the graph after
	 * construction are still found.
	 */
	private final Graph graph;
	private final int source;
	private final int dest;
	private ArrayList<ArrayList> paths = null;

	public AF(Graph graph, ExtendedNode source, ExtendedNode dest) {
		this.graph = graph;
		this.source = indexOf(source.getConnNodeId());
		this.dest = indexOf(dest.getConnNodeId());
	}

	/**
	 * Returns -1 when no vertex carries the label; getResult then searches nothing and returns an
	 * empty list.
	 */
	private int indexOf(String label) {
		Vertex[] vertices = graph.getVertexList();
		for (int i = 0; i < vertices.length; i++) {
			if (vertices[i] != null && vertices[i].getLabel().equals(label)) return i;
		}
		return -1;
	}

	/** Searches the graph (once) and returns the paths found. */
	public ArrayList<ArrayList> getResult() {
		// The search runs at most once: later calls return the same list, and changes made to it
		// persist.
		if (paths == null) {
			paths = new ArrayList<>();
			if (source >= 0 && dest >= 0) search(source, new ArrayList());
		}
		return paths;
	}

	/** The paths found; empty until getResult has run. */
	public ArrayList<ArrayList> getPaths() {
		return paths == null ? new ArrayList<>() : paths;
	}

	private void search(int v, ArrayList path) {
		Vertex[] vertices = graph.getVertexList();
		int[][] adj = graph.getAdjMat();
		// Only the vertices on the current path are marked, so every path is simple but a vertex
		// may appear in many paths.
		vertices[v].setWasVisited(true);
		path.add(vertices[v].getLabel());
		if (v == dest) {
			// Copied because path is shared across the whole recursion and is emptied again on the
			// way back.
			paths.add(new ArrayList(path));
		} else {
			for (int w = 0; w < adj.length; w++) {
				if (adj[v][w] == 1 && vertices[w] != null && !vertices[w].WasVisited()) search(w, path);
			}
		}
		path.remove(path.size() - 1);
		// Cleared on backtrack so that other branches can pass through this vertex; after a full
		// search every mark is false again.
		vertices[v].setWasVisited(false);
	}
}
