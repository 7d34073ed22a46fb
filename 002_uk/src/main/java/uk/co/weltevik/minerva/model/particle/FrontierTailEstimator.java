package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Probability;

import java.util.Arrays;

/**
 * Tail estimation for degenerate frontier histories.
 *
 * <p>Estimation chain:</p>
 * <ol>
 *   <li>Fit a normal tail from the sample mean and standard deviation
 *       (a zero spread gives 0 or 1 depending on which side of c the
 *       mean lies).</li>
 *   <li>If the normal tail at the empirical 99% (or 1%) quantile is
 *       below 0.5%, the data are treated as heavy-tailed and a
 *       generalised Pareto tail is fitted above the 90% quantile by
 *       method of moments (values are negated for lower tails). When
 *       that fit is unavailable the normal tail is kept.</li>
 * </ol>
 */
public final class FrontierTailEstimator {

    /**
     * Fewer excesses than this give an unstable moment fit, so gpdTail and gpdShape return NaN.
     */
    private static final int MIN_EXCEEDANCES = 40;
    private static final double POT_QUANTILE = 0.90;

    private FrontierTailEstimator() {}

    /**
     * Normal tail probability from the sample mean and standard
     * deviation. NaN for fewer than two samples; with zero spread,
     * 1 or 0 depending on whether the mean lies beyond c.
     *
     * @param samples frontier observations
     * @param c       threshold
     * @param upper   if true, estimate P(X &gt; c); else P(X &lt; c)
     */
    public static double gaussianTail(double[] samples, double c, boolean upper) {
        final int n = samples.length;
        if (n < 2) {
            return Double.NaN;
        }
        double mean = 0.0;
        for (final double v : samples) {
            mean += v;
        }
        mean /= n;
        double s2 = 0.0;
        for (final double v : samples) {
            final double d = v - mean;
            s2 += d * d;
        }
        // Sample variance with n - 1; n >= 2 is guaranteed above, so the divisor is never zero.
        s2 /= (n - 1);
        final double sd = Math.sqrt(s2);
        // Also catches a NaN sd: with no spread the distribution is a point mass at the mean, so
        // the tail is 0 or 1.
        if (!(sd > 0.0)) {
            return ((upper ? mean > c : mean < c)) ? 1.0 : 0.0;
        }
        final double z = (c - mean) / sd;
        // P(X > c) = Phi(-z) and P(X < c) = Phi(z), with z = (c - mean) / sd.
        final double p = upper ? Probability.normal(-z)
                : Probability.normal(z);
        return clamp01(p);
    }

    /**
     * Fit a generalised Pareto tail above the 90% quantile and return
     * the estimated exceedance probability, or NaN when the sample
     * gives no foothold (fewer than 80 points, c not beyond the
     * threshold, fewer than 40 exceedances, non-positive variance or
     * mean of the excesses, or degenerate estimates).
     *
     * <p>Values are negated for lower tails so the formula is always the
     * upper-tail one.</p>
     */
    public static double gpdTail(double[] samples, double c, boolean upper) {
        final int n = samples.length;
        // 80 samples is the smallest size at which the top 10% can reach the 40-exceedance minimum
        // above u.
        if (n < 80) {
            return Double.NaN;
        }
        // Negating turns a lower tail into an upper one: P(X < c) = P(-X > -c), so the threshold
        // is negated too.
        final double[] v = upper ? samples.clone()
                : negate(samples);
        final double cc = upper ? c : -c;

        final double[] sorted = v.clone();
        Arrays.sort(sorted);
        final double u = quantile(sorted, POT_QUANTILE);
        if (cc <= u) {
            return Double.NaN;           // threshold inside the bulk; not POT's domain
        }
        int ne = 0;
        for (final double x : v) {
            if (x > u) {
                ne++;
            }
        }
        if (ne < MIN_EXCEEDANCES) {
            return Double.NaN;           // too few exceedances for a stable fit
        }

        final double[] y = new double[ne];
        int k = 0;
        for (final double x : v) {
            if (x > u) {
                y[k++] = x - u;
            }
        }
        double m = 0.0;
        for (final double yy : y) {
            m += yy;
        }
        m /= ne;
        double s2 = 0.0;
        for (final double yy : y) {
            final double d = yy - m;
            s2 += d * d;
        }
        s2 /= (ne - 1);
        if (!(s2 > 0.0 && m > 0.0)) {
            return Double.NaN;           // no spread above the threshold, nothing to fit
        }

        // Method-of-moments GPD fit from the excess mean m and variance s2: xi = (1 - m^2/s2)/2
        // and beta = m(1 + m^2/s2)/2. For example m = 1, s2 = 2 gives xi = 0.25 and beta = 0.75.
        final double xi = 0.5 * (1.0 - m * m / s2);
        final double beta = 0.5 * m * (1.0 + m * m / s2);
        if (!(beta > 0.0)) {
            return Double.NaN;
        }

        // zeta is the empirical chance of exceeding u, so the result is P(X > u) times the GPD
        // survival of the excess cc - u.
        final double zeta = (double) ne / n;
        final double t = 1.0 + xi * (cc - u) / beta;
        final double tail;
        // Near xi = 0 the GPD survival tends to exp(-y/beta); using that avoids the unstable
        // pow(t, -1/xi).
        if (Math.abs(xi) < 1e-8) {
            tail = zeta * Math.exp(-(cc - u) / beta);
        } else if (t <= 0.0) {
            // Beyond the fitted finite endpoint (xi < 0): no mass there.
            tail = xi < 0.0 ? 0.0 : Double.NaN;
        } else {
            tail = zeta * Math.pow(t, -1.0 / xi);
        }
        return Double.isNaN(tail) ? Double.NaN : clamp01(tail);
    }

