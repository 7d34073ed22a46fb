package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Final repairs that keep a learned graph faithful to the knowledge
 * constraints.
 */
final class KnowledgeFinalisation {

    private KnowledgeFinalisation() {
    }

    /**
     * Guarantee that every required adjacency ("connectionsUndirected") is an
     * edge in the discovered graph. A missing pair is added as a directed edge,
     * first in the direction given by {@code order}, otherwise reversed, in
     * each case only if knowledge allows it and no cycle would result.
     * @param graph discovered graph (modified in place)
     * @param knowledge user knowledge
     * @param order variable order deciding the preferred direction
     * @throws StructureLearningException if neither direction can be added
     */
    static void addRequiredAdjacencies(CausalGraph graph, Knowledge knowledge, int[] order) {
        int[] position = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            // Position is the inverse of order, so order must be a permutation of every node
            // index.
            position[order[i]] = i;
        }
        for (int[] pair : knowledge.getRequiredAdjacencies()) {
            if (graph.isAdjacent(pair[0], pair[1])) {
                continue;
            }
            // The node that comes earlier in the order is tried as the parent first.
            int first = position[pair[0]] < position[pair[1]] ? pair[0] : pair[1];
            int second = first == pair[0] ? pair[1] : pair[0];
            // The reverse direction is tried only when the preferred one is forbidden or would
            // close a cycle.
            if (!place(graph, knowledge, first, second) && !place(graph, knowledge, second, first)) {
                throw new StructureLearningException("Required adjacency " + graph.getName(first) + " -- "
                        + graph.getName(second)
                        + " cannot be added in either direction: each is forbidden by knowledge or would close a cycle in the discovered structure. Drop the requirement, or relax whatever forbids both directions.");
            }
        }
    }

    private static boolean place(CausalGraph graph, Knowledge knowledge, int from, int to) {
        if (knowledge.isAllowed(from, to) && !graph.wouldCreateCycle(from, to)) {
            graph.addDirected(from, to);
            return true;
        }
        return false;
    }

    /**
     * Apply user knowledge to the discovered graph. Required directions are
     * asserted on every adjacent pair not already directed that way. Each
     * remaining undirected edge is then oriented when knowledge allows exactly
     * one of its directions and that direction would not close a cycle. If
     * anything changed, the result is propagated with the Meek closure.
     */
    static void applyKnowledgeOrientations(CausalGraph graph, Knowledge knowledge) {
        if (knowledge.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (int[] edge : knowledge.getRequiredEdges()) {
            // An adjacent pair that points the wrong way or has no direction is replaced by the
            // required direction. A required edge whose nodes are not adjacent is left out, and no
            // cycle check is made here.
            if (graph.isAdjacent(edge[0], edge[1]) && !graph.isDirected(edge[0], edge[1])) {
                graph.removeEdge(edge[0], edge[1]);
                graph.addDirected(edge[0], edge[1]);
                changed = true;
            }
        }
        for (int[] edge : graph.edgeList()) {
            int i = edge[0];
            int j = edge[1];
            if (!graph.isUndirected(i, j)) {
                continue;
            }
            boolean forward = knowledge.isAllowed(i, j);
            boolean backward = knowledge.isAllowed(j, i);
            // Both directions allowed or both forbidden leaves the edge undirected.
            if (forward == backward) {
                continue; // no directional preference, or both directions forbidden
            }
            int from = forward ? i : j;
            int to = forward ? j : i;
            if (!graph.wouldCreateCycle(from, to)) {
                graph.removeEdge(i, j);
                graph.addDirected(from, to);
                changed = true;
            }
        }
        // The Meek closure runs only after a change, so graphs that knowledge leaves as they were
        // are not touched.
        if (changed) {
            GraphTransforms.meekClosure(graph);
        }
    }
}
