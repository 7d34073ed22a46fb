package uk.co.weltevik.minerva.model.corebn.util;

import uk.co.weltevik.minerva.model.corebn.CoreBNEdgeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;

/**
 * The directed graph of a core BN as an adjacency matrix: vertex i is the i-th node of the list,
 * labelled with its alternative id, and adjMat[i][j] is 1 when node j is a child of node i.
 */
public class Graph {

	private final String[] labels;
	private final int[][] adjMat;

	/**
	 * @param nodes the network's nodes
	 * @param edges the network's edge list; its directed edges are the parent-child links, which
	 *            are read from the nodes' children
	 */
	public Graph(CoreBNNodeList nodes, CoreBNEdgeList edges) {
		int n = nodes.size();
		labels = new String[n];
		adjMat = new int[n][n];
		// Lookups take the first equal label, so nodes sharing an alternative id all map to the
		// first one's vertex.
		for (int i = 0; i < n; i++) labels[i] = nodes.get(i).getAltId();
		for (int i = 0; i < n; i++) {
			CoreBNNodeList children = nodes.get(i).getChildrenNodes();
			for (int c = 0; children != null && c < children.size(); c++) {
				int j = indexOf(children.get(c));
				// A child whose alternative id is not among the nodes is skipped and gets no edge.
				if (j >= 0) adjMat[i][j] = 1;
			}
		}
	}

	private int indexOf(CoreBNNode node) {
		for (int i = 0; i < labels.length; i++) {
			// A null label throws NullPointerException here.
			if (labels[i].equals(node.getAltId())) return i;
		}
		return -1;
	}

	/** The index of the vertex labelled with the node's alternative id, -1 if none. */
	public int indexOfLabel(String label) {
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label)) return i;
		}
		return -1;
	}

	public String getLabel(int i) {
		return labels[i];
	}

	public int[][] getAdjMat() {
		// Returns the matrix itself, so a caller's writes change this graph.
		return adjMat;
	}
}
