package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * A variable ordering derived from the scores and the value counts of the
 * variables rather than from the column order of the data.
 *
 * <p>Variables are ranked by their score with no parents, then by their average
 * score with each single other variable as parent, then by a signature of their
 * values and counts. A search is run under the ranking in each direction, the
 * higher-scoring result is kept, and a topological order of it is returned.
 */
final class StableOrder {

    private StableOrder() {
    }

    /** A topological order of the score's variables, taken from a search guided by their ranking. */
    static int[] compute(Score score, Knowledge knowledge, int maxInDegree,
            DiscreteDataset categoricalData) {
        int n = score.getVariableCount();
        List<Integer> ranking = new ArrayList<>(n);
        double[] marginal = new double[n];
        double[] averagePairwise = new double[n];
        String[] valueFingerprint = new String[n];
        for (int v = 0; v < n; v++) {
            ranking.add(v);
            // Score with no parents, then the average score with each other variable as the only parent.
            marginal[v] = score.localScore(v);
            double pairwise = 0.0;
            for (int u = 0; u < n; u++) {
                if (u != v) {
                    pairwise += score.localScore(v, new int[] {u});
                }
            }
            // With a single variable there is no other parent to average over, so the pairwise
            // term is fixed at 0.
            averagePairwise[v] = n > 1 ? pairwise / (n - 1) : 0.0;
            // Without categorical data every fingerprint is the empty string, so ties on both
            // scores are left to the stable sort, which keeps index order.
            valueFingerprint[v] = categoricalData == null ? "" : valueSignature(categoricalData, v);
        }
        // Reversed, so the highest marginal score comes first, with ties broken by the highest
        // average pairwise score and then by the greatest signature.
        Comparator<Integer> orderByInformation = Comparator.<Integer>comparingDouble(v -> marginal[v])
                .thenComparingDouble(v -> averagePairwise[v])
                .thenComparing(v -> valueFingerprint[v])
                .reversed();
        ranking.sort(orderByInformation);
        int[] decreasing = new int[n];
        int[] increasing = new int[n];
        for (int i = 0; i < n; i++) {
            decreasing[i] = ranking.get(i);
            // The increasing order is the same ranking read backwards: for a ranking [2, 0, 1] it
            // is [1, 0, 2].
            increasing[n - 1 - i] = ranking.get(i);
        }
        // Search under each direction of the ranking and keep the higher-scoring
        // result; on a tie the decreasing direction is kept.
        CausalGraph fromDecreasing = probe(score, knowledge, maxInDegree, decreasing);
        CausalGraph fromIncreasing = probe(score, knowledge, maxInDegree, increasing);
        // Strictly greater, so equal scores keep the decreasing result.
        CausalGraph chosen = score.score(fromIncreasing) > score.score(fromDecreasing)
                ? fromIncreasing : fromDecreasing;
        // Return a topological order of the chosen graph, seeded by the ordering that produced it.
        return topologicalOrder(chosen, chosen == fromIncreasing ? increasing : decreasing);
    }

    private static CausalGraph probe(Score score, Knowledge knowledge, int maxInDegree, int[] order) {
        return new HillClimbSearch(score, knowledge).withMaxInDegree(maxInDegree)
                .withPreferredOrder(order).searchDag();
    }

    /**
     * A topological order of the graph that, among the variables whose parents are
     * all placed, always takes the one earliest in the seed. The seed is returned
     * unchanged when it is already one, and a copy of it when the graph has a cycle.
     */
    private static int[] topologicalOrder(CausalGraph graph, int[] seed) {
        int n = graph.size();
        int[] seedPosition = new int[n];
        for (int i = 0; i < n; i++) {
            // Seed must be a permutation of 0..n-1; a repeated or out-of-range entry leaves
            // positions wrong or throws.
            seedPosition[seed[i]] = i;
        }
        int[] remainingParents = new int[n];
        for (int v = 0; v < n; v++) {
            remainingParents[v] = graph.getParents(v).length;
        }
        boolean[] placed = new boolean[n];
        int[] order = new int[n];
        for (int at = 0; at < n; at++) {
            int next = -1;
            for (int v = 0; v < n; v++) {
                // Among the ready variables, the lowest seed position wins, so when the seed is
                // already a topological order it comes back unchanged.
                if (!placed[v] && remainingParents[v] == 0
                        && (next < 0 || seedPosition[v] < seedPosition[next])) {
                    next = v;
                }
            }
            // No ready variable is left while some are unplaced, which happens only when the
            // remaining variables form a cycle.
            if (next < 0) {
                return Arrays.copyOf(seed, n);
            }
            order[at] = next;
            placed[next] = true;
            for (int child : graph.getChildren(next)) {
                remainingParents[child]--;
            }
        }
        return order;
    }

    /**
     * The column's values and how often each occurs, each value by name: a content
     * fingerprint that does not depend on the column's position.
     */
    private static String valueSignature(DiscreteDataset data, int variable) {
        int[] values = data.getColumn(variable);
        List<String> labels = data.getStateLabels(variable);
        int[] counts = new int[data.getStateCount(variable)];
        for (int value : values) {
            // Every value must lie in 0..stateCount-1; any other value throws.
            counts[value]++;
        }
        // Keyed by label, so two columns whose states have the same labels and counts give the
        // same signature whatever their state indices.
        TreeMap<String, Integer> byLabel = new TreeMap<>();
        for (int state = 0; state < counts.length; state++) {
            byLabel.put(labels.get(state), counts[state]);
        }
        return byLabel.toString();
    }

    /**
     * Inverse of a permutation: order [2, 0, 1] gives positions [1, 2, 0].
     */
    static int[] positions(int[] order) {
        int[] position = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            position[order[i]] = i;
        }
        return position;
    }

}
