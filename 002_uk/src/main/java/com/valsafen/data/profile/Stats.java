package com.valsafen.data.profile;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valsafen.learning.structure.causal.Statistics;

import uk.co.weltevik.minerva.util.helpers.CorrelationUtil;

/**
 * The statistics the profiler and charts rest on: moments and quantiles, correlations and their
 * tests, contingency tables, false-discovery control and correlograms.
 */
public final class Stats {

    private Stats() {
    }

    /** An ascending copy. */
    public static double[] sorted(double[] values) {
        double[] s = values.clone();
        Arrays.sort(s);
        return s;
    }

    public static double mean(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        // An empty array gives NaN (0 / 0).
        return sum / values.length;
    }

    /** Sample standard deviation (n - 1); 0 under two values. */
    public static double sd(double[] values, double mean) {
        if (values.length < 2) {
            return 0;
        }
        double ss = 0;
        for (double v : values) {
            ss += (v - mean) * (v - mean);
        }
        return Math.sqrt(ss / (values.length - 1));
    }

    /** The p-quantile (0..1) of ascending values, linear between order statistics; NaN when empty. */
    public static double quantileSorted(double[] sorted, double p) {
        int n = sorted.length;
        if (n == 0) {
            return Double.NaN;
        }
        // The position h is clamped to 0..n-1. For n = 5 and p = 0.3, h = 1.2, giving sorted[1] +
        // 0.2 * (sorted[2] - sorted[1]).
        double h = (n - 1) * Math.max(0, Math.min(1, p));
        int lo = (int) Math.floor(h);
        // At p = 1, lo is n - 1 and the last value is returned as is.
        return lo + 1 < n ? sorted[lo] + (sorted[lo + 1] - sorted[lo]) * (h - lo) : sorted[lo];
    }

    public static double median(double[] values) {
        return quantileSorted(sorted(values), 0.5);
    }

    /** Central moment of order k. */
    private static double moment(double[] values, double mean, int k) {
        double s = 0;
        for (double v : values) {
            s += Math.pow(v - mean, k);
        }
        // Divided by n, not n - 1.
        return s / values.length;
    }

    /** Skewness m3 / m2^1.5; 0 for constant values. */
    public static double skewness(double[] values) {
        double m = mean(values);
        double m2 = moment(values, m, 2);
        return m2 > 0 ? moment(values, m, 3) / Math.pow(m2, 1.5) : 0;
    }

    /** Excess kurtosis m4 / m2² - 3; 0 for constant values. */
    public static double kurtosis(double[] values) {
        double m = mean(values);
        double m2 = moment(values, m, 2);
        return m2 > 0 ? moment(values, m, 4) / (m2 * m2) - 3 : 0;
    }

    /** Pearson r over the shorter length; NaN for fewer than two pairs or a constant side. */
    public static double pearson(double[] x, double[] y) {
        return CorrelationUtil.pearson(x, y);
    }

    /** Spearman rho: Pearson r of the mid-ranks. */
    public static double spearman(double[] x, double[] y) {
        return CorrelationUtil.spearman(x, y);
    }

    /** Mid-ranks from 1; ties share the mean of their positions. */
    public static double[] rank(double[] values) {
        return CorrelationUtil.ranks(values);
    }

    /** At most {@code max} row indices out of {@code total}, evenly spread; all rows when they fit. */
    public static int[] thin(int total, int max) {
        // A negative max gives no rows.
        int n = Math.min(total, Math.max(0, max));
        int[] rows = new int[n];
        for (int i = 0; i < n; i++) {
            // The long product keeps i * total from overflowing int. For total 10 and max 4 the
            // rows are 0, 2, 5, 7.
            rows[i] = (int) ((long) i * total / n);
        }
        return rows;
    }

    /**
     * Fisher's z test of a (partial) correlation r over n rows with k variables held fixed:
     * {z, two-sided p}. With n - k - 3 under 1 nothing can be told: {0, 1}.
     */
    public static double[] fisherZ(double r, int n, int k) {
        double dof = n - k - 3;
        if (dof < 1) {
            return new double[] {0, 1};
        }
        // Clamped so that r = ±1 gives an infinite z and p = 0 rather than NaN.
        double rc = Math.max(-1, Math.min(1, r));
        double z = 0.5 * Math.log((1 + rc) / (1 - rc)) * Math.sqrt(dof);
        // erfc(|z| / √2) equals 2(1 - Φ(|z|)), the two-sided p.
        return new double[] {z, erfc(Math.abs(z) / Math.sqrt(2))};
    }

    /** The smallest |r| that is significant at alpha (two-sided) over n rows with k held fixed. */
    public static double detectableR(int n, double alpha, int k) {
        double dof = n - k - 3;
        // The test run backwards. For n = 103, k = 0 and alpha = 0.05: dof is 100, 1.96 / 10 =
        // 0.196, and tanh gives about 0.194.
        return dof < 1 ? 1 : Math.tanh(normalQuantileStd(1 - alpha / 2) / Math.sqrt(dof));
    }

