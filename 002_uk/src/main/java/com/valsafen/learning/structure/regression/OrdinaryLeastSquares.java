package com.valsafen.learning.structure.regression;

import com.valsafen.data.relations.LinearAlgebra;

/**
 * A least-squares line with an intercept, solved by {@link LinearAlgebra#leastSquares}, and the
 * quality of its fit.
 */
public final class OrdinaryLeastSquares {

    private OrdinaryLeastSquares() {
    }

    /** A fitted model; a rank-deficient design keeps only the mean. */
    public static final class Result {
        private final double[] coefficients;
        private final boolean fullRank;
        private final int n;
        private final int residualDf;
        private final double residualVariance;
        private final double r2;

        Result(double[] coefficients, boolean fullRank, int n, int residualDf, double residualVariance, double r2) {
            this.coefficients = coefficients;
            this.fullRank = fullRank;
            this.n = n;
            this.residualDf = residualDf;
            this.residualVariance = residualVariance;
            this.r2 = r2;
        }

        /** The intercept at 0, then one coefficient per design column; all zero past the intercept when rank-deficient. */
        public double[] getCoefficients() {
            return coefficients;
        }

        public double getIntercept() {
            return coefficients[0];
        }

        public boolean isFullRank() {
            return fullRank;
        }

        public int getN() {
            return n;
        }

        public int getResidualDegreesOfFreedom() {
            return residualDf;
        }

        /** The residual sum of squares over the residual degrees of freedom; NaN when there are none. */
        public double getResidualVariance() {
            return residualVariance;
        }

        public double getR2() {
            return r2;
        }
    }

    /**
     * Fits {@code y} on the columns of {@code x}, one row per observation, with an intercept.
     */
    public static Result fit(double[][] x, double[] y) {
        int n = y.length;
        // With no rows there is no first row to read the width from, so k is 0 and only the mean
        // is fitted.
        int k = n == 0 ? 0 : x[0].length;
        double[][] columns = new double[k][n];
        int[] rows = new int[n];
        for (int r = 0; r < n; r++) {
            rows[r] = r;
            for (int c = 0; c < k; c++) {
                columns[c][r] = x[r][c];
            }
        }
        double mean = 0.0;
        for (double v : y) {
            // Each value is divided by n as it is added; with no rows the loop does not run and
            // the mean stays 0.
            mean += v / n;
        }
        // The solver is asked only when there are more rows than design columns, and a null answer
        // is taken as rank-deficient, falling back to the mean.
        double[] beta = n > k ? LinearAlgebra.leastSquares(rows, y, columns) : null;
        boolean fullRank = beta != null;
        if (!fullRank) {
            beta = new double[k + 1];
            // With no rows the intercept is NaN, not the 0 the empty mean holds.
            beta[0] = n == 0 ? Double.NaN : mean;
        }
        double sse = 0.0;
        double sst = 0.0;
        for (int r = 0; r < n; r++) {
            double predicted = beta[0];
            for (int c = 0; c < k; c++) {
                predicted += beta[c + 1] * x[r][c];
            }
            sse += (y[r] - predicted) * (y[r] - predicted);
            sst += (y[r] - mean) * (y[r] - mean);
        }
        // For example, 10 rows on 2 columns leave 10 - 3 = 7 degrees of freedom, and the mean-only
        // fallback leaves 10 - 1 = 9.
        int df = n - (fullRank ? k + 1 : 1);
        // A constant y has no variation to explain, so R² is 0 instead of 0/0.
        double r2 = sst > 0.0 ? 1.0 - sse / sst : 0.0;
        return new Result(beta, fullRank, n, df, df > 0 ? sse / df : Double.NaN, r2);
    }
}
