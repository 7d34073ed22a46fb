package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the parents of one target variable by cross-validated predictive score, inside a graph learned by a structure search and within the given knowledge, leaving the rest of the graph unchanged.
 */
public class PredictiveObjectiveSearch {

    /**
     * The data the target is predicted from.
     */
    private final DiscreteDataset data;
    private final int target;
    private final Knowledge knowledge;
    /**
     * The number of folds the held-out score is computed over.
     */
    private int folds = 5;
    /**
     * The penalty discount for the structure search that learns the surrounding graph.
     */
    private double penaltyDiscount = 0.5;
    /**
     * The most parents the target may be given.
     */
    private int maxParents = 8;
    /**
     * The structure search that learns the surrounding graph.
     */
    private StructureDiscovery.Algorithm baseAlgorithm = StructureDiscovery.Algorithm.BOSS;
    private Double minimumGain;

    /**
     * Creates a search with no knowledge constraints.
     *
     * @param data   the data whose rows are predicted
     * @param target the column whose parents are chosen for prediction
     */
    public PredictiveObjectiveSearch(DiscreteDataset data, int target) {
        // Knowledge.none imposes no required or forbidden edges.
        this(data, target, Knowledge.none(data.getVariableCount()));
    }

    /**
     * @param data      the data
     * @param target    the column whose parents are chosen for prediction
     * @param knowledge the knowledge that the parent choice is kept within
     */
    public PredictiveObjectiveSearch(DiscreteDataset data, int target, Knowledge knowledge) {
        // The target must index a column of data.
        if (target < 0 || target >= data.getVariableCount()) {
            throw new IllegalArgumentException("Target out of range: " + target);
        }
        this.data = data;
        this.target = target;
        this.knowledge = knowledge;
    }

    /**
     * Sets the number of folds the held-out score is computed over.
     *
     * @param folds the number of folds
     *
     * @return this search
     */
    public PredictiveObjectiveSearch withFolds(int folds) {
        this.folds = folds;
        return this;
    }

    /**
     * Sets the penalty discount for the structure search that learns the surrounding graph.
     *
     * @param penaltyDiscount the discount for the base search
     *
     * @return this search
     */
    public PredictiveObjectiveSearch withPenaltyDiscount(double penaltyDiscount) {
        this.penaltyDiscount = penaltyDiscount;
        return this;
    }

