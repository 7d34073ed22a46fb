package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The weight of every edge, averaged over every DAG the score allows, under an
 * order-modular prior: each DAG counts once for every ordering of the variables
 * it agrees with, so the empty DAG over three variables counts six times.
 *
 * <p>A dynamic program over subsets of the variables: the same sink-removal
 * recurrence as an exact optimal search, but with the weights of the parent
 * sets <em>summed</em> in log space instead of maximised. A forward pass and a
 * backward pass over the subsets are combined to give, for every ordered pair,
 * the summed weight of the DAGs containing that edge, and each is divided by
 * the summed weight of all DAGs.
 *
 * <p><b>This is a diagnostic, not a structure.</b> Every edge is scored on its
 * own, so a set of probable edges need not form a coherent graph. What it
 * describes is the <em>score</em>: what the DAGs the score ranks well have in
 * common.
 */
public class ExactEdgeProbabilities {

    /**
     * The default ceiling on the variable count.
     */
    public static final int DEFAULT_MAX_VARIABLES = 20;

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;
    private int maxVariables = DEFAULT_MAX_VARIABLES;
    private int maxParents = Integer.MAX_VALUE;

    /**
     * @param score the decomposable score
     */
    public ExactEdgeProbabilities(Score score) {
        this(score, Knowledge.none(score.getVariableCount()));
    }

