package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the networks a search produces small enough to calibrate.
 *
 * <p>Junction-tree calibration costs exponentially in the size of the largest clique, so an edge
 * that every score is happy to accept can make a network unusable. The cost depends only on graph
 * structure and the state counts, which makes the guard usable as a cheap veto inside a search.
 *
 * <h2>Where the cost is counted</h2>
 * The moral graph is eliminated greedily, always taking the variable with the fewest remaining
 * neighbours; each elimination forms a clique of the variable and those neighbours, costing the
 * product of their state counts. Graph nodes beyond the data's variables are given an assumed
 * number of states.
 */
public class CliqueCostGuard {

    /** Default limit on the estimated cost of the largest clique. */
    public static final double DEFAULT_MAX_CLIQUE_COST = 1E06;

    /** Assumed number of states for a graph node the data has no variable for. */
    public static final int DEFAULT_UNMEASURED_STATES = 3;

    private final int[] stateCounts;
    private final double maxCliqueCost;

    public CliqueCostGuard(DiscreteDataset data, double maxCliqueCost) {
        this.stateCounts = new int[data.getVariableCount()];
        for (int i = 0; i < stateCounts.length; i++) {
            this.stateCounts[i] = data.getStateCount(i);
        }
        this.maxCliqueCost = maxCliqueCost;
    }

    public CliqueCostGuard(DiscreteDataset data) {
        this(data, DEFAULT_MAX_CLIQUE_COST);
    }

    /** A guard that never refuses anything. */
    public boolean isDisabled() {
        // Also true for NaN, zero, negative or infinite limits.
        return !(maxCliqueCost > 0) || Double.isInfinite(maxCliqueCost);
    }

    public double getMaxCliqueCost() {
        return maxCliqueCost;
    }

    public boolean isWithinBudget(CausalGraph graph) {
        return isDisabled() || estimateMaxCliqueCost(graph) <= maxCliqueCost;
    }

    /** Whether adding one arc keeps the network within budget. */
    public boolean allowsAdding(CausalGraph graph, int from, int to) {
        if (isDisabled()) {
            return true;
        }
        // The arc is added and removed again in place, restoring any edge that was there before.
        boolean wasAdjacent = graph.isAdjacent(from, to);
        // Both end marks are saved so an undirected or differently marked edge comes back as it
        // was.
        byte markAtFrom = graph.markAt(to, from);
        byte markAtTo = graph.markAt(from, to);
        // Mutates the caller's graph, so it must not be read concurrently while this runs.
        graph.addDirected(from, to);
        boolean fits = estimateMaxCliqueCost(graph) <= maxCliqueCost;
        graph.removeEdge(from, to);
        if (wasAdjacent) {
            graph.setEdge(from, to, markAtFrom, markAtTo);
        }
        return fits;
    }

    /** The estimated calibration cost of the graph's largest clique. */
    public double estimateMaxCliqueCost(CausalGraph graph) {
        return estimateMaxCliqueCost(graph, DEFAULT_UNMEASURED_STATES);
    }

    public double estimateMaxCliqueCost(CausalGraph graph, int unmeasuredStates) {
        return eliminate(graph, unmeasuredStates, null);
    }

    /**
     * The clique responsible for the cost, as the sorted node indices of its members.
     */
    public int[] worstClique(CausalGraph graph) {
        List<Integer> worst = new ArrayList<>();
        eliminate(graph, DEFAULT_UNMEASURED_STATES, worst);
        int[] nodes = new int[worst.size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = worst.get(i);
        }
        java.util.Arrays.sort(nodes);
        return nodes;
    }

    private double eliminate(CausalGraph graph, int unmeasuredStates, List<Integer> worstMembers) {
        int size = graph.size();
        boolean[][] adjacency = moralGraph(graph);
        int[] stateCounts = this.stateCounts;
        // Graph nodes past the data's variables are given unmeasuredStates; the shared array is
        // copied, never changed.
        if (size > stateCounts.length) {
            stateCounts = java.util.Arrays.copyOf(stateCounts, size);
            for (int i = this.stateCounts.length; i < size; i++) {
                stateCounts[i] = unmeasuredStates;
            }
        }
        boolean[] remaining = new boolean[size];
        java.util.Arrays.fill(remaining, true);

        double worst = 0;
        for (int left = size; left > 0; left--) {
            int chosen = -1;
            int bestDegree = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                if (!remaining[i]) {
                    continue;
                }
                int degree = 0;
                for (int j = 0; j < size; j++) {
                    if (remaining[j] && adjacency[i][j]) {
                        degree++;
                    }
                }
                // Strict less-than breaks ties by the lowest index, so the order and the reported
                // clique are deterministic.
                if (degree < bestDegree) {
                    bestDegree = degree;
                    chosen = i;
                }
            }
            List<Integer> neighbours = new ArrayList<>(bestDegree);
            for (int j = 0; j < size; j++) {
                if (remaining[j] && adjacency[chosen][j]) {
                    neighbours.add(j);
                }
            }
            // The clique formed when this variable is eliminated: it together with its remaining
            // neighbours. A product past half of Double.MAX_VALUE is reported as infinite.
            double cost = stateCounts[chosen];
            boolean capped = false;
            for (int neighbour : neighbours) {
                cost *= stateCounts[neighbour];
                // Stopping at half of Double.MAX_VALUE keeps one more multiplication from
                // overflowing unseen.
                if (cost > Double.MAX_VALUE / 2) {
                    capped = true;
                    break;
                }
            }
            if (capped) {
                return Double.POSITIVE_INFINITY;
            }
            // Strict greater keeps the first clique reaching the worst cost; an empty graph costs
            // 0 and reports no clique.
            if (cost > worst) {
                worst = cost;
                if (worstMembers != null) {
                    worstMembers.clear();
                    worstMembers.add(chosen);
                    worstMembers.addAll(neighbours);
                }
            }
            // The eliminated variable's neighbours become pairwise connected.
            for (int a : neighbours) {
                for (int b : neighbours) {
                    if (a != b) {
                        adjacency[a][b] = true;
                    }
                }
            }
            remaining[chosen] = false;
        }
        return worst;
    }

    /** Moralised rather than the mixed graph: marriage adds edges, directions do not matter. */
    private static boolean[][] moralGraph(CausalGraph graph) {
        int size = graph.size();
        boolean[][] adjacency = new boolean[size][size];
        // Every edge counts, whatever its marks, so undirected edges add adjacency too.
        for (int[] edge : graph.edgeList()) {
            adjacency[edge[0]][edge[1]] = true;
            adjacency[edge[1]][edge[0]] = true;
        }
        for (int child = 0; child < size; child++) {
            int[] parents = graph.getParents(child);
            for (int i = 0; i < parents.length; i++) {
                // Marrying the parents of each child is what makes the graph moral.
                for (int j = i + 1; j < parents.length; j++) {
                    adjacency[parents[i]][parents[j]] = true;
                    adjacency[parents[j]][parents[i]] = true;
                }
            }
        }
        return adjacency;
    }

    @Override
    public String toString() {
        return isDisabled() ? "CliqueCostGuard(disabled)" : "CliqueCostGuard(max " + maxCliqueCost + ")";
    }
}
