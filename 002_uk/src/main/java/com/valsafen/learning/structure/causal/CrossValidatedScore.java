package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A held-out log predictive likelihood score: each row is predicted for its family from the rows
 * outside its own fold, so a family cannot score by the cases it trained on.
 * <p>
 * Let {@code n(j,c)} be the number of times the child takes state {@code c} under parent
 * configuration {@code j} in the whole dataset, {@code n(f,j,c)} the same count within fold
 * {@code f}, and {@code a} a symmetric Dirichlet prior. Row {@code i} in fold {@code f} contributes
 * <pre>
 *   log [ (n(j,c) - n(f,j,c) + a)
 *       / (n(j)   - n(f,j)   + N_k*a) ]
 * </pre>
 * where {@code N_k} is the child's state count. Only {@code folds + 1} tables are kept rather
 * than one per training set, since a training set's counts are the whole counts less its fold's.
 * <p>
 * Rows are assigned to folds round-robin by row index. The {@code a} prior is what keeps the
 * score finite when a held-out row meets a parent configuration its training rows never visited.
 */
public class CrossValidatedScore implements Score {

    /** The default number of folds. */
    public static final int DEFAULT_FOLDS = 5;

    /** The default Dirichlet width for the held-out estimates: half a pseudo-case per state. */
    public static final double DEFAULT_PRIOR = 0.5;

    private final DiscreteDataset data;
    private final int folds;
    private final double prior;
    private final int[] foldOf;

    /** @param data the discrete dataset the structure is scored against */
    public CrossValidatedScore(DiscreteDataset data) {
        this(data, DEFAULT_FOLDS, DEFAULT_PRIOR);
    }

    /**
     * @param data  the discrete dataset the structure is scored against
     * @param folds the number of folds; at least two and no more than the row count
     * @param prior the symmetric Dirichlet width; it must be positive, as an unvisited
     *              configuration would otherwise score minus infinity
     */
    public CrossValidatedScore(DiscreteDataset data, int folds, double prior) {
        if (folds < 2) {
            throw new IllegalArgumentException("Cross-validation needs at least two folds, got " + folds);
        }
        if (folds > data.getRowCount()) {
            throw new IllegalArgumentException("Cannot make " + folds + " folds from "
                    + data.getRowCount() + " rows");
        }
        if (!(prior > 0)) {
            throw new IllegalArgumentException("The prior must be positive, got " + prior
                    + "; without it a held-out row in an unvisited configuration scores "
                    + "minus infinity and vetoes the whole structure");
        }
        this.data = data;
        this.folds = folds;
        this.prior = prior;
        // Folds are assigned round-robin, so with 10 rows and 3 folds the fold sizes are 4, 3 and
        // 3, and every fold is non-empty because folds never exceeds the row count.
        this.foldOf = new int[data.getRowCount()];
        for (int row = 0; row < foldOf.length; row++) {
            foldOf[row] = row % folds;
        }
    }

    /**
     * Predicts every row of the child from the rows outside its fold that share its parent
     * configuration, and sums the log predictive probabilities.
     */
    @Override
    public double localScore(int child, int[] parents) {
        int childStates = data.getStateCount(child);
        int configurations = 1;
        for (int parent : parents) {
            configurations *= data.getStateCount(parent);
            // The product can overflow int on many parents; a negative value catches the wrap, and
            // the cap bounds the folds times configurations times states table allocated below.
            if (configurations < 0 || configurations > 10000000) {
                // far too many cells to keep per fold
                return Double.NEGATIVE_INFINITY;
            }
        }

        int[] childColumn = data.getColumn(child);
        int[][] parentColumns = new int[parents.length][];
        int[] radix = new int[parents.length];
        for (int i = 0; i < parents.length; i++) {
            parentColumns[i] = data.getColumn(parents[i]);
            radix[i] = data.getStateCount(parents[i]);
        }

        // One count table per fold plus the whole-data totals; a training set's count is the total
        // less its own fold's, so no per-training-set table is built.
        int[][][] byFold = new int[folds][configurations][childStates];
        int[][] totals = new int[configurations][childStates];
        int rowCount = data.getRowCount();
        int[] configurationOf = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            int configuration = 0;
            for (int i = 0; i < parents.length; i++) {
                // Mixed-radix index with the first parent most significant; with radices 3 and 2,
                // parent states (2, 1) give configuration 2*2+1 = 5.
                configuration = configuration * radix[i] + parentColumns[i][row];
            }
            configurationOf[row] = configuration;
            byFold[foldOf[row]][configuration][childColumn[row]]++;
            totals[configuration][childColumn[row]]++;
        }

        double score = 0;
        double priorMass = prior * childStates;
        for (int row = 0; row < rowCount; row++) {
            int fold = foldOf[row];
            int configuration = configurationOf[row];
            int state = childColumn[row];
            // Training-set count of the row's own cell plus the prior, never zero because the
            // prior is positive.
            double cell = totals[configuration][state] - byFold[fold][configuration][state] + prior;
            double margin = priorMass;
            for (int s = 0; s < childStates; s++) {
                // The training-set total over all child states for this configuration; with no
                // training rows the ratio falls back to prior over priorMass, that is 1/N_k.
                margin += totals[configuration][s] - byFold[fold][configuration][s];
            }
            // Each term is the log of a probability below one, so the score is at most zero and
            // grows toward zero as held-out rows are predicted better.
            score += Math.log(cell / margin);
        }
        return score;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    /** No penalty discount applies to this score, so this is 1. */
    @Override
    public double getPenaltyDiscount() {
        return 1.0;
    }

    /** The held-out score is not score equivalent. */
    @Override
    public boolean isScoreEquivalent() {
        // The folds are fixed by row index and the estimate is a held-out prediction rather than a
        // marginal likelihood, so Markov-equivalent structures can score differently.
        return false;
    }

    /** @return the number of folds */
    public int getFolds() {
        return folds;
    }

    /** @return the symmetric Dirichlet width for the held-out estimates */
    public double getPrior() {
        return prior;
    }

    @Override
    public String toString() {
        return "CrossValidatedScore(" + folds + " folds, prior " + prior
                + ", " + data.getVariableCount() + " variables, " + data.getRowCount() + " rows)";
    }
}
