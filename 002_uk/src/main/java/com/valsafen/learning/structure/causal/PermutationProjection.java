package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Projects a permutation into a directed graph by selecting each variable's parents from the variables before it, caching the selection.
 */
class PermutationProjection {

    /**
     * The scored criterion.
     */
    private final Score score;
    /**
     * The constraints every parent selection respects.
     */
    private final Knowledge knowledge;
    private final int variableCount;
    private final int maxInDegree;
    /**
     * Whether parents come from a per-variable tree rather than from a table keyed by the variable's predecessors.
     */
    private final boolean useTrees;
    /**
     * Keyed by variable and sorted predecessor set, so permutations placing a variable after the
     * same set share one selection.
     */
    private final Map<ParentKey, int[]> memo = new HashMap<>();
    /**
     * One tree per variable, built on its first query and consulted from then on.
     */
    private final Map<Integer, GrowShrinkTree> trees = new HashMap<>();

    PermutationProjection(Score score, Knowledge knowledge, int maxInDegree, boolean useTrees) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        this.maxInDegree = maxInDegree;
        this.useTrees = useTrees;
    }

    /**
     * Selects a variable's parents from those that precede it, through the variable's tree or the memoisation table.
     *
     * @param variable  the variable being placed
     * @param available the variables before it, which are the only ones that may be its parents
     *
     * @return the selected parents
     */
    int[] parentsOf(int variable, int[] available) {
        return useTrees ? fromTree(variable, available) : fromMemo(variable, available);
    }

    /**
     * Selects through the variable's tree, creating it on first use and constraining the answer to the predecessors.
     *
     * @param variable  the variable being placed
     * @param available the variables before it
     *
     * @return the selected parents
     */
    private int[] fromTree(int variable, int[] available) {
        GrowShrinkTree tree = trees.get(variable);
        if (tree == null) {
            tree = new GrowShrinkTree(score, knowledge, variable, maxInDegree);
            trees.put(variable, tree);
        }
        // Indexed by variable number; every entry in available must lie in [0, variableCount).
        boolean[] eligible = new boolean[variableCount];
        for (int predecessor : available) {
            eligible[predecessor] = true;
        }
        // The tree gives the selection for this predecessor set without a memo entry per set.
        return tree.parents(eligible);
    }

    /**
     * Selects through the memoisation table, computing and storing the selection on a miss.
     *
     * @param variable  the variable being placed
     * @param available the variables before it
     *
     * @return the selected parents
     */
    private int[] fromMemo(int variable, int[] available) {
        ParentKey key = new ParentKey(variable, available);
        int[] cached = memo.get(key);
        if (cached != null) {
            return cached;
        }
        int[] parents = GrowShrink.choose(score, knowledge, variable, available, maxInDegree);
        // The stored array is returned to every later caller with the same key, so callers must
        // not modify it.
        memo.put(key, parents);
        return parents;
    }

    /**
     * Selects the parents of every variable under a permutation, which is enough to read off the directed graph the permutation implies.
     *
     * @param order the permutation
     *
     * @return each variable's parents, indexed by variable
     */
    int[][] parentsUnder(int[] order) {
        // A variable missing from order keeps a null entry; toDag skips nulls.
        int[][] parents = new int[variableCount][];
        int[] predecessors = new int[variableCount];
        for (int position = 0; position < order.length; position++) {
            int variable = order[position];
            // Only the first position entries are filled, so the copy holds exactly the variables
            // placed so far.
            parents[variable] = parentsOf(variable, Arrays.copyOf(predecessors, position));
            predecessors[position] = variable;
        }
        return parents;
    }

    /**
     * Scores a permutation as the sum of local scores of its projection.
     *
     * @param order the permutation
     *
     * @return the total score
     */
    double scoreOrder(int[] order) {
        double total = 0;
        int[] predecessors = new int[variableCount];
        for (int position = 0; position < order.length; position++) {
            int variable = order[position];
            // This repeats parentsUnder inline instead of allocating the full parent table.
            total += score.localScore(variable, parentsOf(variable, Arrays.copyOf(predecessors, position)));
            predecessors[position] = variable;
        }
        return total;
    }

    /**
     * Builds the directed graph a permutation implies, by joining each variable to the parents selected for it.
     *
     * @param order the permutation
     *
     * @return the graph it implies
     */
    CausalGraph toDag(int[] order) {
        CausalGraph dag = new CausalGraph(score.getVariableNames());
        int[][] parents = parentsUnder(order);
        for (int variable = 0; variable < variableCount; variable++) {
            if (parents[variable] == null) {
                continue;
            }
            for (int parent : parents[variable]) {
                dag.addDirected(parent, variable);
            }
        }
        return dag;
    }

    /**
     * Gives the nodes the trees expanded across all queries.
     *
     * @return the total expansions across all the variables
     */
    long getTreeNodesExpanded() {
        // Only tree mode creates trees, so in memo mode this is always 0.
        long total = 0;
        for (GrowShrinkTree tree : trees.values()) {
            total += tree.getNodesExpanded();
        }
        return total;
    }

    /**
     * Identifies a query by the variable placed and the set of variables before it, stored sorted so that the listing order does not matter.
     */
    private static final class ParentKey {
        private final int variable;
        private final int[] available;
        private final int hash;

        ParentKey(int variable, int[] available) {
            this.variable = variable;
            // Cloned before sorting so the caller's array is left in its given order.
            this.available = available.clone();
            Arrays.sort(this.available);
            // Computed once since the key is immutable and is hashed on every lookup.
            this.hash = 31 * variable + Arrays.hashCode(this.available);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ParentKey)) {
                return false;
            }
            ParentKey that = (ParentKey) other;
            return this.variable == that.variable && Arrays.equals(this.available, that.available);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
