package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Sample covariance matrix over continuous variables with closed-form conditioning.
 *
 * <p>Residual variances and OLS coefficients come from submatrices and a Schur complement,
 * never from the rows themselves. Entries are divided by {@code n}, without Bessel correction.
 */
public class CovarianceMatrix {

    private final double[][] cov;
    private final int size;
    private final int sampleSize;

    /**
     * Wraps {@code covariance} as it is, without copying or checking it.
     */
    private CovarianceMatrix(int sampleSize, double[][] covariance) {
        this.size = covariance.length;
        this.sampleSize = sampleSize;
        this.cov = covariance;
    }

    /**
     * Computes the covariance matrix from column-major data.
     *
     * @param columns one {@code double[]} per variable, all of length {@code sampleSize}
     * @param sampleSize the number of rows
     */
    public CovarianceMatrix(double[][] columns, int sampleSize) {
        this.size = columns.length;
        this.sampleSize = sampleSize;
        this.cov = new double[size][size];
        final double[] means = new double[size];
        for (int j = 0; j < size; j++) {
            double sum = 0;
            for (int r = 0; r < sampleSize; r++) {
                sum += columns[j][r];
            }
            // A sampleSize of 0 makes the means and entries NaN here; this constructor does not
            // check its arguments.
            means[j] = sum / sampleSize;
        }
        for (int i = 0; i < size; i++) {
            for (int j = i; j < size; j++) {
                double sum = 0;
                for (int r = 0; r < sampleSize; r++) {
                    sum += (columns[i][r] - means[i]) * (columns[j][r] - means[j]);
                }
                // Division by n, not n - 1, so the entries are maximum-likelihood estimates.
                final double value = sum / sampleSize;
                cov[i][j] = value;
                cov[j][i] = value;
            }
        }
    }

    /** Wraps a covariance matrix that has already been validated. */
    static CovarianceMatrix ofMatrix(double[][] covariance, int sampleSize) {
        return new CovarianceMatrix(sampleSize, covariance);
    }

