package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Gaussian score in which a continuous node's conditional variance depends on its parents.
 *
 * <h2>Estimation</h2>
 *
 * The mean is first fitted by ordinary least squares on a design matrix with an intercept. The log of the
 * squared residual plus a floor, {@code log(e_i^2 + f)}, is then regressed on the same design to give the shape
 * of the log-variance, which is rescaled so that the squared residuals average to one relative to it. The
 * variance is floored at {@code f}, and the mean is refitted by weighted least squares with weights
 * {@code 1 / v_i}.
 *
 * <h2>The likelihood</h2>
 *
 * The score is the Gaussian log-likelihood of the child under the fitted means and floored variances, minus a
 * BIC-style penalty counting one coefficient per design column plus an intercept, for each of the mean and the
 * log-variance model.
 *
 * Continuous columns enter the design unchanged and discrete parents as indicator columns. Discrete children
 * are scored by {@link DegenerateGaussianScore}.
 *
 * <h2>Not score-equivalent</h2>
 *
 * Two graphs with the same skeleton and different directions do not in general fit to the same likelihood, so
 * the score is not score-equivalent.
 *
 * @see HeteroscedasticityCheck
 */
public class HeteroscedasticGaussianScore implements Score {

    /** The fraction of a node's marginal variance used as the variance floor. */
    public final static double VARIANCE_FLOOR_FRACTION = 1e-4;
    /** The mean of the log of a chi-square with one degree of freedom. */
    private final static double LOG_CHI_SQUARE_ONE_MEAN = -1.2703628454614782;

    private final MixedDataset data;
    private final double penaltyDiscount;
    private final double logSampleSize;
    private final int sampleSize;

    // The design matrix embedding every continuous column unchanged, and one indicator per discrete state with
    // the last state dropped as the reference. embeddedColumns[v] lists the embedded columns that stand for
    // variable v.
    private final double[][] embedded;
    private final int[][] embeddedColumns;
    private final double[] marginalVariance;

    // Discrete children are scored homoscedastically.
    private final DegenerateGaussianScore homoscedastic;

    public HeteroscedasticGaussianScore(MixedDataset data) {
        this(data, 2.0);
    }

    public HeteroscedasticGaussianScore(MixedDataset data, double penaltyDiscount) {
        // The negated comparison also rejects NaN, which fails every ordered comparison, so NaN,
        // zero and negative discounts all throw.
        if (!(penaltyDiscount > 0) || Double.isInfinite(penaltyDiscount)) {
            throw new IllegalArgumentException("Penalty discount must be finite and positive, got " + penaltyDiscount);
        }
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.sampleSize = data.getRowCount();
        // Computed once here since every local score uses it; an empty dataset gives log(0), which
        // is negative infinity.
        this.logSampleSize = Math.log(sampleSize);
        this.homoscedastic = new DegenerateGaussianScore(data, penaltyDiscount);
        int n = data.getVariableCount();
        this.embeddedColumns = new int[n][];
        this.marginalVariance = new double[n];
        List<double[]> columns = new ArrayList<double[]>();
        for (int v = 0; v < n; v++) {
            if (data.isDiscrete(v)) {
                int levels = data.getStateCount(v);
                int[] states = data.getDiscreteColumn(v);
                // One indicator per state except the last, so the indicators never sum to the
                // intercept column and the normal equations stay solvable. A two-state variable
                // gives one column.
                int[] mine = new int[levels - 1];
                for (int s = 0; s < levels - 1; s++) {
                    double[] indicator = new double[sampleSize];
                    for (int row = 0; row < sampleSize; row++) {
                        // States are assumed to be coded 0 to levels-1, so the last state leaves
                        // every indicator of this variable at zero.
                        indicator[row] = (states[row] == s) ? 1 : 0;
                    }
                    mine[s] = columns.size();
                    columns.add(indicator);
                }
                embeddedColumns[v] = mine;
                // Only continuous children use this value as a floor basis, and discrete children
                // are sent to the homoscedastic score.
                marginalVariance[v] = 0;
            } else {
                double[] column = data.getContinuousColumn(v);
                embeddedColumns[v] = new int[] { columns.size() };
                columns.add(column);
                marginalVariance[v] = variance(column);
            }
        }
        this.embedded = columns.toArray(new double[0][]);
    }

