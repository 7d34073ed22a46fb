package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Finds the best DAG <em>exactly</em>, by a dynamic program over subsets
 * of the variables.</p>
 *
 * <p>Because the score decomposes by node, the best network on a set of
 * variables can be built by choosing which variable is a sink, giving it its
 * best parent set from the rest, and adding the best network on the rest.</p>
 *
 * <p>The table has <code>n * 2^n</code> entries (times the number of
 * structures kept per subset), so the search refuses to run above a
 * ceiling on the number of variables.</p>
 */
public class ExactStructureSearch {

    /** The default ceiling on the number of variables. */
    public static final int DEFAULT_MAX_VARIABLES = 20;

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;
    private int maxVariables = DEFAULT_MAX_VARIABLES;
    private int maxParents = Integer.MAX_VALUE;
    private int bestCount = 1;

    /**
     * Builds a search over an explicit score object.
     *
     * @param score the score to optimize, including its data implicitly
     */
    public ExactStructureSearch(Score score) {
        // With no knowledge supplied, a constraint object is still built for every variable, so
        // the search has one code path.
        this(score, Knowledge.none(score.getVariableCount()));
    }

    /**
     * Builds a search over an explicit score object and prior knowledge.
     *
     * @param score the score to optimize
     * @param knowledge structural constraints over the same variables
     * @throws IllegalArgumentException if the knowledge and the score cover
     * different numbers of variables
     */
    public ExactStructureSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        // The constraints are indexed by variable number, so both sides must number the same
        // variables.
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException("Knowledge covers "
                + knowledge.getVariableCount()
                + " variables but the score covers " + variableCount);
        }
    }

    /**
     * Limits the in-degree.
     *
     * @param maxParents the largest number of parents any variable may have;
     * values below 1 mean no limit
     * @return this search
     */
    public ExactStructureSearch withMaxParents(int maxParents) {
        // Integer.MAX_VALUE makes the in-degree test in bestParentSets always pass.
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /**
     * Sets the size ceiling beyond which {@link #run()} refuses.
     *
     * @param maxVariables the ceiling
     * @return this search
     */
    public ExactStructureSearch withMaxVariables(int maxVariables) {
        if (maxVariables < 1) {
            throw new IllegalArgumentException(
                "The ceiling must be at least 1, got " + maxVariables);
        }
        this.maxVariables = maxVariables;
        return this;
    }

    /**
     * <p>Asks for the best {@code count} structures rather than only the best.</p>
     * 
     *
     * @param count how many structures to return
     * @return this search
     */
    public ExactStructureSearch withBestCount(int count) {
        if (count < 1) {
            throw new IllegalArgumentException(
                "Need at least one structure, got " + count);
        }
        this.bestCount = count;
        return this;
    }

    /**
     * The ceiling that will actually be enforced: the configured ceiling,
     * lowered by one for every doubling needed to reach the number of
     * structures kept, but never below 1.
     *
     * @return the effective maximum number of variables
     */
    public int getEffectiveMaxVariables() {
        // doublings is the smallest d with 2^d >= bestCount. For example, bestCount 5 gives 3, so
        // the default ceiling of 20 becomes 17. This keeps table size, about 2^n * k, near what k
        // = 1 allows at the configured ceiling.
        int doublings = 0;
        while ((1 << doublings) < bestCount) {
            doublings++;
        }
        return Math.max(1, maxVariables - doublings);
    }

    /**
     * Runs the search and returns the single best structure.
     *
     * @return the optimal DAG
     */
    public CausalGraph search() {
        return run().getBestGraph();
    }

    /**
     * Runs the search over every variable of the score.
     *
     * @return the best structures, their scores, and their orderings
     * @throws StructureLearningException if there are more variables than
     * the effective ceiling, or no DAG satisfies the knowledge
     */
    public Result run() {
        int n = variableCount;
        int ceiling = getEffectiveMaxVariables();
        // This check runs before any table is allocated, so an oversized problem fails fast
        // instead of exhausting memory.
        if (n > ceiling) {
            throw new StructureLearningException(
                "Exact structure learning is a dynamic program over subsets,"
                + " so its table has " + n + " x 2^" + n + " entries:"
                + " " + n + " variables is above the ceiling of " + ceiling
                + (bestCount > 1 ? " (" + maxVariables
                    + " reduced to hold " + bestCount + " structures per subset)"
                    : "")
                + ". There is no exact answer available at this size -"
                + " raise the ceiling with withMaxVariables(int) if the"
                + " memory and the hours are there, or use BossSearch, which"
                + " is the closest heuristic in quality.");
        }

        // Each subset is a bit mask, with bit v for variable v. full is 2^n and also the first
        // mask past the full set.
        int full = 1 << n;
        int k = bestCount;
        ExactConstraints constraints = ExactConstraints.from(knowledge);
        // Both tables are laid out as subset * k + rank, with rank 0 best. Entries that stay at
        // negative infinity mean "no candidate".
        double[][] parentScore = new double[n][full * k];
        int[][] parentMask = new int[n][full * k];
        bestParentSets(constraints, parentScore, parentMask, full, k);

        Table table = bestSinks(parentScore, parentMask, full, k);
        return assemble(table, full, k);
    }

    /**
     * <p>Computes, for each variable and each subset of candidate parents,
     * the {@code k} best local scores over the parent sets drawn from that
     * subset, best first.</p>
     *
     * <p>The variables are handled in parallel, each filling its own row.</p>
     */
    private void bestParentSets(ExactConstraints constraints,
            double[][] parentScore, int[][] parentMask, int full, int k) {
        int n = variableCount;
        Parallel.forEach(n, v -> {
            double[] mergedScore = new double[k];
            int[] mergedMask = new int[k];
            double[] scores = parentScore[v];
            int[] masks = parentMask[v];
            // Negative infinity marks subsets with no legal parent set yet. merge and bestSinks
            // stop at the first such rank.
            Arrays.fill(scores, Double.NEGATIVE_INFINITY);
            int own = 1 << v;
            for (int subset = 0; subset < full; subset++) {
                // A variable is never its own parent. Parent sets that the knowledge rules out, or
                // that exceed the in-degree limit, are never scored.
                if ((subset & own) == 0
                        && constraints.isLegalParentSet(v, subset)
                        && Integer.bitCount(subset) <= maxParents) {
                    // Only rank 0 is seeded. Ranks 1 to k-1 fill in as smaller subsets are merged
                    // upwards.
                    scores[subset * k] = score.localScore(v,
                        ExactConstraints.members(subset));
                    masks[subset * k] = subset;
                }
            }
            // Each subset takes in the best of the subsets with one droppable
            // variable removed, one variable at a time, so the answer
            // accumulates upwards through the lattice.
            int droppable = constraints.droppable(v);
            // Droppable bits are processed one variable at a time over all subsets, so each
            // sub-subset reaches a subset along exactly one path. This avoids folding the same
            // parent set in twice and duplicating it among the k kept.
            for (int x = 0; x < n; x++) {
                int bit = 1 << x;
                if ((droppable & bit) == 0) {
                    continue;
                }
                for (int subset = 0; subset < full; subset++) {
                    if ((subset & bit) != 0) {
                        // subset ^ bit is a different subset, so the two k-wide slices never
                        // overlap. The scratch arrays are reused per variable so no allocation
                        // happens per merge.
                        merge(scores, masks, subset * k, (subset ^ bit) * k,
                            k, mergedScore, mergedMask);
                    }
                }
            }
        });
    }

    /**
     * Folds the {@code k} candidates at {@code from} into the {@code k}
     * held at {@code into}, keeping the best {@code k} of the union.
     */
    private static void merge(double[] scores, int[] masks, int into, int from,
            int k, double[] mergedScore, int[] mergedMask) {
        // An empty source leaves the target unchanged.
        if (scores[from] == Double.NEGATIVE_INFINITY) {
            return;
        }
        // Both slices are sorted best first, so this is a two-way merge of sorted lists truncated
        // to k. On a tie the entry already held is kept ahead.
        int a = 0;
        int b = 0;
        for (int at = 0; at < k; at++) {
            double keeping = a < k ? scores[into + a]
                : Double.NEGATIVE_INFINITY;
            double dropping = b < k ? scores[from + b]
                : Double.NEGATIVE_INFINITY;
            if (dropping > keeping) {
                mergedScore[at] = dropping;
                mergedMask[at] = masks[from + b];
                b++;
            } else {
                mergedScore[at] = keeping;
                mergedMask[at] = a < k ? masks[into + a] : 0;
                a++;
            }
        }
        // The result goes through scratch arrays because writing in place would overwrite held
        // entries before they are read.
        System.arraycopy(mergedScore, 0, scores, into, k);
        System.arraycopy(mergedMask, 0, masks, into, k);
    }

    /**
     * <p>The forward pass. For every subset, in increasing numeric order, it
     * records the best {@code k} DAGs over that subset.</p>
     *
     * <p>The recurrence considers every way of removing one sink {@code s}
     * from a subset {@code W}:</p>
     * <pre>
     *   Q(W) = max over s in W of [  Q(W - s)  +  max over Pi of W-s of  bestScore(s, Pi) ]
     * </pre>
     *
     * <p>Each entry records the sink, its parents, and which ranked entry of
     * {@code W - s} it continues from, so the DAGs can be read back out.</p>
     */
    private Table bestSinks(double[][] parentScore, int[][] parentMask,
            int full, int k) {
        int n = variableCount;
        Table table = new Table(full, k);
        // The empty set has one DAG, with no edges and score 0. Every other subset builds on it.
        table.total[0] = 0.0;
        table.sink[0] = -1;

        // Increasing numeric order works because subset ^ bit is always smaller than subset, so it
        // is complete before it is read.
        for (int subset = 1; subset < full; subset++) {
            int at = subset * k;
            int kept = 0;
            for (int v = 0; v < n; v++) {
                int bit = 1 << v;
                if ((subset & bit) == 0) {
                    continue;
                }
                // restAt indexes both the table for W - s and the parent-score slice for W - s.
                // This is how the parents of s are restricted to the remaining variables.
                int restAt = (subset ^ bit) * k;
                double[] localScores = parentScore[v];
                int[] localMasks = parentMask[v];
                for (int j = 0; j < k; j++) {
                    double base = table.total[restAt + j];
                    // Ranks are sorted best first, so the first empty rank ends the list.
                    if (base == Double.NEGATIVE_INFINITY) {
                        break;
                    }
                    int baseSinks = table.sinks[restAt + j];
                    for (int p = 0; p < k; p++) {
                        double local = localScores[restAt + p];
                        if (local == Double.NEGATIVE_INFINITY) {
                            break;
                        }
                        int parents = localMasks[restAt + p];
                        // The new DAG's sinks are the old sinks that do not become parents of v,
                        // plus v itself, which has no children inside W.
                        int sinks = (baseSinks & ~parents) | bit;
                        // A DAG is only built by removing its lowest-numbered
                        // sink, so each DAG is reached once and the k kept
                        // per subset are distinct.
                        if ((sinks & (bit - 1)) != 0) {
                            continue;
                        }
                        double candidate = base + local;
                        // Once k entries are held, a candidate that does not beat the worst is
                        // dropped.
                        if (kept == k
                                && candidate <= table.total[at + k - 1]) {
                            continue;
                        }
                        // This is an insertion into a sorted list. A full list drops its last
                        // entry, and the strict < places later equal-scoring candidates after
                        // earlier ones.
                        int pos = kept < k ? kept : k - 1;
                        while (pos > 0
                                && table.total[at + pos - 1] < candidate) {
                            table.copy(at + pos - 1, at + pos);
                            pos--;
                        }
                        // back records rank j of W - s, so assemble can follow the exact DAG this
                        // one was extended from.
                        table.set(at + pos, candidate,
                            v, parents, j, sinks);
                        if (kept < k) {
                            kept++;
                        }
                    }
                }
            }
        }
        return table;
    }

    /**
     * Reads the answers back out.
     *
     * <p>Walking down from the full set, at every subset the parents recorded
     * for the sink just removed are drawn as edges into it, and the walk
     * continues from the entry that sink was built on.</p>
     **/
    private Result assemble(Table table, int full, int k) {
        int n = variableCount;
        List<Solution> solutions = new ArrayList<>(k);

        for (int rank = 0; rank < k; rank++) {
            int index = (full - 1) * k + rank;
            // Ranks are filled from best down, so the first empty rank means fewer than k DAGs
            // exist.
            if (table.total[index] == Double.NEGATIVE_INFINITY) {
                break;
            }
            CausalGraph graph = new CausalGraph(score.getVariableNames());
            int[] order = new int[n];
            // at starts as the rank in the full set, then follows back pointers into smaller
            // subsets.
            int at = rank;
            int position = n - 1;
            for (int subset = full - 1; subset != 0;) {
                int cell = subset * k + at;
                int v = table.sink[cell];
                int parents = table.parents[cell];
                for (int u = 0; u < n; u++) {
                    if ((parents & (1 << u)) != 0) {
                        graph.addDirected(u, v);
                    }
                }
                // The first sink removed is the last variable in the order, so order is filled
                // from the end, giving sources first.
                order[position--] = v;
                subset ^= 1 << v;
                at = table.back[cell];
            }
            solutions.add(new Solution(graph, table.total[index], order));
        }

        // An empty list means even rank 0 of the full set was never filled: no ordering admits a
        // legal parent set for every variable.
        if (solutions.isEmpty()) {
            throw new StructureLearningException(
                "No DAG over these variables satisfies the knowledge"
                + " supplied, so there is no optimum to return: " + knowledge);
        }
        return new Result(solutions, score.isScoreEquivalent());
    }

    /**
     * <p>The dynamic-programming table: for every subset, the best {@code k}
     * DAGs over it.</p>
     *
     * <p>It is held as parallel arrays indexed by {@code subset * k + rank}
     * rather than one small object per cell.</p>
     */
    private static final class Table {
        private final double[] total;
        private final int[] sink;
        private final int[] parents;
        private final int[] back;
        private final int[] sinks;

        Table(int full, int k) {
            this.total = new double[full * k];
            this.sink = new int[full * k];
            this.parents = new int[full * k];
            this.back = new int[full * k];
            this.sinks = new int[full * k];
            // The empty set is overwritten with 0 in bestSinks; every other cell starts as "no
            // DAG".
            Arrays.fill(total, Double.NEGATIVE_INFINITY);
        }

        void set(int at, double value, int sinkVariable,
                int parentMask, int backRank, int sinkSet) {
            total[at] = value;
            sink[at] = sinkVariable;
            parents[at] = parentMask;
            back[at] = backRank;
            sinks[at] = sinkSet;
        }

        void copy(int from, int to) {
            total[to] = total[from];
            sink[to] = sink[from];
            parents[to] = parents[from];
            back[to] = back[from];
            sinks[to] = sinks[from];
        }
    }

    /**
     * One optimal structure and its score.
     */
    public static class Solution {
        private final CausalGraph graph;
        private final double totalScore;
        private final int[] order;

        Solution(CausalGraph graph, double totalScore, int[] order) {
            this.graph = graph;
            this.totalScore = totalScore;
            this.order = order;
        }

        /**
         * @return the optimal DAG
         */
        public CausalGraph getGraph() {
            return graph;
        }

        /**
         * @return its total score
         */
        public double getTotalScore() {
            return totalScore;
        }

        /**
         * The variable order it was built in, sources first.
         *
         * @return a copy of the ordering
         */
        public int[] getOrder() {
            // A copy is returned so callers cannot alter the stored order.
            return Arrays.copyOf(order, order.length);
        }

        /**
         * @return the CPDAG of this DAG's equivalence class
         */
        public CausalGraph toCpdag() {
            return GraphTransforms.dagToCpdag(graph);
        }

        @Override
        public String toString() {
            return String.format("%.4f, %d edges", totalScore,
                graph.getEdgeCount());
        }
    }

    /**
     * The outcome of an exact search: the best structures and their scores.
     */
    public static class Result {
        private final List<Solution> solutions;
        private final boolean scoreEquivalent;

        Result(List<Solution> solutions, boolean scoreEquivalent) {
            this.solutions = Collections.unmodifiableList(solutions);
            this.scoreEquivalent = scoreEquivalent;
        }

        /**
         * @return the best structures, best first
         */
        public List<Solution> getSolutions() {
            return solutions;
        }

        /**
         * @return how many were found, which is at most the number asked for
         */
        public int size() {
            return solutions.size();
        }

        /**
         * @return the single best solution
         */
        public Solution getBest() {
            return solutions.get(0);
        }

        /**
         * Convenience
         *
         * @return the best DAG
         */
        public CausalGraph getBestGraph() {
            return solutions.get(0).getGraph();
        }

        /**
         * @return the score of the best structure
         */
        public double getBestScore() {
            return solutions.get(0).getTotalScore();
        }

        /**
         * <p>The optimal structures, but only one per equivalence class when
         * the score is score-equivalent, and one per distinct DAG otherwise.</p>
         */
        public List<Solution> getDistinctClasses() {
            List<Solution> out = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Solution solution : solutions) {
                // Under a score-equivalent score, DAGs with the same CPDAG score equally, so only
                // the first, and best, of each class is kept.
                CausalGraph key = scoreEquivalent
                    ? solution.toCpdag() : solution.getGraph();
                if (seen.add(canonicalForm(key))) {
                    out.add(solution);
                }
            }
            return out;
        }

        /**
         * Tabulates the structures and their gap from the best, so how close
         * the runner-up actually is can be seen at a glance.
         *
         * @return one row per structure
         */
        public List<String> table() {
            List<String> lines = new ArrayList<>(solutions.size());
            double best = getBestScore();
            for (int rank = 0; rank < solutions.size(); rank++) {
                Solution solution = solutions.get(rank);
                lines.add(String.format("%2d. %14.4f  %+9.4f  %s",
                    rank + 1, solution.getTotalScore(),
                    solution.getTotalScore() - best,
                    canonicalForm(solution.getGraph())));
            }
            return lines;
        }

        private static String canonicalForm(CausalGraph graph) {
            List<String> tokens = new ArrayList<>();
            for (int[] edge : graph.edgeList()) {
                int i = edge[0];
                int j = edge[1];
                String arrow;
                if (graph.isDirected(i, j)) {
                    arrow = " --> ";
                } else if (graph.isDirected(j, i)) {
                    arrow = " <-- ";
                } else if (graph.isBidirected(i, j)) {
                    arrow = " <-> ";
                } else {
                    arrow = " --- ";
                }
                tokens.add(graph.getName(i) + arrow + graph.getName(j));
            }
            return tokens.isEmpty() ? "(no edges)"
                : String.join(", ", tokens);
        }

        @Override
        public String toString() {
            return "ExactStructureSearch.Result(" + solutions.size()
                + " structures, best "
                + String.format("%.4f", getBestScore())
                + ", " + getBestGraph().getEdgeCount() + " edges)";
        }
    }
}