    /** Complementary error function (Chebyshev fit, relative error under 1.2e-7). */
    private static double erfc(double x) {
        double z = Math.abs(x);
        double t = 1 / (1 + 0.5 * z);
        double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        // For negative x, erfc(x) = 2 - erfc(-x).
        return x >= 0 ? r : 2 - r;
    }

    /** The standard normal quantile (Acklam's rational approximation, refined once). */
    public static double normalQuantileStd(double p) {
        // The negated test also sends NaN to the NaN result.
        if (!(p > 0 && p < 1)) {
            return p == 0 ? Double.NEGATIVE_INFINITY : p == 1 ? Double.POSITIVE_INFINITY : Double.NaN;
        }
        double[] a = {-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
            1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00};
        double[] b = {-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
            6.680131188771972e+01, -1.328068155288572e+01};
        double[] c = {-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
            -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00};
        double[] d = {7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
            3.754408661907416e+00};
        double x;
        // Tails below 0.02425, and above its mirror, use the q formula. The sign is flipped for
        // the upper tail.
        if (p < 0.02425 || p > 1 - 0.02425) {
            double q = Math.sqrt(-2 * Math.log(p < 0.5 ? p : 1 - p));
            x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
                    / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
            x = p < 0.5 ? x : -x;
        } else {
            double q = p - 0.5;
            double r = q * q;
            x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
                    / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
        }
        // One Halley step on Phi(x) - p.
        double e = 0.5 * erfc(-x / Math.sqrt(2)) - p;
        // e times √(2π)·exp(x²/2) is e divided by the normal density at x.
        double u = e * Math.sqrt(2 * Math.PI) * Math.exp(x * x / 2);
        return x - u / (1 + x * u / 2);
    }

    /** Counts of each pair of values, rows and columns in order of first appearance. */
    public static int[][] contingency(List<String> xs, List<String> ys) {
        Map<String, Integer> rows = new LinkedHashMap<>();
        Map<String, Integer> cols = new LinkedHashMap<>();
        int n = Math.min(xs.size(), ys.size());
        for (int i = 0; i < n; i++) {
            // Indices follow first appearance. Pairs past the end of the shorter list are ignored.
            rows.putIfAbsent(xs.get(i), rows.size());
            cols.putIfAbsent(ys.get(i), cols.size());
        }
        int[][] t = new int[rows.size()][cols.size()];
        for (int i = 0; i < n; i++) {
            t[rows.get(xs.get(i))][cols.get(ys.get(i))]++;
        }
        return t;
    }

