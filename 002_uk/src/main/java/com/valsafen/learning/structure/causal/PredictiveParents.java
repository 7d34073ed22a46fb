package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses one variable's parents by a held-out predictive score, greedily adding and then removing parents inside a fixed directed graph.
 */
final class PredictiveParents {

    private PredictiveParents() {
    }

    /**
     * Chooses parents by adding the one that raises the held-out score for as long as some addition raises it by more than the minimum gain, then discarding any whose removal raises it.
     *
     * @param data      the data
     * @param dag       the directed graph inside which no parent may close a cycle
     * @param target    the column whose parents are chosen
     * @param knowledge the constraints a parent set is kept within
     * @param predictive the held-out score to maximise
     * @param maxParents the most parents added
     * @param minimumGain the smallest held-out score gain a parent is added for
     *
     * @return the chosen parent indices, sorted
     */
    static int[] choose(DiscreteDataset data, CausalGraph dag, int target, Knowledge knowledge, CrossValidatedScore predictive, int maxParents, double minimumGain) {
        return choose(data, dag, target, knowledge, parents -> predictive.localScore(target, parents), maxParents, minimumGain);
    }

    /**
     * As {@link #choose(DiscreteDataset, CausalGraph, int, Knowledge, CrossValidatedScore, int, double)}, but scored by any function of the target's parent set.
     *
     * @param predictive the score to maximise
     */
    static int[] choose(DiscreteDataset data, CausalGraph dag, int target, Knowledge knowledge, TargetScore predictive,
            int maxParents, double minimumGain) {
        List<Integer> chosen = new ArrayList<>();
        // Score.EMPTY is the empty parent set, the starting point the first addition must beat by
        // the minimum gain.
        double current = predictive.of(Score.EMPTY);
        boolean growing = true;
        while (growing && chosen.size() < maxParents) {
            growing = false;
            int best = -1;
            double bestScore = current;
            for (int candidate = 0; candidate < data.getVariableCount(); candidate++) {
                if (candidate == target || chosen.contains(candidate)) {
                    continue;
                }
                if (!knowledge.isAllowed(candidate, target) || createsCycle(dag, target, candidate, data.getVariableCount())) {
                    continue;
                }
                // Only the single best candidate in a pass is tried against the minimum gain.
                double score = predictive.of(plus(chosen, candidate));
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            // The minimum gain applies only to additions; with the default and 100 rows a parent
            // must add over 2.30.
            if (best >= 0 && bestScore > current + minimumGain) {
                chosen.add(best);
                current = bestScore;
                growing = true;
            }
        }
        boolean shrinking = true;
        while (shrinking && !chosen.isEmpty()) {
            shrinking = false;
            int worst = -1;
            double bestScore = current;
            for (int candidate : chosen) {
                // Required parents are never removed here.
                if (knowledge.isRequired(candidate, target)) {
                    continue;
                }
                double score = predictive.of(minus(chosen, candidate));
                // The 1e-9 margin stops a removal whose gain is only rounding noise.
                if (score > bestScore + 1e-9) {
                    bestScore = score;
                    worst = candidate;
                }
            }
            if (worst >= 0) {
                // Cast to Integer so remove drops the value, not the element at that index.
                chosen.remove((Integer) worst);
                current = bestScore;
                shrinking = true;
            }
        }
        // add any required parent not already chosen, unless it would close a cycle
        for (int candidate = 0; candidate < data.getVariableCount(); candidate++) {
            if (candidate != target && knowledge.isRequired(candidate, target) && !chosen.contains(candidate)
                    && !createsCycle(dag, target, candidate, data.getVariableCount())) {
                chosen.add(candidate);
            }
        }
        int[] parents = new int[chosen.size()];
        for (int i = 0; i < parents.length; i++) {
            parents[i] = chosen.get(i);
        }
        Arrays.sort(parents);
        return parents;
    }

    /**
     * Gives the default gain a parent must add, half the ln of the number of rows, taking at least 2 rows.
     *
     * @param rowCount the number of rows predicted over
     *
     * @return the gain threshold
     */
    static double defaultMinimumGain(int rowCount) {
        return Math.log(Math.max(2, rowCount)) / 2.0;
    }

    /**
     * Decides whether a parent closes a directed cycle through the graph, which it does when it is reachable from the target.
     *
     * @param dag       the directed graph
     * @param target    the column being given a parent
     * @param candidate the prospective parent
     * @param variableCount the variables present
     *
     * @return true when the parent would close a cycle
     */
    private static boolean createsCycle(CausalGraph dag, int target, int candidate, int variableCount) {
        boolean[] seen = new boolean[variableCount];
        List<Integer> frontier = new ArrayList<>();
        frontier.add(target);
        seen[target] = true;
        // Breadth-first over the directed children of the target; reaching the candidate means the
        // edge candidate to target would close a cycle.
        for (int cursor = 0; cursor < frontier.size(); cursor++) {
            int current = frontier.get(cursor);
            for (int child = 0; child < variableCount; child++) {
                if (!seen[child] && dag.isDirected(current, child)) {
                    if (child == candidate) {
                        return true;
                    }
                    seen[child] = true;
                    frontier.add(child);
                }
            }
        }
        return false;
    }

    /**
     * Scores the target variable given a parent set.
     */
    interface TargetScore {

        /**
         * @param parents the parent set scored
         */
        double of(int[] parents);
    }

    private static int[] plus(List<Integer> base, int extra) {
        int[] out = new int[base.size() + 1];
        for (int i = 0; i < base.size(); i++) {
            out[i] = base.get(i);
        }
        out[base.size()] = extra;
        return out;
    }

    private static int[] minus(List<Integer> base, int drop) {
        int[] out = new int[base.size() - 1];
        int at = 0;
        for (int value : base) {
            if (value != drop) {
                out[at++] = value;
            }
        }
        return out;
    }
}
