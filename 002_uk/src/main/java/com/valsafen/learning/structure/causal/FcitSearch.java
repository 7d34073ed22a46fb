/*
 * Learns a partial ancestral graph in stages that share one separating-set map. A BossSearch CPDAG
 * supplies the starting adjacencies and its unshielded colliders. pruneWithTargetedTests then
 * removes edges whose endpoints test independent given a subset of variables lying on paths
 * between them, and an optional budget trim follows. The remaining edges are reset to circle
 * marks, CPDAG colliders that are still unshielded get arrowheads, further colliders come from the
 * recorded separating sets, and FciOrientation finishes the marks. The with* methods configure the
 * search before search is called, and search resets the per-run state each time.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FcitSearch {

    private final Score score;
    private final IndependenceTest test;
    private final Knowledge knowledge;
    private final int variableCount;

    /**
     * Largest conditioning-set size tried per edge; a negative value means no subset is tested at
     * all, since the size loop starts at zero and the limit would be below it.
     */
    private int maxDepth = 3;
    private boolean completeRuleSet = true;
    private boolean discriminatingPathConfounding = false;
    private int maxDiscriminatingPathLength = 3;

    /**
     * When this is null or disabled, search skips the BudgetTrimmer step.
     */
    private CliqueCostGuard cliqueCostGuard;

    public static final int DEFAULT_MAX_PATH_LENGTH = 12;

    /**
     * Caps how many intermediate variables a path may hold in collectReaching; with 1, only paths
     * x–s–y through a single neighbour s are counted.
     */
    private int maxPathLength = DEFAULT_MAX_PATH_LENGTH;

    /**
     * Counts each branch that collectReaching cut off at maxPathLength during the last search, not
     * the number of edges affected.
     */
    private long truncatedPathSearches;

    public FcitSearch withMaxPathLength(int maxPathLength) {
        // Values below 1 are raised to 1, so a path through one neighbour can always be found.
        this.maxPathLength = Math.max(1, maxPathLength);
        return this;
    }

    /**
     * Keyed by pairKey, so (x, y) and (y, x) share one entry; only pruneWithTargetedTests fills
     * it, and both collider orientation and FciOrientation read it.
     */
    private final Map<Long, int[]> separatingSets = new HashMap<>();

    public FcitSearch(Score score, IndependenceTest test) {
        this(score, test, Knowledge.none(score.getVariableCount()));
    }

    public FcitSearch(Score score, IndependenceTest test, Knowledge knowledge) {
        this.score = score;
        this.test = test;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
    }

    public FcitSearch withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    public FcitSearch withCompleteRuleSet(boolean completeRuleSet) {
        this.completeRuleSet = completeRuleSet;
        return this;
    }

    public FcitSearch withDiscriminatingPathConfounding(boolean apply) {
        this.discriminatingPathConfounding = apply;
        return this;
    }

    public FcitSearch withMaxDiscriminatingPathLength(int maxLength) {
        if (maxLength < -1) {
            throw new IllegalArgumentException(
                    "maxDiscriminatingPathLength must be -1 (no limit) or at least 0: " + maxLength);
        }
        this.maxDiscriminatingPathLength = maxLength;
        return this;
    }

    public FcitSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.cliqueCostGuard = guard;
        return this;
    }

    public long getTruncatedPathSearches() {
        return truncatedPathSearches;
    }

    public CausalGraph search() {
        // Per-run state is reset here, so one instance can run search again without counts or
        // separating sets carrying over.
        truncatedPathSearches = 0L;
        separatingSets.clear();

        CausalGraph cpdag = new BossSearch(score, knowledge).search();

        // Colliders are read before the CPDAG edges are copied as undirected, because the copy
        // drops their directions.
        List<int[]> colliders = unshieldedColliders(cpdag);

        CausalGraph graph = new CausalGraph(score.getVariableNames());
        for (int[] edge : cpdag.edgeList()) {
            graph.addUndirected(edge[0], edge[1]);
        }

        // Pruning runs before the budget trim, so edges the trim removes get no separating set and
        // yield no collider in orientCollidersFromSeparatingSets.
        pruneWithTargetedTests(graph);

        if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled()) {
            BudgetTrimmer.trim(
                    graph,
                    cliqueCostGuard,
                    knowledge,
                    BudgetTrimmer.byMarginalPValue(test));
        }

        // Mark 3 on both ends: every remaining edge starts as circle-circle.
        for (int[] edge : graph.edgeList()) {
            graph.setEdge(edge[0], edge[1], (byte) 3, (byte) 3);
        }

        // Mark 2 is an arrowhead into z.
        for (int[] collider : colliders) {
            int x = collider[0];
            int z = collider[1];
            int y = collider[2];
            // A CPDAG collider is kept only if both of its edges survived pruning and trimming and
            // x and y are still non-adjacent.
            if (!graph.isAdjacent(x, z) || !graph.isAdjacent(y, z)) {
                continue;
            }
            if (graph.isAdjacent(x, y)) {
                continue;
            }
            // The x end takes whatever markAt(z, x) reports, while the z end becomes mark 2.
            graph.setEdge(x, z, graph.markAt(z, x), (byte) 2);
            graph.setEdge(y, z, graph.markAt(z, y), (byte) 2);
        }

        orientCollidersFromSeparatingSets(graph);

        new FciOrientation(graph, separatingSets, knowledge, variableCount)
                .withCompleteRuleSet(completeRuleSet)
                .withDiscriminatingPathConfounding(discriminatingPathConfounding)
                .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                .apply();
        return graph;
    }

    /**
     * Returns triples {x, z, y} for each pair of mutually non-adjacent neighbours of z where
     * isDirected holds for both x, z and y, z; each pair is listed once because j starts after i.
     */
    private List<int[]> unshieldedColliders(CausalGraph cpdag) {
        List<int[]> colliders = new ArrayList<>();
        for (int z = 0; z < variableCount; z++) {
            int[] adjacent = cpdag.getAdjacent(z);
            for (int i = 0; i < adjacent.length; i++) {
                for (int j = i + 1; j < adjacent.length; j++) {
                    int x = adjacent[i];
                    int y = adjacent[j];
                    if (cpdag.isAdjacent(x, y)) {
                        continue;
                    }
                    if (cpdag.isDirected(x, z) && cpdag.isDirected(y, z)) {
                        colliders.add(new int[]{x, z, y});
                    }
                }
            }
        }
        return colliders;
    }

    /**
     * Tries subsets of each unprotected edge's path candidates in increasing size and stops at the
     * first valid independence. Whole passes repeat until one removes nothing, because a removal
     * can shrink other edges' candidate sets. Example: maxDepth 3 with 5 candidates tries sizes 0
     * through 3, the empty set first.
     */
    private void pruneWithTargetedTests(CausalGraph graph) {
        boolean removedAny = true;
        while (removedAny) {
            removedAny = false;
            for (int[] edge : graph.edgeList()) {
                int x = edge[0];
                int y = edge[1];
                if (knowledge.isProtected(x, y) || !graph.isAdjacent(x, y)) {
                    continue;
                }
                int[] candidates = onPathsBetween(graph, x, y);
                int limit = Math.min(maxDepth, candidates.length);
                int[] separator = null;
                for (int size = 0; size <= limit && separator == null; size++) {
                    for (int[] subset : GesSearch.subsets(candidates, size)) {
                        if (subset.length != size) {
                            continue;
                        }
                        IndependenceTest.Result result = test.checkIndependence(x, y, subset);
                        // A result that is not valid, such as FisherZTest's when too few degrees
                        // of freedom remain, never counts as independence.
                        if (result.isValid() && result.isIndependent()) {
                            separator = subset;
                            break;
                        }
                    }
                }
                if (separator != null) {
                    separatingSets.put(pairKey(x, y), separator);
                    graph.removeEdge(x, y);
                    removedAny = true;
                }
            }
        }
    }

    /**
     * Collects the variables on some path from x to y other than the direct edge, within
     * maxPathLength intermediates. They are returned sorted so that subsets are tried in the same
     * order on every run.
     */
    private int[] onPathsBetween(CausalGraph graph, int x, int y) {
        Set<Integer> onPath = new HashSet<>();
        boolean[] visited = new boolean[variableCount];
        for (int start : graph.getAdjacent(x)) {
            if (start == y) {
                continue;
            }
            collectReaching(graph, start, y, x, visited, new ArrayList<>(), onPath);
        }
        onPath.remove(x);
        onPath.remove(y);
        int[] out = new int[onPath.size()];
        int at = 0;
        for (int variable : onPath) {
            out[at++] = variable;
        }
        Arrays.sort(out);
        return out;
    }

    /**
     * Depth-first search toward target that never steps back onto origin; returns whether target
     * was reached, adding each node of every reaching path to onPath.
     */
    private boolean collectReaching(CausalGraph graph, int current, int target, int origin,
            boolean[] visited, List<Integer> path, Set<Integer> onPath) {
        if (current == target) {
            onPath.addAll(path);
            return true;
        }
        if (visited[current]) {
            return false;
        }
        // path holds the intermediates so far; once it is full this branch stops short of target
        // and is counted as truncated.
        if (path.size() >= maxPathLength) {
            truncatedPathSearches++;
            return false;
        }
        visited[current] = true;
        path.add(current);
        boolean reaches = false;
        for (int next : graph.getAdjacent(current)) {
            if (next == origin) {
                continue;
            }
            if (collectReaching(graph, next, target, origin, visited, path, onPath)) {
                reaches = true;
            }
        }
        path.remove(path.size() - 1);
        // Unmarking on the way back lets current appear on paths from other branches; the flag
        // only blocks revisits within the current path.
        visited[current] = false;
        if (reaches) {
            onPath.add(current);
        }
        return reaches;
    }

    /**
     * For each non-adjacent pair x, y with common neighbour z, puts arrowheads into z when the
     * pair has a recorded separator that lacks z. Pairs with no recorded separator are left alone,
     * such as those already non-adjacent in the CPDAG or removed by the trim.
     */
    private void orientCollidersFromSeparatingSets(CausalGraph graph) {
        for (int z = 0; z < variableCount; z++) {
            int[] adjacent = graph.getAdjacent(z);
            for (int i = 0; i < adjacent.length; i++) {
                for (int j = i + 1; j < adjacent.length; j++) {
                    int x = adjacent[i];
                    int y = adjacent[j];
                    if (graph.isAdjacent(x, y)) {
                        continue;
                    }
                    int[] separator = separatingSets.get(pairKey(x, y));
                    if (separator == null || contains(separator, z)) {
                        continue;
                    }
                    graph.setEdge(x, z, graph.markAt(z, x), (byte) 2);
                    graph.setEdge(y, z, graph.markAt(z, y), (byte) 2);
                }
            }
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the smaller index in the high 32 bits and the larger in the low 32, so both orders give
     * one key; (5, 2) becomes 2 << 32 | 5.
     */
    private static long pairKey(int x, int y) {
        int low = Math.min(x, y);
        int high = Math.max(x, y);
        return ((long) low << 32) | high;
    }
}