    /** Pearson's chi-square of independence for a table of counts: {statistic, degrees of freedom}. */
    public static double[] chiSquare(int[][] table) {
        int r = table.length;
        int c = r == 0 ? 0 : table[0].length;
        double[] rowSum = new double[r];
        double[] colSum = new double[c];
        double total = 0;
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < c; j++) {
                rowSum[i] += table[i][j];
                colSum[j] += table[i][j];
                total += table[i][j];
            }
        }
        double stat = 0;
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < c; j++) {
                // Expected counts of zero, and NaN from a zero total, fail the test below and add
                // nothing.
                double e = rowSum[i] * colSum[j] / total;
                if (e > 0) {
                    stat += (table[i][j] - e) * (table[i][j] - e) / e;
                }
            }
        }
        // (r - 1)(c - 1); a 3 by 4 table gives 6.
        return new double[] {stat, Math.max(0, (r - 1) * (c - 1))};
    }

    /** Upper-tail p of a chi-square statistic; 1 when it or the degrees of freedom are not positive. */
    public static double chiSquareP(double statistic, double dof) {
        // The negated tests also return 1 for NaN.
        if (!(statistic > 0) || !(dof > 0)) {
            return 1;
        }
        return Statistics.upperIncompleteGammaRegularised(dof / 2, statistic / 2);
    }

    /** Cramér's V of two categorical columns; 0 when either has a single value. */
    public static double cramersV(List<String> xs, List<String> ys) {
        int[][] t = contingency(xs, ys);
        int k = Math.min(t.length, t.length == 0 ? 0 : t[0].length);
        int n = Math.min(xs.size(), ys.size());
        // k is the smaller table dimension. For chi-square 20, n = 100 and k = 2, V = √0.2 ≈
        // 0.447.
        return k < 2 || n == 0 ? 0 : Math.sqrt(chiSquare(t)[0] / (n * (k - 1.0)));
    }

    /** The correlation ratio eta of numbers across groups: √(between-group / total sum of squares). */
    public static double correlationRatio(double[] values, List<String> groups) {
        int n = Math.min(values.length, groups.size());
        // The grand mean covers only the first n values, the same ones grouped below.
        double grand = mean(Arrays.copyOf(values, n));
        Map<String, double[]> byGroup = new LinkedHashMap<>(); // {sum, count}
        double total = 0;
        for (int i = 0; i < n; i++) {
            double[] g = byGroup.computeIfAbsent(groups.get(i), k -> new double[2]);
            g[0] += values[i];
            g[1]++;
            total += (values[i] - grand) * (values[i] - grand);
        }
        double between = 0;
        for (double[] g : byGroup.values()) {
            between += g[1] * (g[0] / g[1] - grand) * (g[0] / g[1] - grand);
        }
        // Capped at 1 against rounding. Values with no spread give 0.
        return total > 0 ? Math.sqrt(Math.min(1, between / total)) : 0;
    }

    /** Benjamini-Hochberg q-values, in the order of the p-values given; NaN stays NaN. */
    public static double[] benjaminiHochberg(double[] p) {
        int m = p.length;
        Integer[] order = new Integer[m];
        for (int i = 0; i < m; i++) {
            order[i] = i;
        }
        // Double.compare puts NaN after every number, so NaN p-values take the top ranks. They
        // still count in m and in each rank k + 1.
        Arrays.sort(order, (a, b) -> Double.compare(p[a], p[b]));
        double[] q = new double[m];
        double min = 1;
        // Walking from the largest p keeps q monotone in p, and starting min at 1 caps q at 1. For
        // p = {0.01, 0.04, 0.03} the q-values are {0.03, 0.04, 0.04}.
        for (int k = m - 1; k >= 0; k--) {
            int i = order[k];
            if (Double.isNaN(p[i])) {
                q[i] = Double.NaN;
                continue;
            }
            min = Math.min(min, p[i] * m / (k + 1));
            q[i] = min;
        }
        return q;
    }

    /**
     * Partial correlations of every pair given all the others, from a correlation matrix: the
     * scaled negative of its inverse; null when a pivot falls under {@code tolerance} (singular).
     */
    public static double[][] partialCorrelationFromCorr(double[][] corr, double tolerance) {
        int p = corr.length;
        double[][] a = new double[p][];
        double[][] inv = new double[p][p];
        for (int i = 0; i < p; i++) {
            // Row copies, so elimination leaves the caller's matrix unchanged.
            a[i] = corr[i].clone();
            inv[i][i] = 1;
        }
        // Gauss-Jordan elimination with partial pivoting.
        for (int col = 0; col < p; col++) {
            int pivot = col;
            for (int r = col + 1; r < p; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            // The negated test also stops on a NaN pivot.
            if (!(Math.abs(a[pivot][col]) >= tolerance)) {
                return null;
            }
            // Rows are swapped in both matrices together so the inverse stays in step.
            double[] t = a[col];
            a[col] = a[pivot];
            a[pivot] = t;
            t = inv[col];
            inv[col] = inv[pivot];
            inv[pivot] = t;
            double d = a[col][col];
            for (int j = 0; j < p; j++) {
                a[col][j] /= d;
                inv[col][j] /= d;
            }
            for (int r = 0; r < p; r++) {
                double f = a[r][col];
                if (r != col && f != 0) {
                    for (int j = 0; j < p; j++) {
                        a[r][j] -= f * a[col][j];
                        inv[r][j] -= f * inv[col][j];
                    }
                }
            }
        }
        double[][] pc = new double[p][p];
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                // -P[i][j] / √(P[i][i]·P[j][j]) of the inverse P, clamped to [-1, 1] against
                // rounding.
                pc[i][j] = i == j ? 1 : Math.max(-1, Math.min(1, -inv[i][j] / Math.sqrt(inv[i][i] * inv[j][j])));
            }
        }
        return pc;
    }

    /** Autocorrelations at lags 1 .. maxLag (at most n - 1); 0 for a constant series. */
    public static double[] acf(double[] values, int maxLag) {
        int n = values.length;
        // Capped at n - 1 lags. Fewer than two values, or a negative maxLag, give an empty array.
        int lags = Math.max(0, Math.min(maxLag, n - 1));
        double m = mean(values);
        double c0 = 0;
        for (double v : values) {
            c0 += (v - m) * (v - m);
        }
        double[] out = new double[lags];
        // A series with no spread (c0 = 0) leaves every lag at 0. Each lag is divided by the full
        // sum c0, not by its overlap count.
        for (int k = 1; k <= lags && c0 > 0; k++) {
            double c = 0;
            for (int t = 0; t + k < n; t++) {
                c += (values[t] - m) * (values[t + k] - m);
            }
            out[k - 1] = c / c0;
        }
        return out;
    }

    /** Partial autocorrelations at lags 1 .. maxLag, by the Durbin-Levinson recursion. */
    public static double[] pacf(double[] values, int maxLag) {
        double[] r = acf(values, maxLag);
        double[] out = new double[r.length];
        double[] phi = new double[r.length + 1];
        for (int k = 1; k <= r.length; k++) {
            double num = r[k - 1];
            double den = 1;
            for (int j = 1; j < k; j++) {
                // r[0] holds lag 1, so r[k - j - 1] is the autocorrelation at lag k - j.
                num -= phi[j] * r[k - j - 1];
                den -= phi[j] * r[j - 1];
            }
            // A zero denominator gives 0 for this lag.
            double pk = den != 0 ? num / den : 0;
            // Cloned so the update reads only the previous step's coefficients.
            double[] next = phi.clone();
            for (int j = 1; j < k; j++) {
                next[j] = phi[j] - pk * phi[k - j];
            }
            next[k] = pk;
            phi = next;
            out[k - 1] = pk;
        }
        return out;
    }
}