    /**
     * Sets the most parents the target may be given.
     *
     * @param maxParents the most parents added
     *
     * @return this search
     */
    public PredictiveObjectiveSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents;
        return this;
    }

    /**
     * Sets the structure search that learns the surrounding graph.
     *
     * @param algorithm the base algorithm
     *
     * @return this search
     */
    public PredictiveObjectiveSearch withBaseAlgorithm(StructureDiscovery.Algorithm algorithm) {
        baseAlgorithm = algorithm;
        return this;
    }

    /**
     * Sets the minimum gain in held-out score a parent has to add to be accepted.
     *
     * @param minimumGain the smallest held-out score gain a parent is accepted for, finite and non-negative
     *
     * @return this search
     */
    public PredictiveObjectiveSearch withMinimumGain(double minimumGain) {
        if (!(minimumGain >= 0.0) || Double.isInfinite(minimumGain)) {
            throw new IllegalArgumentException("Minimum gain must be finite and non-negative, got " + minimumGain);
        }
        this.minimumGain = minimumGain;
        return this;
    }

    /**
     * Gives the held-out score gain a parent must add, by default half the ln of the number of rows.
     *
     * @return the minimum gain
     */
    public double getMinimumGain() {
        // Unset means the default from the row count, worked out on each call; with 100 rows it is
        // ln 100 / 2, about 2.30.
        return minimumGain != null ? minimumGain : PredictiveParents.defaultMinimumGain(data.getRowCount());
    }

    /**
     * Carries the graph with the target's predictive parents, the graph of the base search, both parent sets and the cross-validated score of each.
     */
    public static class Result {

        private final CausalGraph graph;
        private final CausalGraph baseline;
        private final int[] predictiveParents;
        private final int[] baselineParents;
        private final double predictiveScore;
        private final double baselineScore;
        private final String targetName;
        private final int rowCount;

        Result(CausalGraph graph, CausalGraph baseline, int[] predictiveParents, int[] baselineParents,
                double predictiveScore, double baselineScore, String targetName, int rowCount) {
            this.targetName = targetName;
            this.rowCount = rowCount;
            this.graph = graph;
            this.baseline = baseline;
            this.predictiveParents = predictiveParents;
            this.baselineParents = baselineParents;
            this.predictiveScore = predictiveScore;
            this.baselineScore = baselineScore;
        }

        /**
         * Gives the graph whose target's inbound edges were chosen by predictive score.
         *
         * @return the graph
         */
        public CausalGraph getGraph() {
            return graph;
        }

        /**
         * Gives the graph learned by the base search.
         *
         * @return the baseline graph
         */
        public CausalGraph getBaselineGraph() {
            return baseline;
        }

        /**
         * Gives the parent indices selected for the target, sorted.
         *
         * @return a copy of the predictive parents
         */
        public int[] getPredictiveParents() {
            return predictiveParents.clone();
        }

        /**
         * Gives the parents the target had in the base search's graph.
         *
         * @return a copy of the baseline parents
         */
        public int[] getBaselineParents() {
            return baselineParents.clone();
        }

        /**
         * Gives the target's held-out score under the selected parents.
         *
         * @return the cross-validated score
         */
        public double getPredictiveScore() {
            return predictiveScore;
        }

        /**
         * Gives the target's held-out score under the baseline parents.
         *
         * @return the cross-validated score
         */
        public double getBaselineScore() {
            return baselineScore;
        }

        /**
         * Gives the held-out score improvement of the selected parents over the baseline ones.
         *
         * @return the score difference, positive for parents that raise the held-out score
         */
        public double getPredictiveGain() {
            return predictiveScore - baselineScore;
        }

        /**
         * Gives whether the selected parents differ from the baseline ones.
         *
         * @return true when the target's parents were changed
         */
        public boolean changedAnything() {
            return !Arrays.equals(predictiveParents, baselineParents);
        }

        /**
         * Gives whether the target's edges can be read causally, which is the case exactly when its parents were left as the base search put them.
         *
         * @return true when the target's structure is unchanged
         */
        public boolean isTargetStructureCausallyInterpretable() {
            return !changedAnything();
        }

        /**
         * Gives a warning for display with the graph when the target's parents were changed, stating the per-row gain as a percentage of held-out probability.
         *
         * @return what to show with the graph, or null when nothing was changed
         */
        public String getInterpretationWarning() {
            if (!changedAnything()) {
                return null;
            }
            // The gain is summed over rows; dividing gives a per-row log gain, and clamping at 1
            // avoids dividing by zero for empty data.
            double perRow = getPredictiveGain() / Math.max(1, rowCount);
            // Per-row log gain 0.01 gives exp(0.01) - 1, about 1.0% more probability.
            double improvement = (Math.exp(perRow) - 1.0) * 100.0;
            return "'" + targetName + "' was given parents chosen to predict it, not to explain it. On rows it was not fitted to, the model now puts "
                    + String.format("%.1f", improvement) + "% more probability on the value that actually occurred. Those edges are tuned for prediction and should not be read as causal claims; the rest of the graph is unaffected.";
        }
    }

    /**
     * Learns the surrounding graph, then replaces the target's parents with those chosen by cross-validated held-out score.
     *
     * @return the result carrying both graphs and their scores
     */
    public Result search() {
        CausalGraph baseline = new StructureDiscovery(data).withAlgorithm(baseAlgorithm).withPenaltyDiscount(penaltyDiscount).withKnowledge(knowledge).learn().getGraph();
        // orient the learned pattern into a DAG so that every variable has a defined parent set
        CausalGraph dag = GraphTransforms.cpdagToDag(baseline);
        int[] baselineParents = parentsOf(dag, target);
        // Both parent sets are scored with this one object so their scores can be compared
        // directly.
        BlanketPredictiveScore predictive = new BlanketPredictiveScore(data, dag, target, folds, 0.5);
        int[] chosen = chooseByPrediction(dag, predictive);
        CausalGraph result = copyOf(dag);
        // The target's existing parents are removed first, so the result holds only the chosen
        // ones.
        for (int parent : parentsOf(result, target)) {
            result.removeEdge(parent, target);
        }
        for (int parent : chosen) {
            result.addDirected(parent, target);
        }
        return new Result(result, baseline, chosen, baselineParents, predictive.score(chosen), predictive.score(baselineParents),
            data.getVariableNames().get(target), data.getRowCount());
    }

    /**
     * Chooses the target's parents by held-out score within the fixed surrounding graph.
     *
     * @return the chosen parent indices, sorted
     */
    private int[] chooseByPrediction(CausalGraph dag, BlanketPredictiveScore predictive) {
        return PredictiveParents.choose(data, dag, target, knowledge, predictive::score, maxParents, getMinimumGain());
    }

    /**
     * Gives the parents a variable has in a graph.
     *
     * @param graph the graph
     * @param variable the variable
     *
     * @return its parent indices, sorted
     */
    private static int[] parentsOf(CausalGraph graph, int variable) {
        List<Integer> parents = new ArrayList<>();
        for (int other = 0; other < graph.size(); other++) {
            if (other != variable && graph.isDirected(other, variable)) {
                parents.add(other);
            }
        }
        int[] out = new int[parents.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = parents.get(i);
        }
        Arrays.sort(out);
        return out;
    }

    /**
     * Gives a copy of a graph.
     *
     * @param graph the graph to copy
     *
     * @return a new graph with the same edges
     */
    private static CausalGraph copyOf(CausalGraph graph) {
        CausalGraph copy = new CausalGraph(graph.getVariableNames());
        for (int[] edge : graph.edgeList()) {
            // Marks are read from both ends so that any edge type is copied as it was.
            copy.setEdge(edge[0], edge[1], graph.markAt(edge[1], edge[0]), graph.markAt(edge[0], edge[1]));
        }
        return copy;
    }

    /**
     * Gives the base list as an array with one extra element appended.
     *
     * @param base the base list
     * @param extra the element to append
     *
     * @return the new array
     */
    private static int[] plus(List<Integer> base, int extra) {
        int[] out = new int[base.size() + 1];
        for (int i = 0; i < base.size(); i++) {
            out[i] = base.get(i);
        }
        out[base.size()] = extra;
        return out;
    }

    /**
     * Gives the base list as an array with one element removed.
     *
     * @param base the base list
     * @param drop the element to remove
     *
     * @return the new array
     */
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
