package uk.co.weltevik.minerva.model.corebn.util;

import java.util.ArrayList;

import uk.co.weltevik.minerva.model.corebn.CoreBNNode;

/**
 * Finds all paths along the directed edges of a Graph from one node to another. Each path is
 * the list of node alternative ids from source to destination, both included.
 */
public class AF {

	private final Graph graph;
	private final int source;
	private final int dest;
	/**
	 * Null means not yet searched. getResult fills this once, and later calls return the same
	 * list.
	 */
	private ArrayList<ArrayList> paths = null;

	public AF(Graph graph, CoreBNNode source, CoreBNNode dest) {
		this.graph = graph;
		this.source = graph.indexOfLabel(source.getAltId());
		this.dest = graph.indexOfLabel(dest.getAltId());
	}

	/** Searches the graph (once) and returns the paths found. */
	public ArrayList<ArrayList> getResult() {
		if (paths == null) {
			paths = new ArrayList<>();
			// An alternative id missing from the graph gives an empty result, not an error.
			if (source >= 0 && dest >= 0) search(source, new ArrayList(), new boolean[graph.getAdjMat().length]);
		}
		return paths;
	}

	/** The paths found; empty until getResult has run. */
	public ArrayList<ArrayList> getPaths() {
		return paths == null ? new ArrayList<>() : paths;
	}

	private void search(int v, ArrayList path, boolean[] onPath) {
		int[][] adj = graph.getAdjMat();
		// Marking the path's nodes keeps each path simple, so a cycle cannot loop forever. The
		// marks are cleared on return so other branches can pass through the node again.
		onPath[v] = true;
		path.add(graph.getLabel(v));
		// The search ends at dest and never walks beyond it. When source equals dest the only path
		// is that single node.
		if (v == dest) {
			paths.add(new ArrayList(path));
		} else {
			for (int w = 0; w < adj.length; w++) {
				if (adj[v][w] == 1 && !onPath[w]) search(w, path, onPath);
			}
		}
		path.remove(path.size() - 1);
		onPath[v] = false;
	}
}