    /**
     * The fitted GPD shape parameter (xi &gt; 0 = heavy tail, xi &lt; 0 =
     * finite endpoint), method-of-moments above the 90% quantile.
     * NaN when there are fewer than 80 samples, fewer than 40
     * exceedances or no spread above the threshold.
     *
     * @param upper fit the upper tail when true, the lower tail
     *              (values negated) otherwise
     */
    public static double gpdShape(double[] samples, boolean upper) {
        final int n = samples.length;
        if (n < 80) {
            return Double.NaN;
        }
        final double[] v = upper ? samples.clone()
                : negate(samples);
        final double[] sorted = v.clone();
        Arrays.sort(sorted);
        final double u = quantile(sorted, POT_QUANTILE);
        int ne = 0;
        for (final double x : v) {
            if (x > u) {
                ne++;
            }
        }
        if (ne < MIN_EXCEEDANCES) {
            return Double.NaN;
        }
        final double[] y = new double[ne];
        int k = 0;
        for (final double x : v) {
            if (x > u) {
                y[k++] = x - u;
            }
        }
        double m = 0.0;
        for (final double yy : y) {
            m += yy;
        }
        m /= ne;
        double s2 = 0.0;
        for (final double yy : y) {
            final double d = yy - m;
            s2 += d * d;
        }
        s2 /= (ne - 1);
        if (!(s2 > 0.0)) {
            return Double.NaN;
        }
        return 0.5 * (1.0 - m * m / s2);
    }

    /**
     * The chain's analytic answer: GPD when the data look heavy-tailed
     * (normal tail at the empirical 99%/1% quantile below 0.5%) and the
     * fit succeeds, normal otherwise.
     */
    public static double analyticTail(double[] samples, double c, boolean upper) {
        final double g = gaussianTail(samples, c, upper);
        // Below 80 samples no GPD fit is possible, so the normal answer is final.
        if (samples.length < 80) {
            return g;
        }
        final double[] sorted = samples.clone();
        Arrays.sort(sorted);
        // Heavy-tail test: the normal tail at the empirical 99% / 1%
        // quantile should be about 1%; far less means heavier data.
        final double q = upper ? quantile(sorted, 0.99)
                : quantile(sorted, 0.01);
        final double gAtQ = gaussianTail(samples, q, upper);
        // A NaN normal tail at q counts as not heavy, so the chain keeps the normal answer.
        final boolean heavy = !Double.isNaN(gAtQ) && gAtQ < 0.005;
        if (heavy) {
            final double gpd = gpdTail(samples, c, upper);
            if (!Double.isNaN(gpd)) {
                return gpd;
            }
        }
        return g;
    }

    private static double[] negate(double[] a) {
        final double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = -a[i];
        }
        return r;
    }

    private static double quantile(double[] sorted, double q) {
        final int n = sorted.length;
        if (n == 0) {
            return Double.NaN;
        }
        if (n == 1) {
            return sorted[0];
        }
        // Linear interpolation between order statistics at position q(n - 1); for example n = 101
        // and q = 0.9 gives index 90 exactly.
        final double idx = q * (n - 1);
        final int lo = (int) Math.floor(idx);
        final double frac = idx - lo;
        return (lo + 1 < n)
                ? sorted[lo] + frac * (sorted[lo + 1] - sorted[lo])
                : sorted[n - 1];
    }

    private static double clamp01(double p) {
        return p < 0.0 ? 0.0 : (p > 1.0 ? 1.0 : p);
    }
}