    @Override
    public double localScore(int child, int[] parents) {
        if (data.isDiscrete(child)) {
            // A discrete child has no variance model of its own here.
            return homoscedastic.localScore(child, parents);
        }
        double[] y = data.getContinuousColumn(child);
        // A discrete parent with k states contributes k-1 columns, so dimension counts columns,
        // not parents.
        int[] p = columnsOf(parents);
        int dimension = p.length;
        // The floor is a fraction of the child's own marginal variance, keeping it in the data's
        // units.
        Fit fit = fitHeteroscedastic(y, p, marginalVariance[child]);
        if (fit == null) {
            // A singular or non-finite fit makes this parent set unselectable rather than raising
            // an error.
            return Double.NEGATIVE_INFINITY;
        }
        long nParameters = variancePlusLevelParameters(dimension);
        // With two continuous parents and discount 2: 2*(2+1)=6 parameters, giving a penalty of 6
        // * ln(n).
        return fit.logLikelihood - penaltyDiscount * nParameters * logSampleSize / 2;
    }

    /** The free parameters on a continuous child, counting both the mean and the variance model. */
    private static long variancePlusLevelParameters(int dimension) {
        // One coefficient per predictor plus an intercept, for each of the mean and the log-variance model.
        return 2 * (long) (dimension + 1);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        // Kept equal to the count used in localScore so penalties and reported parameters agree.
        return variancePlusLevelParameters(columnsOf(parents).length);
    }

    private static class Fit {
        double logLikelihood;
        int parameters;
    }

    /**
     * Fit the mean and the log-variance by alternating regressions, returning the log-likelihood and the
     * parameter count, or null if a regression is singular or the likelihood is not finite.
     */
    private Fit fitHeteroscedastic(double[] y, int[] p, double marginal) {
        int n = sampleSize;
        int parameters = p.length + 1;
        double[] weight = new double[n];
        Arrays.fill(weight, 1.0);
        double[] gamma = weightedLeastSquares(y, p, weight);
        if (gamma == null) {
            return null;
        }
        double[] residual = residuals(y, p, gamma);
        // The absolute floor of 1e-12 applies when the child is constant, where the fractional
        // floor would be zero.
        double floor = Math.max(marginal * VARIANCE_FLOOR_FRACTION, 1e-12);
        double[] logResidualSquared = new double[n];
        for (int i = 0; i < n; i++) {
            // e^2 + f is positive, so the log is well defined for any data.
            logResidualSquared[i] = Math.log(residual[i] * residual[i] + floor);
        }
        // The same unit weights are reused, so the log-variance fit is ordinary least squares on
        // the same design as the mean.
        double[] chi = weightedLeastSquares(logResidualSquared, p, weight);
        if (chi == null) {
            return null;
        }
        // Rescale the fitted log-variance so that the squared residuals average to one relative to it; if every
        // residual is zero, fall back to offsetting by the log chi-square(1) bias.
        double[] logChi = new double[n];
        double ratio = 0;
        for (int i = 0; i < n; i++) {
            logChi[i] = predict(p, chi, i);
            ratio += residual[i] * residual[i] * Math.exp(-logChi[i]);
        }
        // The correction shifts the log-variance so the mean of e^2/v equals one; for example a
        // ratio summing to 2n adds ln 2. The fallback only applies when every residual is zero.
        double correction = (ratio > 0) ? Math.log(ratio / n) : -LOG_CHI_SQUARE_ONE_MEAN;
        double[] variance = new double[n];
        double[] weightUpdate = new double[n];
        for (int i = 0; i < n; i++) {
            // The floor is applied after the correction, so no variance falls below it and the
            // likelihood stays finite for zero residuals.
            variance[i] = Math.max(Math.exp(logChi[i] + correction), floor);
            weightUpdate[i] = 1.0 / variance[i];
        }
        // Refit the mean under the fitted variances, keeping the unweighted fit if this one is singular.
        double[] refitted = weightedLeastSquares(y, p, weightUpdate);
        if (refitted != null) {
            gamma = refitted;
            residual = residuals(y, p, gamma);
        }
        double logLikelihood = 0;
        for (int i = 0; i < n; i++) {
            // The variances come from the first residuals, while the residuals here come from the
            // refitted mean when it exists.
            logLikelihood += -0.5 * (Math.log(2 * Math.PI * variance[i]) + residual[i] * residual[i] / variance[i]);
        }
        if (Double.isNaN(logLikelihood) || Double.isInfinite(logLikelihood)) {
            return null;
        }
        Fit fit = new Fit();
        fit.logLikelihood = logLikelihood;
        fit.parameters = parameters;
        return fit;
    }

