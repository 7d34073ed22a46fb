package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * Leave-one-fold-out predictive log-likelihood of a target given a candidate
 * parent set, optionally multiplied through by the smoothed tables of the
 * target's children in the graph. Rows are assigned to folds by their index
 * modulo the fold count, and every table is fitted on the other folds only.
 */
class BlanketPredictiveScore {

    private final DiscreteDataset data;
    private final int target;
    private final int targetStates;
    private final int folds;
    private final double prior;
    private final int rowCount;
    private final int[] foldOf;
    private final int[] targetColumn;
    private final List<ChildTable> children = new ArrayList<>();

    BlanketPredictiveScore(DiscreteDataset data, CausalGraph dag, int target, int folds, double prior) {
        this(data, dag, target, folds, prior, true);
    }

    /**
     * @param includeChildren {@code false} drops the child terms, so the score
     *     uses only the target's conditional given the candidate parents
     */
    BlanketPredictiveScore(DiscreteDataset data, CausalGraph dag, int target, int folds, double prior,
            boolean includeChildren) {
        this.data = data;
        this.target = target;
        this.targetStates = data.getStateCount(target);
        this.folds = folds;
        this.prior = prior;
        this.rowCount = data.getRowCount();
        this.targetColumn = data.getColumn(target);
        this.foldOf = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            // Folds interleave rows (0, 1, ..., folds-1, 0, ...), so sorted data still spreads
            // across folds; folds must be at least 1.
            foldOf[row] = row % folds;
        }
        // With includeChildren false the loop never runs and children stays empty.
        for (int child = 0; child < data.getVariableCount() && includeChildren; child++) {
            if (child == target || !dag.isDirected(target, child)) {
                continue;
            }
            // the child's parents in the graph, the target among them
            List<Integer> childParents = new ArrayList<>();
            for (int other = 0; other < data.getVariableCount(); other++) {
                if (other != child && dag.isDirected(other, child)) {
                    childParents.add(other);
                }
            }
            children.add(new ChildTable(child, childParents));
        }
    }

    /**
     * @return the summed leave-one-fold-out log posterior of the target's
     *     recorded value given {@code parents} and, when included, the
     *     children's recorded values
     */
    double score(int[] parents) {
        int configurations = 1;
        for (int parent : parents) {
            configurations *= data.getStateCount(parent);
            // Checks inside the loop so int overflow, seen as a negative value, is caught before
            // it grows further.
            if (configurations < 0 || configurations > 10_000_000) {
                // too many parent configurations to tabulate
                return Double.NEGATIVE_INFINITY;
            }
        }
        int[] configurationOf = new int[rowCount];
        int[][] parentColumns = new int[parents.length][];
        for (int i = 0; i < parents.length; i++) {
            parentColumns[i] = data.getColumn(parents[i]);
        }
        for (int row = 0; row < rowCount; row++) {
            int configuration = 0;
            for (int i = 0; i < parents.length; i++) {
                // Mixed-radix index with the first parent most significant; an empty parent set
                // maps every row to configuration 0.
                configuration = configuration * data.getStateCount(parents[i]) + parentColumns[i][row];
            }
            configurationOf[row] = configuration;
        }
        // per configuration, the overall counts and the counts each fold holds
        int[][] totals = new int[configurations][];
        int[][][] byFold = new int[configurations][][];
        for (int row = 0; row < rowCount; row++) {
            int configuration = configurationOf[row];
            if (totals[configuration] == null) {
                totals[configuration] = new int[targetStates];
                // Tables are allocated lazily, so only observed configurations cost memory.
                byFold[configuration] = new int[folds][];
            }
            int[][] configurationFolds = byFold[configuration];
            if (configurationFolds[foldOf[row]] == null) {
                configurationFolds[foldOf[row]] = new int[targetStates];
            }
            configurationFolds[foldOf[row]][targetColumn[row]]++;
            totals[configuration][targetColumn[row]]++;
        }
        // for each row and each candidate target state, the target's smoothed
        // conditional times every child's smoothed conditional, normalised
        // over the target states
        double priorMass = prior * targetStates;
        double total = 0;
        double[] unnormalised = new double[targetStates];
        for (int row = 0; row < rowCount; row++) {
            int fold = foldOf[row];
            int configuration = configurationOf[row];
            int[] configurationTotals = totals[configuration];
            int[] heldOut = byFold[configuration][fold];
            double margin = priorMass;
            for (int s = 0; s < targetStates; s++) {
                // Training counts are totals minus the held-out fold; the row's own fold is always
                // excluded.
                margin += configurationTotals[s] - (heldOut == null ? 0 : heldOut[s]);
            }
            double sum = 0;
            for (int state = 0; state < targetStates; state++) {
                // Additive smoothing by prior keeps every cell positive when prior > 0, so unseen
                // combinations still get probability mass.
                double cell = configurationTotals[state] - (heldOut == null ? 0 : heldOut[state]) + prior;
                double value = cell / margin;
                for (ChildTable child : children) {
                    value *= child.probability(row, fold, state);
                }
                unnormalised[state] = value;
                sum += value;
            }
            // A zero sum, possible only when prior is 0, skips the row instead of taking log 0.
            if (sum > 0) {
                // Normalising over target states gives a posterior over the target given the
                // parents and the children's values.
                total += Math.log(unnormalised[targetColumn[row]] / sum);
            }
        }
        return total;
    }

    /** one child's smoothed table, fitted leave-one-fold-out */
    private final class ChildTable {
        private final int child;
        private final int childStates;
        private final int[] childColumn;
        /** the child's parents in the graph */
        private final int[] parents;
        private final int[] radix;
        /** the index of the target among the child's parent set, or -1 */
        private final int targetAt;
        /** the child's counts per fold, then per configuration, then per state */
        private final int[][][] byFold;
        private final int[][] totals;
        private final int[] configurationWithoutTarget;

        ChildTable(int child, List<Integer> childParents) {
            this.child = child;
            this.childStates = data.getStateCount(child);
            this.childColumn = data.getColumn(child);
            this.parents = new int[childParents.size()];
            this.radix = new int[childParents.size()];
            int at = -1;
            for (int i = 0; i < childParents.size(); i++) {
                parents[i] = childParents.get(i);
                radix[i] = data.getStateCount(parents[i]);
                if (parents[i] == target) {
                    at = i;
                }
            }
            this.targetAt = at;
            int configurations = 1;
            for (int r : radix) {
                configurations *= r;
            }
            // Dense per-fold tables with no size cap, unlike score(); memory grows as folds times
            // configurations times states.
            this.byFold = new int[folds][configurations][childStates];
            this.totals = new int[configurations][childStates];
            this.configurationWithoutTarget = new int[rowCount];
            for (int row = 0; row < rowCount; row++) {
                int configuration = 0;
                for (int i = 0; i < parents.length; i++) {
                    configuration = configuration * radix[i] + data.getColumn(parents[i])[row];
                }
                byFold[foldOf[row]][configuration][childColumn[row]]++;
                totals[configuration][childColumn[row]]++;
                // Uses the recorded target value; probability() takes this shortcut only when the
                // target is not a parent.
                configurationWithoutTarget[row] = configuration;
            }
        }

        /**
         * @return the smoothed probability of the child's recorded value at
         *     {@code row}, the configuration carrying the target at
         *     {@code targetState}
         */
        double probability(int row, int fold, int targetState) {
            int configuration = targetAt < 0
                ? configurationWithoutTarget[row]
                : configurationFor(row, targetState);
            double cell = totals[configuration][childColumn[row]] - byFold[fold][configuration][childColumn[row]]
                + prior;
            double margin = prior * childStates;
            for (int s = 0; s < childStates; s++) {
                margin += totals[configuration][s] - byFold[fold][configuration][s];
            }
            return cell / margin;
        }

        private int configurationFor(int row, int targetState) {
            int configuration = 0;
            for (int i = 0; i < parents.length; i++) {
                // Replaces the target's recorded value with the candidate state, keeping the same
                // parent order and radix as the constructor.
                int value = i == targetAt ? targetState : data.getColumn(parents[i])[row];
                configuration = configuration * radix[i] + value;
            }
            return configuration;
        }
    }

}
