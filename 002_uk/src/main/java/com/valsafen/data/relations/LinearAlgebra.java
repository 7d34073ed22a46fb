/*
 * Numeric routines for the relation scan: a batch column-rank test and an incremental rank
 * tracker, both using Gram–Schmidt with two projection passes per vector, plus an ordinary
 * least-squares solver that builds normal equations and solves them by Gaussian elimination.
 * matchingPursuit calls leastSquares many times: for each unused candidate it refits the current
 * support plus that candidate, keeps the lowest residual, and gives each grown support to a
 * caller-supplied Acceptance predicate. Calls share no state; only a RankTracker keeps its
 * orthonormal basis between add calls.
 */
package com.valsafen.data.relations;

import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Least-squares / rank primitives. */
public final class LinearAlgebra {

    /**
     * Private so that callers use only the static methods and nested types.
     */
    private LinearAlgebra() {
    }

    /**
     * Result of columnRank. rank is the number of basis vectors kept. dependent holds the original
     * column indices rejected, in visiting order (longest norm first), so rank plus dependent size
     * equals the number of columns.
     */
    public static final class Rank {
        private final int rank;
        private final List<Integer> dependent;

        Rank(int r, List<Integer> d) {
            this.rank = r;
            this.dependent = d;
        }

        public int getRank() {
            return rank;
        }

        public List<Integer> getDependent() {
            return dependent;
        }
    }