    /**
     * Creates a covariance matrix from a given one, which must be square with finite entries and
     * a finite, non-negative diagonal.
     *
     * <p>Asymmetry within a small relative tolerance is averaged and written back into both
     * triangles; larger asymmetry is rejected.
     */
    public static CovarianceMatrix fromMatrix(double[][] covariance, int sampleSize) {
        if (sampleSize < 1) {
            throw new IllegalArgumentException("Sample size must be positive, got " + sampleSize);
        }
        final int n = covariance.length;
        if (n == 0) {
            throw new IllegalArgumentException("The covariance matrix is empty");
        }
        final double[][] normalized = new double[n][n];
        for (int i = 0; i < n; i++) {
            if (covariance[i].length != n) {
                throw new IllegalArgumentException("The covariance matrix is not square: row " + i
                        + " has " + covariance[i].length + " entries, expected " + n);
            }
            final double variance = covariance[i][i];
            // The negated comparison also rejects NaN variances.
            if (!(variance >= 0) || Double.isInfinite(variance)) {
                throw new IllegalArgumentException("Variance " + i + " must be finite and "
                        + "non-negative, got " + variance);
            }
            normalized[i][i] = variance;
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
                final double a = covariance[i][j];
                final double b = covariance[j][i];
                if (Double.isNaN(a) || Double.isInfinite(a) || Double.isNaN(b) || Double.isInfinite(b)) {
                    throw new IllegalArgumentException("Covariance (" + i + ", " + j + ") is not finite");
                }
                final double scale = Math.sqrt(normalized[i][i] * normalized[j][j]);
                // The tolerance scales with sqrt(var_i * var_j). MIN_NORMAL keeps it positive when
                // a variance is zero, so only near-exact equality passes there.
                if (Math.abs(a - b) > 1e-9 * Math.max(scale, Double.MIN_NORMAL)) {
                    throw new IllegalArgumentException("The covariance matrix is not symmetric at (" + i + ", " + j
                            + "): " + a + " against " + b);
                }
                final double value = (a + b) / 2.0;
                normalized[i][j] = value;
                normalized[j][i] = value;
            }
        }
        return new CovarianceMatrix(sampleSize, normalized);
    }

    public int getSize() {
        return size;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    /** Covariance of two variables, by matrix index. */
    public double get(int i, int j) {
        return cov[i][j];
    }

    /**
     * Residual variance of {@code target} after linear regression on {@code predictors}; the
     * Schur complement {@code s_tt - s_tp * inv(s_pp) * s_pt}. NaN if {@code s_pp} is singular.
     *
     * @param target the regressed variable's index
     * @param predictors the regressors' indices
     * @return the residual variance, NaN under collinearity
     */
    public double residualVariance(int target, int[] predictors) {
        if (predictors.length == 0) {
            // With no predictors, nothing is explained and the residual variance is the plain
            // variance.
            return cov[target][target];
        }
        final double[][] spp = submatrix(predictors, predictors);
        final double[] spt = new double[predictors.length];
        for (int i = 0; i < predictors.length; i++) {
            spt[i] = cov[target][predictors[i]];
        }
        final double[][] chol = cholesky(spp);
        if (chol == null) {
            return Double.NaN;
        }
        final double[] coefficients = choleskySolve(chol, spt);
        double explained = 0;
        for (int i = 0; i < predictors.length; i++) {
            explained += spt[i] * coefficients[i];
        }
        // Can come out slightly negative under rounding; callers clamp it.
        return cov[target][target] - explained;
    }

    /**
     * OLS coefficients of {@code target} on {@code predictors}, in the predictors' given order;
     * the solution of {@code s_pp * beta = s_pt}. {@code null} if {@code s_pp} is singular.
     */
    public double[] regressionCoefficients(int target, int[] predictors) {
        if (predictors.length == 0) {
            return new double[0];
        }
        final double[] spt = new double[predictors.length];
        for (int i = 0; i < predictors.length; i++) {
            spt[i] = cov[target][predictors[i]];
        }
        final double[][] chol = cholesky(submatrix(predictors, predictors));
        return chol == null ? null : choleskySolve(chol, spt);
    }

    /**
     * Log determinant of the submatrix over the given indices; for Gaussian likelihoods.
     * NaN if singular.
     */
    public double logDeterminant(int[] indices) {
        if (indices.length == 0) {
            return 0;
        }
        final double[][] chol = cholesky(submatrix(indices, indices));
        if (chol == null) {
            return Double.NaN;
        }
        double half = 0;
        for (int i = 0; i < indices.length; i++) {
            half += Math.log(chol[i][i]);
        }
        // det = prod(L_ii)^2, so log det = 2 * sum(log L_ii).
        return 2 * half;
    }

    /**
     * Whether the principal submatrix over {@code indices} factorises with every Cholesky pivot larger
     * than {@code threshold} times its diagonal entry, and therefore whether coefficients of
     * {@link #regressionCoefficients} computed from it can be trusted.
     *
     * <p>The pivot is judged relative to its diagonal entry, so the finding does not depend on the
     * units the columns are measured in.
     *
     * @param indices the variables, among which the fit is made
     * @param threshold the required pivot as a fraction of its diagonal entry
     * @return {@code true} when the fit may be trusted, {@code false} when the predictors are collinear
     */
    public boolean isWellConditioned(int[] indices, double threshold) {
        final double[][] matrix = submatrix(indices, indices);
        final int n = matrix.length;
        final double[][] lower = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = matrix[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= lower[i][k] * lower[j][k];
                }
                if (i == j) {
                    // The pivot is compared with its own diagonal entry, so rescaling a column
                    // does not change the outcome. A zero-variance column fails because 0 > 0 is
                    // false.
                    if (!(sum > threshold * matrix[i][i])) {
                        return false;
                    }
                    lower[i][i] = Math.sqrt(sum);
                } else {
                    lower[i][j] = sum / lower[j][j];
                }
            }
        }
        return true;
    }

    private double[][] submatrix(int[] rows, int[] columns) {
        final double[][] out = new double[rows.length][columns.length];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                out[i][j] = cov[rows[i]][columns[j]];
            }
        }
        return out;
    }

    /** Lower Cholesky factor, or {@code null} when a diagonal pivot is non-positive or NaN. */
    private static double[][] cholesky(double[][] matrix) {
        final int n = matrix.length;
        final double[][] lower = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = matrix[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= lower[i][k] * lower[j][k];
                }
                if (i == j) {
                    // Rejects only exact non-positive or NaN pivots; near-singular matrices still
                    // pass and may give large coefficients, which is why isWellConditioned exists.
                    if (sum <= 0 || Double.isNaN(sum)) {
                        return null;
                    }
                    lower[i][i] = Math.sqrt(sum);
                } else {
                    lower[i][j] = sum / lower[j][j];
                }
            }
        }
        return lower;
    }

    /** Solves {@code lower * lower' * x = b} by forward then back substitution. */
    private static double[] choleskySolve(double[][] lower, double[] b) {
        final int n = b.length;
        final double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = b[i];
            for (int k = 0; k < i; k++) {
                sum -= lower[i][k] * y[k];
            }
            y[i] = sum / lower[i][i];
        }
        final double[] x = new double[n];
        // Back substitution uses the transpose through lower[k][i], so no separate upper factor is
        // stored.
        for (int i = n - 1; i >= 0; i--) {
            double sum = y[i];
            for (int k = i + 1; k < n; k++) {
                sum -= lower[k][i] * x[k];
            }
            x[i] = sum / lower[i][i];
        }
        return x;
    }

    /**
     * Covariance matrix over the continuous columns only, in the order the dataset reports them.
     *
     * @throws StructureLearningException if the dataset has no continuous variables
     */
    public static CovarianceMatrix ofContinuousColumns(MixedDataset data) {
        final int continuousCount = data.getVariableCount() - data.getDiscreteCount();
        if (continuousCount == 0) {
            throw new StructureLearningException("The dataset has no continuous variables");
        }
        final double[][] columns = new double[continuousCount][];
        int next = 0;
        // The matrix index k is the k-th continuous variable, not the dataset variable index;
        // callers must map between them.
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (!data.isDiscrete(v)) {
                columns[next++] = data.getContinuousColumn(v);
            }
        }
        return new CovarianceMatrix(columns, data.getRowCount());
    }

    @Override
    public String toString() {
        return "CovarianceMatrix(" + size + "x" + size + ", n=" + sampleSize + ")";
    }
}
