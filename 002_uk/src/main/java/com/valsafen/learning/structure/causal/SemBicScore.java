package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.List;

/**
 * The linear-Gaussian BIC score for continuous data.
 *
 * <p>The local score is
 *
 * <pre>
 *   score(i | PA) = -n/2 * ( ln(2*pi*s2_i) + 1 ) - lambda * (|PA| + 2) * ln(n) / 2
 * </pre>
 *
 * where {@code s2_i} is the residual variance of {@code i} once its parents are partialled out.
 *
 * <p>Everything is read from a {@link CovarianceMatrix}, which is formed once, so the raw data is
 * not scanned again while scoring. When the data is not all continuous, {@link
 * DegenerateGaussianScore} is the score to use instead.
 *
 * <p>A residual variance below {@link #MINIMUM_RESIDUAL_FRACTION} of the child's own variance is
 * raised to that floor before the logarithm is taken.
 */
public class SemBicScore implements Score {

    /**
     * The penalty discount used when none is given.
     */
    public static final double DEFAULT_PENALTY_DISCOUNT = 2.0;

    private final CovarianceMatrix covariance;
    private final List<String> variableNames;
    private final double penaltyDiscount;
    private final double logSampleSize;
    private final int sampleSize;

    /**
     * A residual variance, as a fraction of the child's own variance, below which it is raised.
     *
     * <p>Guards the logarithm.
     */
    public static final double MINIMUM_RESIDUAL_FRACTION = 1.0e-4;

    public SemBicScore(MixedDataset data) {
        this(data, DEFAULT_PENALTY_DISCOUNT);
    }

    public SemBicScore(MixedDataset data, double penaltyDiscount) {
        if (!data.isAllContinuous()) {
            throw new StructureLearningException(
                "SemBicScore needs every variable to be continuous; this dataset has "
                    + (data.getDiscreteCount()) + " categorical. Use DegenerateGaussianScore for mixed data.");
        }
        checkPenalty(penaltyDiscount);
        this.covariance = CovarianceMatrix.ofContinuousColumns(data);
        this.variableNames = data.getVariableNames();
        this.penaltyDiscount = penaltyDiscount;
        this.sampleSize = data.getRowCount();
        // Taken once here, since every local score and bound reuses it.
        this.logSampleSize = Math.log(sampleSize);
    }

    public SemBicScore(CovarianceMatrix covariance, List<String> variableNames, double penaltyDiscount) {
        if (covariance.getSize() != variableNames.size()) {
            throw new StructureLearningException("The covariance matrix covers " + covariance.getSize()
                + " variables but " + variableNames.size() + " names were given");
        }
        checkPenalty(penaltyDiscount);
        this.covariance = covariance;
        this.variableNames = variableNames;
        this.penaltyDiscount = penaltyDiscount;
        this.sampleSize = covariance.getSampleSize();
        this.logSampleSize = Math.log(sampleSize);
    }

    private static void checkPenalty(double penaltyDiscount) {
        // The negated comparison also rejects NaN, which would pass a plain "penaltyDiscount <= 0"
        // test.
        if (!(penaltyDiscount > 0) || Double.isInfinite(penaltyDiscount)) {
            throw new IllegalArgumentException("Penalty discount must be finite and positive, got "
                + penaltyDiscount);
        }
    }

    @Override
    public double localScore(int child, int[] parents) {
        double residual = covariance.residualVariance(child, parents);
        // The floor scales with the child's own variance, so it means the same thing whatever the
        // units of the variable.
        double floor = MINIMUM_RESIDUAL_FRACTION * covariance.get(child, child);
        // NaN is checked before flooring because "NaN < floor" is false, so a NaN residual would
        // otherwise get past the floor.
        if (Double.isNaN(residual)) {
            return Double.NEGATIVE_INFINITY;
        }
        if (residual < floor) {
            residual = floor;
        }
        // After flooring, a residual that is not positive means the child's own variance is zero,
        // negative or NaN, so no logarithm is possible.
        if (!(residual > 0)) {
            return Double.NEGATIVE_INFINITY;
        }
        // For example, with n = 100, a penalty of 2 and one parent, the penalty is 2 * 3 * ln(100)
        // / 2, about 13.8.
        return logLikelihood(residual) - penaltyDiscount * freeParameters(parents.length) * logSampleSize / 2.0;
    }