    /**
     * Euclidean length, computed as the square root of the sum of squares; an empty array gives 0.
     */
    private static double norm(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x * x;
        }
        return Math.sqrt(s);
    }

    /** Numerical rank of the columns (greedy orthogonalisation). */
    public static Rank columnRank(double[][] columns, double tolerance) {
        int n = columns.length;
        // With no columns the result is rank 0 and an empty dependent list.
        if (n == 0) {
            return new Rank(0, new ArrayList<>());
        }
        // Each entry pairs the original column index, stored as a double and cast back later, with
        // that column's norm so the columns can be sorted by length.
        List<double[]> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(new double[]{i, norm(columns[i])});
        }
        // Descending by length, so the longest columns are orthogonalised first.
        JsCompat.sort(order, (a, b) -> b[1] - a[1]);
        List<double[]> basis = new ArrayList<>();
        List<Integer> dependent = new ArrayList<>();
        for (double[] o : order) {
            int i = (int) o[0];
            double len = o[1];
            // A zero column is dependent outright; skipping it also keeps the relative test below
            // from comparing against a zero length.
            if (len == 0) {
                dependent.add(i);
                continue;
            }
            // Works on a copy so the caller's column is never changed by the projections.
            double[] v = columns[i].clone();
            // Orthogonalise twice against the current basis.
            for (int pass = 0; pass < 2; pass++) {
                // Basis vectors have unit length, so dot is exactly the component along b that
                // gets subtracted.
                for (double[] b : basis) {
                    double dot = 0;
                    for (int r = 0; r < v.length; r++) {
                        dot += v[r] * b[r];
                    }
                    for (int r = 0; r < v.length; r++) {
                        v[r] -= dot * b[r];
                    }
                }
            }
            // The threshold is relative to the column's original length. For example, with len 10
            // and tolerance 1e-8, a residual of 1e-7 or less marks the column dependent.
            if (norm(v) <= tolerance * len) {
                dependent.add(i);
                continue;
            }
            // Normalising keeps every basis vector at unit length, which the projection step above
            // relies on.
            double nv = norm(v);
            for (int r = 0; r < v.length; r++) {
                v[r] /= nv;
            }
            basis.add(v);
        }
        return new Rank(basis.size(), dependent);
    }

    /** Incremental form of {@link #columnRank}: feed vectors one at a time. */
    public static final class RankTracker {
        /**
         * Orthonormal vectors accepted so far. Every vector added should have the same length,
         * because the dot products index the basis by the new vector's length.
         */
        private final List<double[]> basis = new ArrayList<>();
        private final double tolerance;

        /** @param tolerance residual below this fraction of the vector's length is treated as dependent */
        public RankTracker(double tolerance) {
            this.tolerance = tolerance;
        }

        public RankTracker() {
            // Default tolerance of 1e-8.
            this(1e-8);
        }

        public int getRank() {
            return basis.size();
        }

        /** @return true if the vector raised the rank */
        public boolean add(double[] vector) {
            double len = norm(vector);
            // A zero vector never raises the rank.
            if (len == 0) {
                return false;
            }
            // Scaling to unit length first makes the residual test below relative, matching
            // columnRank's check. For example, (3, 4) becomes (0.6, 0.8).
            double[] v = new double[vector.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = vector[i] / len;
            }
            for (int pass = 0; pass < 2; pass++) {
                for (double[] b : basis) {
                    double dot = 0;
                    for (int i = 0; i < v.length; i++) {
                        dot += v[i] * b[i];
                    }
                    for (int i = 0; i < v.length; i++) {
                        v[i] -= dot * b[i];
                    }
                }
            }
            // What remains after projection is the fraction of the vector lying outside the
            // current span.
            double residual = norm(v);
            if (residual <= tolerance) {
                return false;
            }
            double[] unit = new double[v.length];
            for (int i = 0; i < v.length; i++) {
                unit[i] = v[i] / residual;
            }
            basis.add(unit);
            return true;
        }
    }

    /**
     * Called by matchingPursuit with the coefficients (intercept first) and the pursuit's own
     * support list of candidate indices, which keeps growing if the predicate returns false.
     */
    public interface Acceptance {
        boolean accept(double[] coefficients, List<Integer> support);
    }

    /** Ordinary least squares on the given rows. @return coefficients (intercept first), or null */
    public static double[] leastSquares(int[] rows, double[] y, double[][] xs) {
        // One unknown per predictor plus one for the intercept.
        int k = xs.length + 1;
        // a accumulates XᵀX and b accumulates Xᵀy over the chosen rows; the row buffer is reused
        // for every row.
        double[][] a = new double[k][k];
        double[] b = new double[k];
        double[] row = new double[k];
        for (int r : rows) {
            // The constant 1 in slot 0 makes out[0] the intercept.
            row[0] = 1;
            for (int i = 0; i < xs.length; i++) {
                // Predictors and y are indexed by absolute row number, so each array must cover
                // every index listed in rows.
                row[i + 1] = xs[i][r];
            }
            for (int i = 0; i < k; i++) {
                b[i] += row[i] * y[r];
                for (int j = 0; j < k; j++) {
                    a[i][j] += row[i] * row[j];
                }
            }
        }
        // Gaussian elimination with partial pivoting.
        for (int i = 0; i < k; i++) {
            int pivot = i;
            for (int r = i + 1; r < k; r++) {
                if (Math.abs(a[r][i]) > Math.abs(a[pivot][i])) {
                    pivot = r;
                }
            }
            // A near-zero pivot means the normal matrix is singular, as with collinear predictors,
            // too few rows or no rows at all, and the method returns null instead of dividing.
            if (Math.abs(a[pivot][i]) < 1e-12) {
                return null;
            }
            // Swaps the rows of a and the entries of b together so the system stays consistent.
            double[] tr = a[i];
            a[i] = a[pivot];
            a[pivot] = tr;
            double tb = b[i];
            b[i] = b[pivot];
            b[pivot] = tb;
            for (int r = i + 1; r < k; r++) {
                double f = a[r][i] / a[i][i];
                if (f != 0) {
                    for (int c = i; c < k; c++) {
                        a[r][c] -= f * a[i][c];
                    }
                    b[r] -= f * b[i];
                }
            }
        }
        // Back substitution over the upper-triangular system, from the last unknown upwards.
        double[] out = new double[k];
        for (int i = k - 1; i >= 0; i--) {
            double s = b[i];
            for (int j = i + 1; j < k; j++) {
                s -= a[i][j] * out[j];
            }
            out[i] = s / a[i][i];
        }
        // Any NaN or infinite coefficient makes the whole fit null.
        for (double v : out) {
            if (!JsCompat.isFinite(v)) {
                return null;
            }
        }
        return out;
    }

    /**
     * Result of matchingPursuit: the chosen candidate indices in the order they were added, and
     * the fit's coefficients with the intercept first and then one per support entry.
     */
    public static final class Pursuit {
        private final List<Integer> support;
        private final double[] coefficients;

        Pursuit(List<Integer> s, double[] c) {
            this.support = s;
            this.coefficients = c;
        }

        public List<Integer> getSupport() {
            return support;
        }

        public double[] getCoefficients() {
            return coefficients;
        }
    }

    /**
     * Matching pursuit: grow the support one column at a time, each step adding the candidate with
     * the smallest residual sum of squares, and return the first support the predicate accepts.
     *
     * @param accept predicate over (coefficients, support)
     * @return the accepted support and its coefficients, or null if none validates within maxTerms
     */
    public static Pursuit matchingPursuit(int[] rows, double[] y, double[][] candidates, int maxTerms,
            Acceptance accept) {
        // support keeps the order in which columns were added; used stops a column from being
        // picked twice.
        List<Integer> support = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (int step = 0; step < maxTerms; step++) {
            int bestIndex = -1;
            // bestRss is only read once bestCoefficients is set, so its starting value never
            // matters.
            double bestRss = 0;
            double[] bestCoefficients = null;
            for (int c = 0; c < candidates.length; c++) {
                if (used.contains(c)) {
                    continue;
                }
                // The trial holds the current support followed by candidate c, so coefficient i +
                // 1 belongs to trial[i].
                double[][] trial = new double[support.size() + 1][];
                for (int i = 0; i < support.size(); i++) {
                    trial[i] = candidates[support.get(i)];
                }
                trial[support.size()] = candidates[c];
                // Each trial is a full refit, not an update of the previous fit.
                double[] coefficients = leastSquares(rows, y, trial);
                if (coefficients == null) {
                    continue;
                }
                // The residual sum of squares is taken over the same rows the fit used.
                double rss = 0;
                for (int r : rows) {
                    double pred = coefficients[0];
                    for (int i = 0; i < trial.length; i++) {
                        pred += coefficients[i + 1] * trial[i][r];
                    }
                    double e = y[r] - pred;
                    rss += e * e;
                }
                // Strict less-than means a tie keeps the lower candidate index.
                if (bestCoefficients == null || rss < bestRss) {
                    bestIndex = c;
                    bestRss = rss;
                    bestCoefficients = coefficients;
                }
            }
            // If no unused candidate gives a valid fit (all used or all singular), the pursuit
            // stops with null.
            if (bestCoefficients == null) {
                return null;
            }
            support.add(bestIndex);
            used.add(bestIndex);
            if (accept.accept(bestCoefficients, support)) {
                return new Pursuit(support, bestCoefficients);
            }
        }
        // Also reached at once when maxTerms is zero or negative.
        return null;
    }
}
