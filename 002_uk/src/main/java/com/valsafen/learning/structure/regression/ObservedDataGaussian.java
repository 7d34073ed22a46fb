/*
 * Computes the maximised Gaussian log-likelihood by EM. logLikelihood buckets rows by which
 * columns are non-NaN, then derives a starting mean and diagonal covariance from each column's
 * observed values. Each round, it calls accumulate once per pattern. That call returns the
 * pattern's log-likelihood at the current parameters and adds expected complete-data sums into the
 * shared sumX and sumXX arrays, which logLikelihood then turns into the next mean and covariance.
 * accumulate factors each observed block once with cholesky and reuses that factor in every solve
 * call.
 */
package com.valsafen.learning.structure.regression;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maximised multivariate Gaussian log-likelihood for partially observed data.
 *
 * <p>Rows are grouped by missingness pattern and the sufficient statistics of
 * each pattern are collected once. The mean and covariance are then fitted by
 * EM: each round contracts a pattern's statistics with a Cholesky
 * factorisation of the {@code q x q} observed block of the current covariance,
 * adds the expected complete-data statistics of the missing cells, and
 * re-estimates the parameters until the log-likelihood stops improving.</p>
 */
public final class ObservedDataGaussian {

    /** Per-iteration relative likelihood convergence threshold. */
    private static final double RELATIVE_TOLERANCE = 1e-11;

    /** Iteration cap. */
    private static final int MAX_ITERATIONS = 10_000;

    /** Relative ridge applied when a pattern's observed block is numerically rank-deficient. */
    private static final double SINGULAR_RIDGE = 1e-9;

    /**
     * Only the static entry point is used; no instances are made.
     */
    private ObservedDataGaussian() {
    }

    /** Round-invariant sufficient statistics of one missingness pattern. */
    private static final class Pattern {

        /**
         * Ascending indices of the columns non-NaN in every row of the pattern; missing holds the
         * complementary indices, so together they cover 0..p-1 exactly once.
         */
        final int[] observed;
        final int[] missing;
        /**
         * Count of input rows sharing the pattern; it multiplies every per-row constant in the
         * likelihood and the expected statistics.
         */
        final int rows;
        /** Sums of the observed columns over the pattern's rows. */
        final double[] sum;
        /** Cross-products of the observed columns over the pattern's rows, symmetric. */
        final double[][] crossProduct;

        Pattern(int[] observed, int[] missing, int rows, double[] sum, double[][] crossProduct) {
            this.observed = observed;
            this.missing = missing;
            this.rows = rows;
            this.sum = sum;
            this.crossProduct = crossProduct;
        }
    }