    /** The cost rates reported by {@link #localScoreRates}. */
    static final double[] RATES = {1716.0, 1.234};

    /** The full fit of each child, NaN until computed. */
    private volatile double[] fullFit;

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        // The first entry is a fixed cost, and the second grows with the cube of parents plus one.
        // Three parents give 64.
        double size = 1 + parents.length;
        return new double[]{1.0, size * size * size};
    }

    /** The cost rates, or null when they are not set. */
    @Override
    public double[] localScoreRates() {
        // The array is cloned so that callers cannot change the shared constant.
        return Double.isNaN(RATES[0]) ? null : RATES.clone();
    }

    /**
     * The full-fit bound: the largest log-likelihood any parent set could reach, less the penalty
     * for the given number of parents.
     */
    @Override
    public double supersetBound(int child, int[] parents) {
        return fullFit(child) - penaltyDiscount * freeParameters(parents.length) * logSampleSize / 2.0;
    }

    /**
     * The log-likelihood of {@code child} regressed on every other variable, cached per child.
     *
     * <p>The regression is only used when the joint system is well conditioned; otherwise, and
     * whenever the residual falls below the floor, the floored residual is used.
     */
    private double fullFit(int child) {
        // The volatile field is read once into a local, so a concurrent first call works on a
        // single array. Two threads may each build one, and either result holds the same values.
        double[] fits = fullFit;
        if (fits == null) {
            fits = new double[covariance.getSize()];
            java.util.Arrays.fill(fits, Double.NaN);
            this.fullFit = fits;
        }
        // NaN marks a child not yet computed. A real result, including negative infinity, is never
        // NaN, so it is computed only once.
        if (Double.isNaN(fits[child])) {
            double own = covariance.get(child, child);
            // A child with no variance cannot be fitted, so its bound is negative infinity.
            if (!(own > 0)) {
                fits[child] = Double.NEGATIVE_INFINITY;
            } else {
                int[] others = new int[covariance.getSize() - 1];
                for (int v = 0, at = 0; v < covariance.getSize(); v++) {
                    if (v != child) {
                        others[at++] = v;
                    }
                }
                int[] joint = java.util.Arrays.copyOf(others, others.length + 1);
                joint[others.length] = child;

                // The conditioning check covers the child together with every other variable.
                double residual = covariance.isWellConditioned(joint, 1.0e-4)
                    ? covariance.residualVariance(child, others) : Double.NaN;
                double floor = MINIMUM_RESIDUAL_FRACTION * own;
                // An ill-conditioned system or a residual below the floor falls back to the floor.
                // That is the largest likelihood localScore can reach, so the bound still holds.
                fits[child] = logLikelihood(!Double.isNaN(residual) && !(residual < floor) ? residual : floor);
            }
        }
        return fits[child];
    }

    /**
     * The maximised Gaussian log-likelihood over the sample for the given residual variance.
     */
    public double logLikelihood(double residualVariance) {
        // With n = 10 and a residual of 1, this gives -5 * (ln(2π) + 1), about -14.19.
        return -0.5 * sampleSize * (Math.log(2.0 * Math.PI * residualVariance) + 1.0);
    }

    /** Free parameters of one conditional distribution: one per edge, the regression intercept and the noise variance. */
    public long freeParameters(int parentCount) {
        // Three parents give 5. The long type keeps sums over many children from overflowing.
        return parentCount + 2L;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return freeParameters(parents.length);
    }

    @Override
    public int getVariableCount() {
        return covariance.getSize();
    }

    @Override
    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    public List<String> getVariableNames() {
        return variableNames;
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    public CovarianceMatrix getCovariance() {
        return covariance;
    }

    @Override
    public String toString() {
        return "SemBicScore(penaltyDiscount=" + penaltyDiscount + ", "
            + getVariableCount() + " variables, n=" + sampleSize + ")";
    }
}