    /**
     * Solve (X^T W X) b = X^T W y by Gauss-Jordan elimination with partial pivoting, with an intercept column
     * first. Returns null if a pivot falls below 1e-10.
     */
    private double[] weightedLeastSquares(double[] y, int[] p, double[] weight) {
        int n = sampleSize;
        int dimension = p.length + 1;
        double[][] matrix = new double[dimension][dimension + 1];
        for (int a = 0; a < dimension; a++) {
            // Only the upper triangle is summed and then mirrored, since X^T W X is symmetric.
            for (int b = a; b < dimension; b++) {
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    sum += weight[i] * design(p, i, a) * design(p, i, b);
                }
                matrix[a][b] = sum;
                matrix[b][a] = sum;
            }
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += weight[i] * design(p, i, a) * y[i];
            }
            matrix[a][dimension] = sum;
        }
        for (int i = 0; i < dimension; i++) {
            int pivot = i;
            for (int r = i + 1; r < dimension; r++) {
                if (Math.abs(matrix[r][i]) > Math.abs(matrix[pivot][i])) {
                    pivot = r;
                }
            }
            // This is an absolute threshold, so it depends on the scale of the columns and the
            // weights, for example 1/v under tiny variances.
            if (Math.abs(matrix[pivot][i]) < 1e-10) {
                return null;
            }
            double[] swap = matrix[i];
            matrix[i] = matrix[pivot];
            matrix[pivot] = swap;
            double divisor = matrix[i][i];
            // Columns left of i are already zero in this row, so elimination can start at column
            // i.
            for (int c = i; c <= dimension; c++) {
                matrix[i][c] /= divisor;
            }
            for (int r = 0; r < dimension; r++) {
                if (r != i && matrix[r][i] != 0) {
                    double factor = matrix[r][i];
                    for (int c = i; c <= dimension; c++) {
                        matrix[r][c] -= factor * matrix[i][c];
                    }
                }
            }
        }
        double[] solution = new double[dimension];
        for (int a = 0; a < dimension; a++) {
            solution[a] = matrix[a][dimension];
        }
        return solution;
    }

    private double[] residuals(double[] y, int[] p, double[] coefficients) {
        double[] out = new double[sampleSize];
        for (int i = 0; i < sampleSize; i++) {
            out[i] = y[i] - predict(p, coefficients, i);
        }
        return out;
    }

    private double predict(int[] p, double[] coefficients, int row) {
        double value = coefficients[0];
        for (int a = 0; a < p.length; a++) {
            // The coefficient at index a+1 pairs with parent column a, because index 0 is the
            // intercept, matching design().
            value += coefficients[a + 1] * embedded[p[a]][row];
        }
        return value;
    }

    /** Column {@code a} of the design matrix. Column 0 is the intercept and shared across the two fits. */
    private double design(int[] p, int row, int a) {
        return a == 0 ? 1.0 : embedded[p[a - 1]][row];
    }

    /** The embedded columns representing an ordered set of parent variables. */
    private int[] columnsOf(int[] variables) {
        int total = 0;
        for (int v : variables) {
            total += embeddedColumns[v].length;
        }
        int[] out = new int[total];
        int next = 0;
        for (int v : variables) {
            for (int column : embeddedColumns[v]) {
                out[next++] = column;
            }
        }
        return out;
    }

    private static double variance(double[] column) {
        double mean = 0;
        for (double v : column) {
            mean += v;
        }
        mean /= column.length;
        double sum = 0;
        for (double v : column) {
            sum += (v - mean) * (v - mean);
        }
        // Population variance divided by n; an empty column gives NaN.
        return sum / column.length;
    }

    @Override
    public boolean isScoreEquivalent() {
        return false;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    public MixedDataset getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HeteroscedasticGaussianScore(penaltyDiscount=" + penaltyDiscount + ", " + getVariableCount()
            + " variables, n=" + sampleSize + ")";
    }

}
