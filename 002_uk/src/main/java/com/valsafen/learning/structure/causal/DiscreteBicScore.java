package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.List;

/**
 * The BIC score for purely discrete (categorical) data: the maximised multinomial log-likelihood
 * of the child's conditional distribution given its parent configuration, minus a penalty of
 * {@code discount * (numStates - 1) * numConfigurations * ln(n) / 2}.
 *
 * <p>All score quantities are read off a contingency table per family
 * ({@link DiscreteDataset#countObserved}).
 */
public class DiscreteBicScore implements Score {

    /** The default BIC penalty discount; lower values admit more edges. */
    public static final double DEFAULT_PENALTY_DISCOUNT = 0.5;

    private final DiscreteDataset data;
    private final double penaltyDiscount;
    private final double logSampleSize;

    public DiscreteBicScore(DiscreteDataset data) {
        this(data, DEFAULT_PENALTY_DISCOUNT);
    }

    public DiscreteBicScore(DiscreteDataset data, double penaltyDiscount) {
        // Rejects NaN, zero, negative and infinite discounts, which would make the penalty
        // meaningless.
        if (!(penaltyDiscount > 0.0) || Double.isInfinite(penaltyDiscount)) {
            throw new IllegalArgumentException("Penalty discount must be finite and positive, got " + penaltyDiscount);
        }
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.logSampleSize = Math.log(data.getRowCount());
    }

    @Override
    public double localScore(int child, int[] parents) {
        return logLikelihood(child, parents) - penaltyDiscount * freeParameters(child, parents) * logSampleSize / 2.0;
    }

    /**
     * The maximised multinomial log-likelihood {@code sum_{j,k} n_jk ln(n_jk / n_j.)} of the
     * child's conditional distribution given the parents; larger is better fit.
     */
    public double logLikelihood(int child, int[] parents) {
        int[][] counts = data.countObserved(child, parents);
        double logLikelihood = 0.0;
        for (int[] row : counts) {
            int configurationTotal = 0;
            for (int c : row) configurationTotal += c;
            // Parent configurations never observed add nothing and would divide by zero.
            if (configurationTotal == 0) continue;
            double logTotal = Math.log(configurationTotal);
            for (int c : row) {
                // Empty cells are skipped because 0 ln 0 is taken as 0; for example counts 3 and 1
                // give 3 ln(3/4) + ln(1/4), about -2.25.
                if (c > 0) logLikelihood += c * (Math.log(c) - logTotal);
            }
        }
        return logLikelihood;
    }

    /**
     * Free parameters of the multinomial conditional: {@code (numStates - 1) * numConfigurations},
     * saturated at {@link Long#MAX_VALUE} where the product would overflow.
     */
    @Override
    public long freeParameters(int child, int[] parents) {
        long configurations = data.configurationCount(parents);
        long freeStates = (long) data.getStateCount(child) - 1;
        // The check comes before the multiplication so it cannot wrap; a one-state child has zero
        // free parameters.
        if (freeStates > 0 && configurations > Long.MAX_VALUE / freeStates) return Long.MAX_VALUE;
        return freeStates * configurations;
    }

    /** Cost rates matching the work components of {@link DiscreteDataset#countedWork}. */
    static final double[] RATES = new double[]{7156.0, 1.134, 2.529, 1.134};

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return localScoreWork(new int[]{child}, new int[][]{parents});
    }

    @Override
    public double[] localScoreWork(int[] children, int[][] parentSets) {
        return data.countedWork(children, parentSets);
    }

    @Override
    public double[] localScoreRates() {
        // A NaN first rate means no calibrated rates; the copy protects the shared array.
        return Double.isNaN(RATES[0]) ? null : RATES.clone();
    }

    /**
     * An upper bound on {@code localScore} for supersets of {@code parents}: the log-likelihood
     * given all other variables, minus the penalty for {@code parents}.
     */
    @Override
    public double supersetBound(int child, int[] parents) {
        // Full conditioning maximises the likelihood, so this bounds every superset's score while
        // still charging only for the given parents.
        return fullFit(child) - penaltyDiscount * freeParameters(child, parents) * logSampleSize / 2.0;
    }

    /** The full-parents likelihood fit, cached per child. */
    private volatile double[] fullFit;

    private double fullFit(int child) {
        // Works on a single read of the volatile field; competing threads may each build an array,
        // and the only cost is a recomputation.
        double[] fits = this.fullFit;
        if (fits == null) {
            fits = new double[data.getVariableCount()];
            java.util.Arrays.fill(fits, Double.NaN);
            this.fullFit = fits;
        }
        if (Double.isNaN(fits[child])) {
            int[] others = new int[data.getVariableCount() - 1];
            int at = 0;
            for (int v = 0; v < data.getVariableCount(); v++) if (v != child) others[at++] = v;
            // Every other variable serves as the parents, so the configuration count can be very
            // large.
            fits[child] = logLikelihood(child, others);
        }
        return fits[child];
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

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    public DiscreteDataset getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DiscreteBicScore(penaltyDiscount=" + penaltyDiscount + ")";
    }
}