    /**
     * @param columns one array per variable, NaN marking a missing value
     * @return the maximised Gaussian log-likelihood, or NaN if some variable
     *         has no observed value at all or an observed block cannot be
     *         factorised
     */
    public static double logLikelihood(List<double[]> columns) {
        int p = columns.size();
        if (p == 0) {
            return 0.0;
        }
        // Every column is assumed to have the first column's length.
        int n = columns.get(0).length;
        // BitSet keys compare by content, so identical patterns share one row list; LinkedHashMap
        // keeps first-appearance order, making summation order deterministic.
        Map<BitSet, List<Integer>> rowsByPattern = new LinkedHashMap<>();
        for (int row = 0; row < n; row++) {
            // For p = 3, the row (1, NaN, 2) yields {0, 2}, so observed is [0, 2] and missing is
            // [1].
            BitSet seen = new BitSet(p);
            for (int j = 0; j < p; j++) {
                if (!Double.isNaN(columns.get(j)[row])) {
                    seen.set(j);
                }
            }
            // Rows with every value NaN are dropped and are not counted in total.
            if (!seen.isEmpty()) {
                rowsByPattern.computeIfAbsent(seen, key -> new ArrayList<>()).add(row);
            }
        }
        // No row had an observed value (this includes n == 0), so 0.0 is returned rather than NaN.
        if (rowsByPattern.isEmpty()) {
            return 0.0;
        }
        List<Pattern> patterns = new ArrayList<>();
        int total = 0;
        // Per-column marginal totals across all patterns; they serve only to seed the starting
        // parameters.
        double[] observedSum = new double[p];
        double[] observedSquares = new double[p];
        int[] observedCount = new int[p];
        for (Map.Entry<BitSet, List<Integer>> entry : rowsByPattern.entrySet()) {
            BitSet seen = entry.getKey();
            int[] observed = seen.stream().toArray();
            int[] missing = new int[p - observed.length];
            for (int j = 0, m = 0; j < p; j++) {
                if (!seen.get(j)) {
                    missing[m++] = j;
                }
            }
            double[] sum = new double[observed.length];
            double[][] crossProduct = new double[observed.length][observed.length];
            for (int row : entry.getValue()) {
                for (int a = 0; a < observed.length; a++) {
                    double va = columns.get(observed[a])[row];
                    sum[a] += va;
                    observedSum[observed[a]] += va;
                    observedSquares[observed[a]] += va * va;
                    observedCount[observed[a]]++;
                    // Only the lower triangle b <= a is summed; the loop below mirrors it into the
                    // upper half.
                    for (int b = 0; b <= a; b++) {
                        crossProduct[a][b] += va * columns.get(observed[b])[row];
                    }
                }
            }
            for (int a = 0; a < observed.length; a++) {
                for (int b = 0; b < a; b++) {
                    crossProduct[b][a] = crossProduct[a][b];
                }
            }
            patterns.add(new Pattern(observed, missing, entry.getValue().size(), sum, crossProduct));
            // total counts the kept rows and is the M-step divisor.
            total += entry.getValue().size();
        }
        double[] mean = new double[p];
        double[][] covariance = new double[p][p];
        // Starting covariance is diagonal, off-diagonals 0; variance is the population variance
        // clamped at 0 against rounding. Observed values 1 and 3 give mean 2, variance (1+9)/2 - 4
        // = 1.
        for (int j = 0; j < p; j++) {
            if (observedCount[j] == 0) {
                return Double.NaN;
            }
            mean[j] = observedSum[j] / observedCount[j];
            covariance[j][j] = Math.max(observedSquares[j] / observedCount[j]
                    - mean[j] * mean[j], 0.0);
        }
        // Negative infinity makes the first round's gain infinite, so the first round never stops
        // early.
        double previous = Double.NEGATIVE_INFINITY;
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double[] sumX = new double[p];
            double[][] sumXX = new double[p][p];
            double logLikelihood = 0.0;
            for (Pattern pattern : patterns) {
                // The contribution is evaluated at the parameters before this round's update, and
                // it fills sumX and sumXX as a side effect.
                double contribution = accumulate(pattern, mean, covariance, sumX, sumXX);
                if (Double.isNaN(contribution)) {
                    return Double.NaN;
                }
                logLikelihood += contribution;
            }
            // Stops when the gain falls below 1e-11 times max(1, |logLikelihood|); for -2000 the
            // threshold is 2e-8. A decrease also stops the loop.
            if (logLikelihood - previous < RELATIVE_TOLERANCE * Math.max(1.0, Math.abs(logLikelihood))) {
                return logLikelihood;
            }
            previous = logLikelihood;
            // Every coordinate of sumX and sumXX received a value, observed or expected, for every
            // kept row, so dividing by total gives maximum-likelihood moments.
            for (int a = 0; a < p; a++) {
                mean[a] = sumX[a] / total;
            }
            for (int a = 0; a < p; a++) {
                for (int b = 0; b < p; b++) {
                    covariance[a][b] = sumXX[a][b] / total - mean[a] * mean[b];
                }
            }
        }
        // Iteration cap reached; previous holds the last computed likelihood.
        return previous;
    }

    /**
     * Adds one pattern's contribution to the log-likelihood and its
     * expected complete-data statistics, using the conditional
     * density {@code x_m | x_o ~ N(mean_m + B (x_o - mean_o),
     * covariance_{m|o})} factored through the solved regression vectors
     * {@code A = S_oo^-1 S_om}.
     *
     * @return the pattern's log-likelihood contribution, or NaN if the
     *         observed-block solve fails numerically
     */
    private static double accumulate(Pattern pattern, double[] mean, double[][] covariance,
            double[] sumX, double[][] sumXX) {
        int[] o = pattern.observed;
        int[] m = pattern.missing;
        int q = o.length;
        double nRows = pattern.rows;
        // soo is a copy, because the ridge step edits its diagonal.
        double[][] soo = new double[q][q];
        for (int a = 0; a < q; a++) {
            for (int b = 0; b < q; b++) {
                soo[a][b] = covariance[o[a]][o[b]];
            }
        }
        double[][] factor = cholesky(soo);
        if (factor == null) {
            // Ridge is 1e-9 times the largest diagonal entry, but at least 1e-9; diagonals 0 and 4
            // give 4e-9. The ridged block then feeds the likelihood and the regression solve.
            double scale = 0.0;
            for (int a = 0; a < q; a++) {
                scale = Math.max(scale, Math.abs(soo[a][a]));
            }
            double ridge = SINGULAR_RIDGE * Math.max(scale, 1.0);
            for (int a = 0; a < q; a++) {
                soo[a][a] += ridge;
            }
            factor = cholesky(soo);
            if (factor == null) {
                return Double.NaN;
            }
        }
        // log det(Soo) = 2 Σ log L_aa, computed without forming the determinant, which could
        // overflow.
        double logDet = 0.0;
        for (int a = 0; a < q; a++) {
            logDet += 2.0 * Math.log(factor[a][a]);
        }
        double[] meanO = new double[q];
        for (int a = 0; a < q; a++) {
            meanO[a] = mean[o[a]];
        }
        double[] deviations = new double[q];
        double[][] scatter = new double[q][q];
        for (int a = 0; a < q; a++) {
            // From stored sums alone: deviations = Σ(x_o − mean_o) and scatter = Σ(x_o −
            // mean_o)(x_o − mean_o)^T over the pattern's rows, expanded as C − μs^T − sμ^T +
            // nμμ^T.
            deviations[a] = pattern.sum[a] - nRows * meanO[a];
            for (int b = 0; b < q; b++) {
                scatter[a][b] = pattern.crossProduct[a][b]
                        - meanO[a] * pattern.sum[b]
                        - pattern.sum[a] * meanO[b]
                        + nRows * meanO[a] * meanO[b];
            }
        }
        // trace(Soo^-1 scatter) is the sum of the rows' squared Mahalanobis distances.
        double[][] solvedScatter = solve(factor, scatter);
        double trace = 0.0;
        for (int a = 0; a < q; a++) {
            trace += solvedScatter[a][a];
        }
        double logLikelihood = -0.5 * (nRows * q * Math.log(2.0 * Math.PI)
                + nRows * logDet + trace);
        // Observed cells enter the expected statistics as their actual sums and cross-products.
        for (int a = 0; a < q; a++) {
            sumX[o[a]] += pattern.sum[a];
            for (int b = 0; b < q; b++) {
                sumXX[o[a]][o[b]] += pattern.crossProduct[a][b];
            }
        }
        // A fully observed pattern has no missing cells to impute.
        if (m.length == 0) {
            return logLikelihood;
        }
        int r = m.length;
        double[][] som = new double[q][r];
        for (int a = 0; a < q; a++) {
            for (int b = 0; b < r; b++) {
                som[a][b] = covariance[o[a]][m[b]];
            }
        }
        // aT = Soo^-1 Som is q x r; column b regresses missing variable m[b] on the observed ones,
        // so a row's conditional mean is mean_m + aT^T(x_o − mean_o).
        double[][] aT = solve(factor, som);
        double[] meanM = new double[r];
        for (int b = 0; b < r; b++) {
            meanM[b] = mean[m[b]];
        }
        // aDev = aT^T deviations; adding n·meanM gives the sum of the rows' conditional means.
        double[] aDev = new double[r];
        for (int b = 0; b < r; b++) {
            for (int a = 0; a < q; a++) {
                aDev[b] += aT[a][b] * deviations[a];
            }
        }
        for (int b = 0; b < r; b++) {
            sumX[m[b]] += nRows * meanM[b] + aDev[b];
        }
        // Σ E[x_m] x_o^T = mean_m s^T + aT^T(C − mean_o s^T); it is written to both mirrored cells
        // to keep sumXX symmetric.
        for (int b = 0; b < r; b++) {
            for (int a = 0; a < q; a++) {
                double value = meanM[b] * pattern.sum[a];
                for (int c = 0; c < q; c++) {
                    value += aT[c][b] * (pattern.crossProduct[c][a] - meanO[c] * pattern.sum[a]);
                }
                sumXX[m[b]][o[a]] += value;
                sumXX[o[a]][m[b]] += value;
            }
        }
        // scatterAT = scatter · aT, so that ada below equals (aT^T scatter aT)[b1][b2].
        double[][] scatterAT = new double[q][r];
        for (int a = 0; a < q; a++) {
            for (int b = 0; b < r; b++) {
                for (int c = 0; c < q; c++) {
                    scatterAT[a][b] += scatter[a][c] * aT[c][b];
                }
            }
        }
        // Σ E[x_m x_m^T] is the sum of conditional-mean outer products plus n times the
        // conditional covariance Smm − aT^T Som. Omitting the latter would shrink the missing
        // variances each round.
        for (int b1 = 0; b1 < r; b1++) {
            for (int b2 = 0; b2 < r; b2++) {
                double ada = 0.0;
                double asom = 0.0;
                for (int a = 0; a < q; a++) {
                    ada += aT[a][b1] * scatterAT[a][b2];
                    asom += aT[a][b1] * som[a][b2];
                }
                double conditional = covariance[m[b1]][m[b2]] - asom;
                sumXX[m[b1]][m[b2]] += nRows * meanM[b1] * meanM[b2]
                        + meanM[b1] * aDev[b2] + aDev[b1] * meanM[b2] + ada
                        + nRows * conditional;
            }
        }
        return logLikelihood;
    }

    /** @return lower Cholesky factor, or null if the matrix is not positive definite */
    private static double[][] cholesky(double[][] matrix) {
        // Row-wise Cholesky reading only entries with j <= i. For [[4,2],[2,3]] it gives L =
        // [[2,0],[1,√2]].
        int n = matrix.length;
        double[][] factor = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = matrix[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= factor[i][k] * factor[j][k];
                }
                if (i == j) {
                    // The negated test also rejects zero, negative and NaN pivots.
                    if (!(sum > 0.0)) {
                        return null;
                    }
                    factor[i][i] = Math.sqrt(sum);
                } else {
                    factor[i][j] = sum / factor[j][j];
                }
            }
        }
        return factor;
    }

    /** @return the solution of {@code L L^T X = B} for each column of {@code B} */
    private static double[][] solve(double[][] factor, double[][] rhs) {
        int n = factor.length;
        // rhs must have n rows; an empty rhs yields zero columns.
        int cols = rhs.length == 0 ? 0 : rhs[0].length;
        double[][] x = new double[n][cols];
        for (int c = 0; c < cols; c++) {
            // Forward substitution solves L y = b for this column.
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                double sum = rhs[i][c];
                for (int k = 0; k < i; k++) {
                    sum -= factor[i][k] * y[k];
                }
                y[i] = sum / factor[i][i];
            }
            // Back substitution solves L^T x = y, reading L^T as factor[k][i].
            for (int i = n - 1; i >= 0; i--) {
                double sum = y[i];
                for (int k = i + 1; k < n; k++) {
                    sum -= factor[k][i] * x[k][c];
                }
                x[i][c] = sum / factor[i][i];
            }
        }
        return x;
    }
}
