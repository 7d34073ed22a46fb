package com.valsafen.learning.structure.regressiondiscovery;

import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.Knowledge;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves the constraints between the two worlds in which they live. A {@link RegressionKnowledge} is keyed by node id;
 * the causal {@link Knowledge} works on variable indices; and a finished {@link CausalGraph} is turned back into a
 * {@link CandidateGraph}.
 */
public final class RegressionKnowledgeAdapter {

    private RegressionKnowledgeAdapter() { }

    /**
     * Translates the id-keyed constraint set into the index-keyed form every causal search works on.
     *
     * <p>A null argument yields knowledge that asserts nothing.
     *
     * @param knowledge the constraints, or null
     * @param nodes     the model the search runs over, in variable-index order
     * @return the equivalent causal knowledge
     */
    public static Knowledge toCausalKnowledge(RegressionKnowledge knowledge, List<Node> nodes) {
        // Variable i is the i-th node, so the caller's list order fixes every index the search
        // sees.
        var builder = Knowledge.builder(nodes.size());
        var names = new ArrayList<String>(nodes.size());
        for (var node : nodes) {
            names.add(node.getId());
        }
        builder.names(names);
        // Names are set before this check, so even empty knowledge reports the node ids.
        if (knowledge == null) {
            return builder.build();
        }
        // Every ordered pair is visited, so both directions of an edge are decided separately.
        // This is quadratic in the node count.
        for (int parent = 0; parent < nodes.size(); parent++) {
            for (int child = 0; child < nodes.size(); child++) {
                if (child == parent) {
                    continue;
                }
                String parentName = names.get(parent);
                String childName = names.get(child);
                // Required is checked first, so a pair that is both required and disallowed ends
                // up required rather than forbidden.
                if (knowledge.isEdgeRequired(parentName, childName)) {
                    builder.require(parent, child);
                } else if (!knowledge.isEdgeAllowed(parentName, childName)) {
                    builder.forbid(parent, child);
                }
            }
        }
        return builder.build();
    }

    /**
     * The nodes whose own in-degree cap is below the global ceiling, so that the warning for a run can name them.
     *
     * @param knowledge the constraints, or null
     * @param nodes     the scoped model
     * @param cap       the global in-degree ceiling
     * @return names of the constrained nodes
     */
    public static Set<String> perNodeCapsLost(RegressionKnowledge knowledge, List<Node> nodes, int cap) {
        // A linked set keeps the names in node-list order for the warning text.
        Set<String> lost = new LinkedHashSet<>();
        if (knowledge == null) {
            return lost;
        }
        for (var node : nodes) {
            // The global cap is passed as the fallback, so a node with no cap of its own compares
            // equal and is not listed.
            if (knowledge.maxParentsFor(node.getId(), cap) < cap) {
                lost.add(node.getId());
            }
        }
        return lost;
    }

    /**
     * Reconstructs the edit-time graph from a finished causal graph: directed edges go in as links, and undirected
     * edges fall in whichever orientation does not close a cycle, because a {@link CandidateGraph} holds a DAG. An
     * undirected edge that would close a cycle either way is dropped.
     *
     * @param graph a finished causal graph
     * @return the candidate to hand back to the editor
     */
    public static CandidateGraph toCandidateGraph(CausalGraph graph) {
        Set<String> names = new LinkedHashSet<>(graph.getVariableNames());
        CandidateGraph candidate = new CandidateGraph(names);
        // Directed edges go in first so that undirected edges are oriented around them and never
        // break the directed structure.
        for (int child = 0; child < graph.size(); child++) {
            for (int parent : graph.getParents(child)) {
                candidate.addEdge(graph.getName(parent), graph.getName(child));
            }
        }
        // With b starting after a, each undirected pair is seen once. The a-to-b direction is
        // tried first, so lower-indexed variables tend to become parents.
        for (int a = 0; a < graph.size(); a++) {
            for (int b = a + 1; b < graph.size(); b++) {
                if (!graph.isUndirected(a, b)) {
                    continue;
                }
                // The outcome depends on the order pairs are visited, since each added edge
                // constrains later ones.
                if (!candidate.wouldCreateCycle(graph.getName(a), graph.getName(b))) {
                    candidate.addEdge(graph.getName(a), graph.getName(b));
                } else if (!candidate.wouldCreateCycle(graph.getName(b), graph.getName(a))) {
                    candidate.addEdge(graph.getName(b), graph.getName(a));
                }
            }
        }
        return candidate;
    }
}
