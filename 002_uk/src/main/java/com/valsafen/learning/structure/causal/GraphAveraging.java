package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines a collection of {@link CausalGraph}s into one graph over the union of their variables,
 * keeping each edge that appears in enough inputs, oriented by majority, and reporting the support of
 * every edge.
 */
public final class GraphAveraging {

    /**
     * Static utility only.
     */
    private GraphAveraging() {
    }

    /** The averaged graph together with its per-edge support. */
    public static class Result {

        private final List<String> names;
        /**
         * Symmetric counts of how many inputs have each adjacency, shared with the averaging loop;
         * getAppearances(x,y) equals getAppearances(y,x).
         */
        private final int[][] adjacencyVotes;
        private final int inputCount;
        private CausalGraph graph;
        /** Human-readable accounts of orientation changes made to keep the result acyclic. */
        private final List<String> cycleInterventions = new ArrayList<>();

        Result(List<String> names, int[][] adjacencyVotes, int inputCount) {
            this.names = names;
            this.adjacencyVotes = adjacencyVotes;
            this.inputCount = inputCount;
        }

        /** The averaged graph; edges below the support threshold are absent. */
        public CausalGraph getGraph() {
            return graph;
        }

        public int getInputCount() {
            return inputCount;
        }

        /** Edge appearances among the inputs, regardless of orientation. */
        public int getAppearances(int x, int y) {
            return adjacencyVotes[x][y];
        }

        /** Support as a fraction of the inputs; 0 when there were none. */
        public double getSupport(int x, int y) {
            return inputCount == 0 ? 0 : (double) adjacencyVotes[x][y] / inputCount;
        }

        public List<String> getCycleInterventions() {
            return cycleInterventions;
        }

        /** The supported edges strongest first, with their appearance counts. */
        public List<String> supportTable() {
            List<int[]> edges = new ArrayList<>(graph.edgeList());
            // Ties keep edgeList order because List.sort is stable.
            edges.sort(Comparator.comparingInt((int[] e) -> -adjacencyVotes[e[0]][e[1]]));
            List<String> lines = new ArrayList<>();
            for (int[] e : edges) {
                // Variable indices are shared between graph and names because the averaged graph
                // is built from that same list.
                lines.add(names.get(e[0]) + " " + graph.edgeToken(e[0], e[1]) + " " + names.get(e[1])
                    + ": " + adjacencyVotes[e[0]][e[1]] + "/" + inputCount);
            }
            return lines;
        }
    }

    /**
     * Averages an ordered collection of graphs over the union of the inputs' variables. An edge is
     * kept when it appears in at least {@code minimumAppearances} inputs (clamped to at least 1);
     * its orientation is the majority direction across the inputs, and a tie yields an undirected
     * edge. Insertion takes the strongest edges first; an orientation that would close a directed
     * cycle is replaced by the opposite one, and the edge is dropped when neither is acyclic.
     *
     * @param graphs              inputs in reproducible order
     * @param minimumAppearances  appearances required for an edge to survive
     * @return the averaged graph with its support information
     * @throws IllegalArgumentException if {@code graphs} is null or empty
     */
    public static Result average(List<CausalGraph> graphs, int minimumAppearances) {
        if (graphs == null || graphs.isEmpty()) {
            throw new IllegalArgumentException("Nothing to average");
        }
        // LinkedHashSet keeps first-seen order, so variable indices follow the order of the inputs
        // and the result is reproducible.
        List<String> names = unionOfVariables(graphs);
        int v = names.size();
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < v; i++) {
            index.put(names.get(i), i);
        }
        int[][] adjacent = new int[v][v];
        int[][] oriented = new int[v][v]; // oriented[x][y]: inputs with x -> y
        for (CausalGraph g : graphs) {
            for (int[] e : g.edgeList()) {
                Integer x = index.get(g.getName(e[0]));
                Integer y = index.get(g.getName(e[1]));
                // Skipped defensively; since every input contributes its names to the union, both
                // lookups should normally succeed.
                if (x == null || y == null) {
                    continue;
                }
                adjacent[x][y]++;
                adjacent[y][x]++;
                // Only directed edges vote on orientation; undirected edges count toward adjacency
                // alone, so for example 3 appearances with 1 forward, 0 backward and 2 undirected
                // still come out as x -> y.
                if (g.isDirected(e[0], e[1])) {
                    oriented[x][y]++;
                } else if (g.isDirected(e[1], e[0])) {
                    oriented[y][x]++;
                }
            }
        }
        // A threshold of 0 or below would keep pairs that never appeared, so it is raised to 1.
        int threshold = Math.max(1, minimumAppearances);
        List<int[]> surviving = new ArrayList<>();
        for (int x = 0; x < v; x++) {
            for (int y = x + 1; y < v; y++) {
                if (adjacent[x][y] >= threshold) {
                    surviving.add(new int[]{x, y});
                }
            }
        }
        // strongest support first, ties by variable index
        surviving.sort(Comparator.<int[]>comparingInt(e -> -adjacent[e[0]][e[1]])
            .thenComparingInt(e -> e[0])
            .thenComparingInt(e -> e[1]));

        Result result = new Result(names, adjacent, graphs.size());
        CausalGraph averaged = new CausalGraph(names);
        for (int[] e : surviving) {
            int x = e[0], y = e[1];
            int forward = oriented[x][y];
            int backward = oriented[y][x];
            // A tie, including the case where no input directed the edge, gives an undirected
            // edge.
            if (forward == backward) {
                averaged.addUndirected(x, y);
                continue;
            }
            int tail = forward > backward ? x : y;
            int head = tail == x ? y : x;
            // Because stronger edges are inserted first, a weaker edge is the one reversed or
            // dropped when a cycle would form.
            if (!averaged.wouldCreateCycle(tail, head)) {
                averaged.addDirected(tail, head);
                continue;
            }
            // The majority orientation would close a cycle; try the other one.
            if (!averaged.wouldCreateCycle(head, tail)) {
                averaged.addDirected(head, tail);
                // Reports the majority count against all appearances, for example "majority 3 of
                // 5".
                result.cycleInterventions.add("reversed " + names.get(tail) + " -> " + names.get(head)
                    + " (majority " + Math.max(forward, backward) + " of " + adjacent[x][y]
                    + ") to keep the result acyclic");
            } else {
                result.cycleInterventions.add("dropped " + names.get(tail) + " -> " + names.get(head)
                    + " (present in " + adjacent[x][y] + " of " + graphs.size()
                    + " inputs); no orientation of it is acyclic");
            }
        }
        result.graph = averaged;
        return result;
    }

    private static List<String> unionOfVariables(List<CausalGraph> graphs) {
        Set<String> all = new LinkedHashSet<>();
        for (CausalGraph g : graphs) {
            all.addAll(g.getVariableNames());
        }
        return new ArrayList<>(all);
    }
}
