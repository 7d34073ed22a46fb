package com.valsafen.learning.structure.factor;

/**
 * Dense symmetric positive-definite matrix operations by Cholesky factorisation.
 */
public final class Matrices {

    private Matrices() {
    }

    /** The lower factor {@code L} of {@code A = L L'}. */
    public static final class Cholesky {

        private final double[][] l;

        private Cholesky(double[][] l) {
            this.l = l;
        }

        /** Solves {@code A x = b}. */
        public double[] solve(double[] b) {
            int n = l.length;
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                double s = b[i];
                for (int k = 0; k < i; k++) {
                    s -= l[i][k] * y[k];
                }
                y[i] = s / l[i][i];
            }
            double[] x = new double[n];
            for (int i = n - 1; i >= 0; i--) {
                double s = y[i];
                for (int k = i + 1; k < n; k++) {
                    s -= l[k][i] * x[k];
                }
                x[i] = s / l[i][i];
            }
            return x;
        }

        /** The inverse of {@code A}. */
        public double[][] inverse() {
            int n = l.length;
            double[][] inv = new double[n][];
            // Each call solves for one unit vector. Storing the result as row j is valid because
            // the inverse of a symmetric matrix is symmetric.
            for (int j = 0; j < n; j++) {
                double[] e = new double[n];
                e[j] = 1.0;
                inv[j] = solve(e);
            }
            return inv;
        }

        /** {@code log |A|}, twice the sum of the logs of the factor's diagonal. */
        public double logDeterminant() {
            double sum = 0.0;
            for (int i = 0; i < l.length; i++) {
                sum += Math.log(l[i][i]);
            }
            return 2.0 * sum;
        }
    }

    /**
     * Factorises a symmetric positive-definite matrix.
     *
     * @throws IllegalArgumentException when it is not positive definite
     */
    public static Cholesky cholesky(double[][] a) {
        int n = a.length;
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++) {
            // Only the lower triangle of a is read; symmetry is assumed, not checked. For example,
            // [[4,2],[2,3]] gives l00 = 2, l10 = 1, l11 = sqrt(2).
            for (int j = 0; j <= i; j++) {
                double s = a[i][j];
                for (int k = 0; k < j; k++) {
                    s -= l[i][k] * l[j][k];
                }
                if (i == j) {
                    // Negated so that a NaN pivot is rejected as well.
                    if (!(s > 0.0)) {
                        throw new IllegalArgumentException("The matrix is not positive definite");
                    }
                    l[i][i] = Math.sqrt(s);
                } else {
                    l[i][j] = s / l[j][j];
                }
            }
        }
        return new Cholesky(l);
    }

    /** Solves {@code A x = b} for a symmetric positive-definite {@code A}. */
    public static double[] solveSpd(double[][] a, double[] b) {
        return cholesky(a).solve(b);
    }
}