    /**
     * Edge probabilities conditional on prior knowledge.
     *
     * <p>This is the posterior over the DAGs the knowledge <em>permits</em>,
     * renormalised over them.
     *
     * @param score     the decomposable score
     * @param knowledge prior knowledge, {@link Knowledge#none(int) none} for an
     *        ordinary run
     */
    public ExactEdgeProbabilities(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                    + " variables but the score covers " + variableCount);
        }
    }

    /**
     * Set the ceiling above which the computation refuses to start.
     *
     * <p>The table is sized once from the variable count, before anything runs,
     * so a request above the ceiling is refused rather than attempted.
     */
    public ExactEdgeProbabilities withMaxVariables(int maxVariables) {
        if (maxVariables < 1) {
            throw new IllegalArgumentException("The ceiling must be at least 1, got " + maxVariables);
        }
        this.maxVariables = maxVariables;
        return this;
    }

    /**
     * Limit every parent set to {@code maxParents} parents.
     *
     * <p>Larger parent sets are not scored; the table is still sized by the
     * variable count.
     *
     * @param maxParents the cap; anything below {@code 1} (the default) means no cap at all
     */
    public ExactEdgeProbabilities withMaxParents(int maxParents) {
        // Integer.MAX_VALUE stands for no cap, so the bitCount test in parentSetWeights can never
        // exclude a set.
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /**
     * @return a result for every pair
     * @throws StructureLearningException when the variable count is above the
     *         ceiling, or no DAG satisfies the knowledge
     */
    public Result run() {
        int n = variableCount;
        if (n > maxVariables) {
            throw new StructureLearningException("Exact edge probabilities are a dynamic program over subsets,"
                    + " so the table has " + n + " x 2^" + n + " entries: " + n + " variables is above the"
                    + " ceiling of " + maxVariables + ". There is no exact answer available at this size -"
                    + " raise the ceiling with withMaxVariables(int) if the memory and the hours are there,"
                    + " or use BootstrapEnsemble, which approximates the same quantity at any size.");
        }

        // Bit v of a subset stands for variable v, so full - 1 is the whole set; an n above 30
        // would overflow this shift, which the ceiling check above keeps out under the default.
        int full = 1 << n;

        // Knowledge translated once into bit masks for every pass below.
        ExactConstraints constraints = ExactConstraints.from(knowledge);

        // Each row is a zeta transform over the droppable bits, so weight[v][S] may cover several
        // legal parent sets inside S rather than S alone; the two passes below rely on that closed
        // form.
        double[][] weight = parentSetWeights(constraints, full);
        double[] prefix = prefixWeights(weight, full);
        double[] suffix = suffixWeights(weight, full);

        // The forward pass holds the total: the weight of every DAG over the
        // whole set. The backward pass gets there from the other side, and the
        // two are held against each other as a check.
        double total = prefix[full - 1];
        // Negative infinity is log of zero, so no ordering of the variables found a legal parent
        // set for every sink.
        if (total == Double.NEGATIVE_INFINITY) {
            throw new StructureLearningException("No DAG over these variables satisfies the knowledge"
                    + " supplied, so there is no posterior to average over: " + knowledge);
        }
        double reverse = suffix[0];
        // The tolerance is relative once the total passes 1 in magnitude: with a total of -5000
        // the passes may differ by up to 0.005 before this is thrown.
        if (Math.abs(total - reverse) > 1.0e-6 * Math.max(1.0, Math.abs(total))) {
            throw new StructureLearningException("The forward and backward passes disagree on the total"
                    + " weight (" + total + " against " + reverse + "), which means one of them is wrong");
        }

        return new Result(score.getVariableNames(), edgeWeights(constraints, weight, prefix, suffix, full), total);
    }

    /// score tables 

    /**
     * The weight of every parent set, for every variable, in log space.
     *
     * After the closure, each set holds the summed weight of every legal parent
     * set inside it that differs from it only in droppable variables.
     */
    private double[][] parentSetWeights(ExactConstraints constraints, int full) {
        int n = variableCount;
        double[][] weight = new double[n][full];
        Parallel.forEach(n, v -> {
            double[] row = weight[v];
            Arrays.fill(row, Double.NEGATIVE_INFINITY);
            int own = 1 << v;
            for (int subset = 0; subset < full; subset++) {
                if ((subset & own) != 0) {
                    continue;
                }
                // Illegal or oversized sets stay at negative infinity, which logAddExp treats as
                // zero weight.
                if (!constraints.isLegalParentSet(v, subset) || Integer.bitCount(subset) > maxParents) {
                    continue;
                }
                row[subset] = score.localScore(v, ExactConstraints.members(subset));
            }
            // In place, one droppable variable at a time: a subset sum over the
            // bits the knowledge lets a parent set go without.
            int droppable = constraints.droppable(v);
            // One pass per droppable bit in any order gives the full subset sum; three droppable
            // bits fold eight sets into each subset.
            for (int x = 0; x < n; x++) {
                int bit = 1 << x;
                if ((droppable & bit) == 0) {
                    continue;
                }
                for (int subset = 0; subset < full; subset++) {
                    if ((subset & bit) != 0) {
                        // Reads row[subset ^ bit], which lacks the bit and so has already been
                        // updated in this pass; that is what chains the sums across bits.
                        row[subset] = logAddExp(row[subset], row[subset ^ bit]);
                    }
                }
            }
        });
        return weight;
    }

    // dynamic program 

    /**
     * The weight of every DAG whose variables are all inside each subset.
     */
    private double[] prefixWeights(double[][] weight, int full) {
        int n = variableCount;
        double[] prefix = new double[full];
        Arrays.fill(prefix, Double.NEGATIVE_INFINITY);
        // The empty set has one DAG, the empty one, with log weight 0.
        prefix[0] = 0.0;
        // Ascending order works because rest is subset minus one bit, so it is always numerically
        // smaller and already settled.
        for (int subset = 1; subset < full; subset++) {
            double sum = Double.NEGATIVE_INFINITY;
            for (int v = 0; v < n; v++) {
                int bit = 1 << v;
                if ((subset & bit) == 0) {
                    continue;
                }
                int rest = subset ^ bit;
                // Variable v is the sink of subset, its parents lie in rest,
                // and the rest are free: a DAG over rest with weight prefix[rest].
                sum = logAddExp(sum, prefix[rest] + weight[v][rest]);
            }
            prefix[subset] = sum;
        }
        return prefix;
    }

    /**
     * The weight of completing a DAG over each subset with the variables
     * outside it, which may take parents from the subset. {@code suffix[0]} is
     * the total.
     */
    private double[] suffixWeights(double[][] weight, int full) {
        int n = variableCount;
        double[] suffix = new double[full];
        Arrays.fill(suffix, Double.NEGATIVE_INFINITY);
        // The full set needs no completion, so its weight is log 1 = 0.
        suffix[full - 1] = 0.0;
        // Every superset reached by adding one more variable is numerically
        // larger, so descending order settles it first.
        for (int subset = full - 2; subset >= 0; subset--) {
            double sum = Double.NEGATIVE_INFINITY;
            for (int v = 0; v < n; v++) {
                int bit = 1 << v;
                if ((subset & bit) != 0) {
                    continue;
                }
                // v comes next after the subset, with its parents inside it.
                sum = logAddExp(sum, weight[v][subset] + suffix[subset | bit]);
            }
            suffix[subset] = sum;
        }
        return suffix;
    }

    /// edge weights 

    /**
     * The weight of every DAG containing edge {@code u -> v}, for every ordered
     * pair. Log space in and out, like every other quantity here.
     */
    private double[][] edgeWeights(ExactConstraints constraints, double[][] weight, double[] prefix, double[] suffix,
            int full) {
        int n = variableCount;
        double[][] out = new double[n][n];
        for (int u = 0; u < n; u++) {
            Arrays.fill(out[u], Double.NEGATIVE_INFINITY);
        }
        for (int v = 0; v < n; v++) {
            int own = 1 << v;
            int droppable = constraints.droppable(v);
            double[] row = weight[v];
            for (int subset = 0; subset < full; subset++) {
                // Parent sets with v in them, or with no weight, add nothing to any edge into v.
                if ((subset & own) != 0 || row[subset] == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                // The subset precedes v and the rest follows it. Grouping by the
                // subset visits each parent set once rather than once per member.
                double around = prefix[subset] + suffix[subset | own];
                // Negative infinity means no legal ordering places exactly this subset before v.
                if (around == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                for (int u = 0; u < n; u++) {
                    int bit = 1 << u;
                    if ((subset & bit) == 0) {
                        continue;
                    }
                    double withU;
                    if ((droppable & bit) == 0) {
                        // A bit that is not droppable was never summed out of this row, so every
                        // set counted here already contains u.
                        withU = row[subset];
                    } else {
                        // The closed weight also counts the parent sets without
                        // u; take those back out to keep only the ones with it.
                        withU = logSubExp(row[subset], row[subset ^ bit]);
                        // Skipping avoids adding a zero weight that could only have come from
                        // cancellation.
                        if (withU == Double.NEGATIVE_INFINITY) {
                            continue;
                        }
                    }
                    out[u][v] = logAddExp(out[u][v], around + withU);
                }
            }
        }
        return out;
    }

    // logAddExp

    static double logAddExp(double a, double b) {
        // Either side at negative infinity is a zero weight, so the other is returned unchanged
        // and no inf - inf NaN can arise.
        if (a == Double.NEGATIVE_INFINITY) {
            return b;
        }
        if (b == Double.NEGATIVE_INFINITY) {
            return a;
        }
        // Factoring out the larger term keeps exp at or below 1, so large log weights such as 800
        // and 799 give 800 + log1p(e^-1) rather than overflowing.
        return a > b ? a + Math.log1p(Math.exp(b - a)) : b + Math.log1p(Math.exp(a - b));
    }

    /**
     * {@code log(exp(a) - exp(b))}, or negative infinity when {@code b} is not
     * clearly below {@code a}.
     */
    static double logSubExp(double a, double b) {
        if (b == Double.NEGATIVE_INFINITY) {
            return a;
        }
        // A relative margin of 1e-14 absorbs the rounding in the closure, where a equal to b in
        // exact arithmetic can come out with b slightly larger.
        if (a == Double.NEGATIVE_INFINITY || b >= a - 1.0e-14 * Math.max(1.0, Math.abs(a))) {
            return Double.NEGATIVE_INFINITY;
        }
        // b - a is negative here, so exp lies in (0, 1) and log1p stays finite.
        return a + Math.log1p(-Math.exp(b - a));
    }

    /**
     * The probability of every edge orientation.
     */
    public static class Result {

        private final List<String> names;
        private final double[][] probability;
        private final double logTotalWeight;

        Result(List<String> names, double[][] logEdgeWeight, double logTotalWeight) {
            this.names = names;
            this.logTotalWeight = logTotalWeight;
            int n = names.size();
            this.probability = new double[n][n];
            // Clamped into [0, 1] against rounding.
            for (int u = 0; u < n; u++) {
                for (int v = 0; v < n; v++) {
                    if (u != v) {
                        double value = Math.exp(logEdgeWeight[u][v] - logTotalWeight);
                        // A tiny rounding excess, such as an exponent of 1e-12, would otherwise
                        // give a probability just above 1.
                        probability[u][v] = value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
                    }
                }
            }
        }

        /** @return the probability of {@code from -> to} alone */
        public double getProbability(int from, int to) {
            // The diagonal is never written and stays 0.0; this keeps a self-edge at 0 explicitly.
            return from == to ? 0.0 : probability[from][to];
        }

        /** @return the probability of an edge between {@code i} and {@code j} in either direction */
        public double getAdjacencyProbability(int i, int j) {
            // The two directions are disjoint events, so their probabilities
            // add; the cap guards against rounding.
            return i == j ? 0.0 : Math.min(1.0, probability[i][j] + probability[j][i]);
        }

        /** @return the log of the summed weight of every DAG */
        public double getLogTotalWeight() {
            return logTotalWeight;
        }

        /**
         * The graph of every edge at or above {@code minimumProbability},
         * strongest first, oriented by its dominant direction. An edge whose
         * dominant orientation would close a cycle takes the other one, and is
         * left undirected only when both would, or when neither direction
         * dominates.
         *
         * <p>It is not a structure, and says nothing about the order in which
         * anything was learnt.
         */
        public CausalGraph consensus(double minimumProbability) {
            CausalGraph graph = new CausalGraph(names);
            List<int[]> candidates = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    // The second test keeps out zero-probability pairs when minimumProbability is
                    // 0 or below, so they never become edges.
                    if (getAdjacencyProbability(i, j) >= minimumProbability && getAdjacencyProbability(i, j) > 0.0) {
                        candidates.add(new int[]{i, j});
                    }
                }
            }
            // Strongest first, and ties broken by index so the order is deterministic.
            candidates.sort(Comparator
                    .comparingDouble((int[] e) -> -getAdjacencyProbability(e[0], e[1]))
                    .thenComparingInt(e -> e[0])
                    .thenComparingInt(e -> e[1]));
            for (int[] edge : candidates) {
                int i = edge[0];
                int j = edge[1];
                double forward = probability[i][j];
                double backward = probability[j][i];
                // Exact equality only; nearly balanced pairs are still oriented by the larger
                // side.
                if (forward == backward) {
                    graph.addUndirected(i, j);
                    continue;
                }
                int from = forward > backward ? i : j;
                int to = from == i ? j : i;
                // Candidates go in strongest first, so stronger edges claim their orientation
                // before weaker ones can block it with a cycle.
                if (!graph.wouldCreateCycle(from, to)) {
                    graph.addDirected(from, to);
                } else if (!graph.wouldCreateCycle(to, from)) {
                    graph.addDirected(to, from);
                } else {
                    graph.addUndirected(i, j);
                }
            }
            return graph;
        }

        /**
         * Every pair whose adjacency probability is at or above
         * {@code minimumProbability}, strongest first, with its dominant
         * direction, the probability of that direction and the adjacency.
         *
         * @param minimumProbability the cut; {@code 0.5} keeps everything
         *        better than a coin flip
         * @return the qualifying edges, or empty when none of them does
         */
        public List<String> probabilityTable(double minimumProbability) {
            List<int[]> pairs = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    if (getAdjacencyProbability(i, j) >= minimumProbability) {
                        pairs.add(new int[]{i, j});
                    }
                }
            }
            // With no tie-breaker, equal adjacencies keep their i, j scan order, because List.sort
            // is stable.
            pairs.sort(Comparator.comparingDouble(
                    (int[] e) -> -getAdjacencyProbability(e[0], e[1])));
            List<String> lines = new ArrayList<>(pairs.size());
            for (int[] pair : pairs) {
                int i = pair[0];
                int j = pair[1];
                double forward = probability[i][j];
                double backward = probability[j][i];
                // Equal directions print as --- with the shared probability.
                String arrow = forward > backward ? " --> " : (forward < backward ? " <-- " : " --- ");
                lines.add(String.format("%s%s%s: %.3f (adjacency %.3f)",
                        names.get(i), arrow, names.get(j), Math.max(forward, backward), getAdjacencyProbability(i, j)));
            }
            return lines;
        }

        /**
         * The pairs whose adjacency probability lies strictly between
         * {@code lower} and {@code upper}, closest to even money first.
         *
         * @param lower pairs with an adjacency at or below this are left out
         * @param upper pairs with an adjacency at or above this are left out
         */
        public List<String> uncertainEdges(double lower, double upper) {
            List<int[]> pairs = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    double adjacency = getAdjacencyProbability(i, j);
                    // Both bounds are strict, so a pair exactly at lower or upper is left out.
                    if (adjacency > lower && adjacency < upper) {
                        pairs.add(new int[]{i, j});
                    }
                }
            }
            pairs.sort(Comparator.comparingDouble(
                            (int[] e) -> Math.abs(getAdjacencyProbability(e[0], e[1]) - 0.5)));
            List<String> lines = new ArrayList<>(pairs.size());
            for (int[] pair : pairs) {
                lines.add(String.format("%s -- %s: %.3f",
                        names.get(pair[0]), names.get(pair[1]), getAdjacencyProbability(pair[0], pair[1])));
            }
            return lines;
        }

        @Override
        public String toString() {
            int confident = 0;
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    // The 0.9 cut matches the wording of the string below; changing one needs the
                    // other.
                    if (getAdjacencyProbability(i, j) >= 0.9) {
                        confident++;
                    }
                }
            }
            return "ExactEdgeProbabilities.Result(" + names.size() + " variables, " + confident
                    + " adjacencies at 0.9 or above)";
        }
    }
}
