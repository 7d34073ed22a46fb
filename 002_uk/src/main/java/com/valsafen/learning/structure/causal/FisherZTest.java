/*
 * Tests conditional independence of two continuous variables with Fisher's z on their partial
 * correlation. Everything is computed from a covariance matrix that is built from the data,
 * supplied directly, or taken from a ShrinkageCovariance. checkIndependence removes x and y from
 * the conditioning set, gets the partial correlation from two residual variances, and compares a
 * two-sided normal p-value with the significance level. Too few degrees of freedom or a
 * correlation that cannot be computed give a result marked invalid instead of a decision. The
 * correlation's sign comes from a conditional covariance, found through the variance of x + y and
 * a Cholesky quadratic form.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.List;

public class FisherZTest implements IndependenceTest {

    private final CovarianceMatrix covariance;

    private final List<String> variableNames;

    private final double significanceLevel;

    /**
     * Taken from the row count or from the covariance matrix; it sets the degrees of freedom n -
     * |S| - 3.
     */
    private final int sampleSize;

    public static final double DEFAULT_SIGNIFICANCE_LEVEL = 0.05;

    /**
     * Null unless the test was built through withShrinkage or withRidge; only getShrinkage and
     * toString read it.
     */
    private final ShrinkageCovariance shrinkage;

    public FisherZTest(MixedDataset data) {
        this(data, DEFAULT_SIGNIFICANCE_LEVEL);
    }

    public FisherZTest(MixedDataset data, double significanceLevel) {
        requireContinuous(data);
        checkLevel(significanceLevel);
        this.covariance = CovarianceMatrix.ofContinuousColumns(data);
        this.variableNames = data.getVariableNames();
        this.significanceLevel = significanceLevel;
        this.sampleSize = data.getRowCount();
        this.shrinkage = null;
    }

    public FisherZTest(CovarianceMatrix covariance, List<String> variableNames, double significanceLevel) {
        if (covariance.getSize() != variableNames.size()) {
            throw new StructureLearningException(
                    "The covariance matrix covers " + covariance.getSize()
                    + " variables but " + variableNames.size() + " names were given");
        }
        checkLevel(significanceLevel);
        this.covariance = covariance;
        this.variableNames = variableNames;
        this.significanceLevel = significanceLevel;
        this.sampleSize = covariance.getSampleSize();
        this.shrinkage = null;
    }

    /**
     * Performs neither checkLevel nor the size check, so the public factories do both before
     * calling it.
     */
    private FisherZTest(ShrinkageCovariance shrinkage, List<String> variableNames, double significanceLevel) {
        this.covariance = shrinkage.getCovariance();
        this.variableNames = variableNames;
        this.significanceLevel = significanceLevel;
        this.sampleSize = covariance.getSampleSize();
        this.shrinkage = shrinkage;
    }

    public static FisherZTest withShrinkage(MixedDataset data, double significanceLevel) {
        requireContinuous(data);
        checkLevel(significanceLevel);
        return new FisherZTest(ShrinkageCovariance.ledoitWolf(data), data.getVariableNames(), significanceLevel);
    }

    public static FisherZTest withRidge(MixedDataset data, double significanceLevel, double lambda) {
        requireContinuous(data);
        checkLevel(significanceLevel);
        return new FisherZTest(ShrinkageCovariance.ridge(data, lambda), data.getVariableNames(), significanceLevel);
    }

    public static FisherZTest withShrinkage(ShrinkageCovariance shrinkage, List<String> variableNames,
            double significanceLevel) {
        if (shrinkage.getCovariance().getSize() != variableNames.size()) {
            throw new StructureLearningException(
                    "The covariance matrix covers " + shrinkage.getCovariance().getSize()
                    + " variables but " + variableNames.size() + " names were given");
        }
        checkLevel(significanceLevel);
        return new FisherZTest(shrinkage, variableNames, significanceLevel);
    }

    private static void requireContinuous(MixedDataset data) {
        if (!data.isAllContinuous()) {
            throw new StructureLearningException(
                    "FisherZTest needs every variable to be continuous; this dataset has "
                    + data.getDiscreteCount() + " categorical. Use GSquareTest, or a score-based test"
                    + " on the embedding.");
        }
    }

    private static void checkLevel(double significanceLevel) {
        // The negated comparisons reject NaN as well, since both comparisons are false for it,
        // along with 0, 1 and anything outside.
        if (!(significanceLevel > 0.0) || !(significanceLevel < 1.0)) {
            throw new IllegalArgumentException(
                    "Significance level must be in (0, 1), got " + significanceLevel);
        }
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        // Dropping x and y keeps a caller who includes them from lowering the degrees of freedom
        // or zeroing the residual variance.
        conditioningSet = GesSearch.difference(conditioningSet, new int[]{x, y});

        // Example: 10 rows and 7 conditioning variables give 0, so the result is invalid instead
        // of a decision.
        int degreesOfFreedom = sampleSize - conditioningSet.length - 3;
        if (degreesOfFreedom < 1) {
            return new Result(false, Double.NaN, false);
        }

        double correlation = partialCorrelation(x, y, conditioningSet);
        if (Double.isNaN(correlation)) {
            return new Result(false, Double.NaN, false);
        }

        // Clamping keeps the log finite, since a correlation of exactly ±1 would divide by zero or
        // take log 0.
        double clamped = Math.max(-0.999999, Math.min(0.999999, correlation));
        double z = 0.5 * Math.log((1.0 + clamped) / (1.0 - clamped));
        // Example: r = 0.1 with 100 degrees of freedom gives z ≈ 0.1003, a statistic of about
        // 1.003 and p ≈ 0.32, above 0.05, so the pair is judged independent.
        double statistic = Math.sqrt(degreesOfFreedom) * Math.abs(z);

        double pValue = Statistics.twoSidedNormalPValue(statistic);
        return new Result(pValue > significanceLevel, pValue);
    }

    /**
     * The squared partial correlation is the share of x's residual variance given S that adding y
     * removes. Example: Var(x | S) = 4 and Var(x | S, y) = 3 give 0.25, so the magnitude is 0.5.
     * NaN comes back when either variance is NaN or the first is not positive, and
     * checkIndependence treats that as invalid.
     */
    public double partialCorrelation(int x, int y, int[] conditioningSet) {
        double varianceX = covariance.residualVariance(x, conditioningSet);
        if (Double.isNaN(varianceX) || varianceX <= 0.0) {
            return Double.NaN;
        }
        int[] withY = GesSearch.union(conditioningSet, new int[]{y});
        double varianceXGivenY = covariance.residualVariance(x, withY);
        if (Double.isNaN(varianceXGivenY) || varianceXGivenY < 0.0) {
            return Double.NaN;
        }
        double squared = 1.0 - (varianceXGivenY / varianceX);
        // A ratio above 1 would make this negative; clamping keeps the square root defined.
        if (squared < 0.0) {
            squared = 0.0;
        }
        double magnitude = Math.sqrt(Math.min(1.0, squared));
        return sign(x, y, conditioningSet) * magnitude;
    }

    /**
     * With no conditioning set the marginal covariance gives the sign, and 0 when it is exactly
     * zero. Otherwise covariance minus explained equals the conditional covariance of x and y
     * given S, and an exact zero is mapped to +1.
     */
    private double sign(int x, int y, int[] conditioningSet) {
        if (conditioningSet.length == 0) {
            return Math.signum(covariance.get(x, y));
        }
        double residualCovariance = covariance.get(x, y) - explained(x, y, conditioningSet);
        if (residualCovariance == 0.0) {
            return 1.0;
        }
        return Math.signum(residualCovariance);
    }

    /**
     * Returns cov(x, y) minus the conditional covariance, so the subtraction in sign recovers the
     * conditional covariance. If any residual variance is NaN it returns 0, and sign falls back to
     * the marginal covariance.
     */
    private double explained(int x, int y, int[] conditioningSet) {
        double varianceSum = varianceOfSum(x, y, conditioningSet);
        double varianceX = covariance.residualVariance(x, conditioningSet);
        double varianceY = covariance.residualVariance(y, conditioningSet);
        if (Double.isNaN(varianceSum) || Double.isNaN(varianceX) || Double.isNaN(varianceY)) {
            return 0.0;
        }
        // From Var(x + y | S) = Var(x | S) + Var(y | S) + 2 Cov(x, y | S).
        double conditionalCovariance = (varianceSum - varianceX - varianceY) / 2.0;
        return covariance.get(x, y) - conditionalCovariance;
    }

    /**
     * Residual variance of x + y given S: its total variance minus c' Σ_S^-1 c, where c holds
     * Cov(x + y, S_i) and Σ_S fills the leading block of augmented.
     */
    private double varianceOfSum(int x, int y, int[] conditioningSet) {
        double[][] augmented = new double[conditioningSet.length + 1][conditioningSet.length + 1];
        double[] cross = new double[conditioningSet.length];
        double variance = covariance.get(x, x) + covariance.get(y, y) + 2.0 * covariance.get(x, y);
        for (int i = 0; i < conditioningSet.length; i++) {
            cross[i] = covariance.get(x, conditioningSet[i]) + covariance.get(y, conditioningSet[i]);
            for (int j = 0; j < conditioningSet.length; j++) {
                augmented[i][j] = covariance.get(conditioningSet[i], conditioningSet[j]);
            }
        }
        double explained = solveQuadratic(augmented, cross, conditioningSet.length);
        return Double.isNaN(explained) ? Double.NaN : variance - explained;
    }

    /**
     * Computes c' a^-1 c for the leading n-by-n block of a by Cholesky factorisation;
     * returns NaN when that block is not positive definite.
     */
    private static double solveQuadratic(double[][] a, double[] c, int n) {
        double[][] lower = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = a[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= lower[i][k] * lower[j][k];
                }
                if (i == j) {
                    if (sum <= 0.0 || Double.isNaN(sum)) {
                        return Double.NaN;
                    }
                    lower[i][i] = Math.sqrt(sum);
                } else {
                    lower[i][j] = sum / lower[j][j];
                }
            }
        }
        // Forward substitution solves L y = c; because a = L L', c' a^-1 c equals the squared
        // length of y. Example: n = 1, a = 4, c = 2 give L = 2, y = 1 and a total of 1 = 2² / 4; n
        // = 0 gives 0.
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = c[i];
            for (int k = 0; k < i; k++) {
                sum -= lower[i][k] * y[k];
            }
            y[i] = sum / lower[i][i];
        }
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            total += y[i] * y[i];
        }
        return total;
    }

    @Override
    public int getVariableCount() {
        // Comes from the covariance size, not from the name list.
        return covariance.getSize();
    }

    @Override
    public List<String> getVariableNames() {
        return variableNames;
    }

    @Override
    public double getSignificanceLevel() {
        return significanceLevel;
    }

    public ShrinkageCovariance getShrinkage() {
        return shrinkage;
    }

    @Override
    public String toString() {
        return "FisherZTest(alpha=" + significanceLevel + ", "
                + getVariableCount() + " variables, n=" + sampleSize
                + (shrinkage == null ? ""
                        : ", " + shrinkage.getMethod() + " intensity=" + shrinkage.getIntensity())
                + ")";
    }
}
