package uk.co.weltevik.minerva.model.hypothesis;

import java.util.HashMap;
import java.util.function.DoubleUnaryOperator;
import java.util.function.LongToDoubleFunction;

import org.json.JSONObject;

import uk.co.weltevik.minerva.model.particle.ForwardSampler;

/**
 * Exact predictive checks for simple summary statistics: for each posterior draw the
 * distribution of the summary under that draw's plug-in predictive is built
 * analytically, and the draws are mixed into a two-sided p-value and a quantile band.
 * Every builder returns null where no exact form applies.
 */
final class ExactChecks {

    private ExactChecks() {}

    /** Upper bound on the accumulated convolution work of the exact paths; beyond it
     *  {@link #check} returns null. */
    static final double WORK_BUDGET = 3e8;

    /** Per-target family names, integer flags and parameters; {@code a[k][i]} holds
     *  the parameters of target i under draw k. */
    static final class Rows {
        final String[] fam;
        final boolean[] integer;
        final double[][][] a;

        Rows(String[] fam, boolean[] integer, double[][][] a) {
            this.fam = fam;
            this.integer = integer;
            this.a = a;
        }

        int n() {
            return fam.length;
        }

        int m() {
            return a.length;
        }

        /** Builds rows from per-target parameters {@code par[i][k]}; null if any target
         *  or draw is missing or the draw counts differ. */
        static Rows ofTargets(String[] fam, double[][][] par, boolean[] integer) {
            if (fam == null || par == null || fam.length == 0
                    || par.length < fam.length || par[0] == null) {
                return null;
            }
            int n = fam.length;
            int m = par[0].length;
            double[][][] a = new double[m][n][];
            for (int i = 0; i < n; i++) {
                if (fam[i] == null || par[i] == null || par[i].length != m) {
                    return null;
                }
                for (int k = 0; k < m; k++) {
                    if (par[i][k] == null) {
                        return null;
                    }
                    a[k][i] = par[i][k];
                }
            }
            return new Rows(fam.clone(), integer, a);
        }
    }

    /** The summary for statistic {@code s} observed at t, or null where no exact form applies. */
    static JSONObject check(int s, String statistic, double t, Rows rows) {
        if (rows == null || rows.n() == 0 || !Double.isFinite(t)) {
            return null;
        }
        int m = rows.m();
        Dist[] d = new Dist[m];
        long[] work = new long[]{0};
        for (int k = 0; k < m; k++) {
            d[k] = dist(s, rows, k, work);
            // The work counter is shared across draws, so the budget limits the whole check and
            // not a single draw.
            if (d[k] == null || work[0] > WORK_BUDGET) {
                return null;
            }
            // The quantile search uses only d[0]'s representation. Every draw must therefore be
            // continuous, or a lattice with the same scale and shift.
            if (k > 0 && !sameKind(d[0], d[k])) {
                return null;
            }
        }
        return ofDists(statistic, t, d);
    }

    /** Mixes the per-draw distributions at t: two-sided p from the mean lower and upper
     *  tails, and the 2.5%, 50% and 97.5% quantiles of the mixture. */
    static JSONObject ofDists(String statistic, double t, Dist[] d) {
        if (d == null || d.length == 0 || !Double.isFinite(t)) {
            return null;
        }
        int m = d.length;
        double le = 0;
        double ge = 0;
        for (Dist x : d) {
            le += x.cdf(t);
            ge += x.ge(t);
        }
        le /= m;
        ge /= m;
        // Twice the smaller tail, clipped to [0, 1]. Both tails include the observed value, so on
        // a lattice le + ge can exceed 1.
        double p = Math.max(0.0, Math.min(1.0, 2.0 * Math.min(ge, le)));
        return new JSONObject()
                .put("statistic", statistic).put("observed", t)
                .put("lo", quantile(d, 0.025, t))
                .put("median", quantile(d, 0.5, t))
                .put("hi", quantile(d, 0.975, t))
                .put("p", p).put("exact", true);
    }

    private static boolean sameKind(Dist a, Dist b) {
        // Both arguments are known to be Cont or Lattice, so the cast on the non-Cont branch
        // holds.
        if (a instanceof Cont) {
            return b instanceof Cont;
        }
        return b instanceof Lattice
                && ((Lattice) a).scale == ((Lattice) b).scale
                && ((Lattice) a).shift == ((Lattice) b).shift;
    }

    private static double mixCdf(Dist[] d, double x) {
        double s = 0;
        for (Dist v : d) {
            s += v.cdf(x);
        }
        return s / d.length;
    }

    /** Mixture quantile: the smallest point whose mixture CDF reaches q, bracketed by
     *  doubling out from {@code from} and then bisected. Lattice brackets stop growing
     *  at 2^50 steps. */
    static double quantile(Dist[] d, double q, double from) {
        if (d[0] instanceof Lattice) {
            Lattice l = (Lattice) d[0];
            // Starts both bracket ends at the lattice index nearest the observed value.
            long j = Math.round((from - l.shift) / l.scale);
            long step = 1;
            long a = j, b = j;
            // Walks left by doubling steps until the mixture CDF falls below q, so the bisection
            // below has a lower bound with CDF < q.
            while (mixCdf(d, l.shift + l.scale * a) >= q && step < (1L << 50)) {
                a = j - step;
                step *= 2;
            }
            step = 1;
            while (mixCdf(d, l.shift + l.scale * b) < q && step < (1L << 50)) {
                b = j + step;
                step *= 2;
            }
            // The left walk stopped at the 2^50 cap with the CDF still >= q. The lowest point
            // probed is returned as the quantile.
            if (mixCdf(d, l.shift + l.scale * a) >= q) {
                return l.shift + l.scale * a;
            }
            while (b - a > 1) {
                long mid = a + (b - a) / 2;
                if (mixCdf(d, l.shift + l.scale * mid) >= q) {
                    b = mid;
                } else {
                    a = mid;
                }
            }
            // b always has CDF >= q and a has CDF < q, so b is the smallest lattice point that
            // reaches q.
            return l.shift + l.scale * b;
        }
        // The first step is relative to |from|, with a floor of 1e-9 so that from = 0 still moves.
        // 200 doublings give the bracket a very wide reach.
        double step = Math.max(Math.abs(from) * 1e-3, 1e-9);
        double a = from, b = from;
        for (int it = 0; it < 200 && mixCdf(d, a) >= q; it++) {
            a = from - step;
            step *= 2;
        }
        step = Math.max(Math.abs(from) * 1e-3, 1e-9);
        for (int it = 0; it < 200 && mixCdf(d, b) < q; it++) {
            b = from + step;
            step *= 2;
        }
        // Stops at a relative width of 1e-10, floored at 1e-6 in absolute terms for b near 0, or
        // after 200 halvings.
        for (int it = 0; it < 200 && b - a > 1e-10 * Math.max(1e-6, Math.abs(b)); it++) {
            double mid = 0.5 * (a + b);
            if (mixCdf(d, mid) >= q) {
                b = mid;
            } else {
                a = mid;
            }
        }
        return 0.5 * (a + b);
    }

    /** Parameter i of a, or NaN if absent. */
    private static double get(double[] a, int i) {
        return a == null || i >= a.length ? Double.NaN : a[i];
    }

    /** The distribution of statistic {@code s} under draw {@code k}, or null. */
    static Dist dist(int s, Rows rows, int k, long[] work) {
        int n = rows.n();
        double[][] a = rows.a[k];
        String f0 = rows.fam[0];
        boolean same = true;
        for (int i = 1; i < n; i++) {
            same &= f0.equals(rows.fam[i]);
        }
        switch (s) {
            case 0:
                return same ? meanDist(f0, a, n, rows, work) : null;
            case 1: {
                // sample standard deviation of Normal targets with a common variance:
                // scaled non-central chi-square
                if (!same || !"Normal".equals(f0) || n < 2) {
                    return null;
                }
                // The first target's variance is the reference. Every other target must match it
                // to a relative 1e-12.
                double v = get(a[0], 1);
                double mb = 0;
                for (int i = 0; i < n; i++) {
                    if (!(get(a[i], 1) > 0) || !Double.isFinite(get(a[i], 0))
                            || Math.abs(get(a[i], 1) - v) > 1e-12 * v) {
                        return null;
                    }
                    mb += a[i][0];
                }
                mb /= n;
                double lam = 0;
                for (int i = 0; i < n; i++) {
                    // Non-centrality is the sum of squared deviations of the means from their
                    // average, divided by the shared variance.
                    lam += (a[i][0] - mb) * (a[i][0] - mb) / v;
                }
                final double df = n - 1;
                final double nc = lam;
                final double var = v;
                // If S is the sample sd, then (n-1)S^2/v is noncentral chi-square with n-1 degrees
                // of freedom. P(S <= x) therefore maps through df*x^2/var.
                return new Cont(x -> x <= 0 ? 0.0
                        : 1.0 - ncChi2Upper(df, nc, df * x * x / var),
                        x -> x <= 0 ? 1.0 : ncChi2Upper(df, nc, df * x * x / var));
            }
            case 2:
            case 3: {
                // minimum (s == 2) or maximum (s == 3) of independent targets, from the
                // product of the per-target CDFs
                boolean allCount = true;
                boolean anyCount = false;
                for (int i = 0; i < n; i++) {
                    boolean c = ExactPredictive.isCount(rows.fam[i]);
                    allCount &= c;
                    anyCount |= c;
                    if (!c && rows.integer != null && rows.integer[i]) {
                        // integer-valued target under a continuous family
                        return null;
                    }
                    // Only checks that the family and parameters are supported. The value at 0 is
                    // not used.
                    if (ExactPredictive.belowEqual(rows.fam[i], a[i], 0, false) == null) {
                        return null;
                    }
                }
                if (anyCount && !allCount) {
                    // mixed count and continuous targets have no exact form here
                    return null;
                }
                boolean max = (s == 3);
                return allCount
                        ? new Lattice(j -> {
                            double prod = 1;
                            for (int i = 0; i < n; i++) {
                                double le = ExactPredictive.belowEqual(rows.fam[i], a[i], j + 1, false)[0];
                                // For the max, P(max <= x) is the product of the CDFs. For the
                                // min, P(min > x) is the product of the upper tails, and its
                                // complement is taken at the end.
                                prod *= max ? le : 1 - le;
                            }
                            return max ? prod : 1 - prod;
                        }, 1, 0)
                        : new Cont(x -> {
                            double prod = 1;
                            for (int i = 0; i < n; i++) {
                                double cdf = ExactPredictive.belowEqual(rows.fam[i], a[i], x, false)[0];
                                prod *= max ? cdf : 1 - cdf;
                            }
                            return max ? prod : 1 - prod;
                        }, null);
            }
            case 4: {
                // count of targets hitting the zero atom: a sum of independent Bernoullis
                double[] pz = new double[n];
                boolean eq = true;
                for (int i = 0; i < n; i++) {
                    double[] be = ExactPredictive.belowEqual(rows.fam[i], a[i], 0,
                            rows.integer != null && rows.integer[i]);
                    if (be == null || (!ExactPredictive.isCount(rows.fam[i])
                            && rows.integer != null && rows.integer[i])) {
                        return null;
                    }
                    // be[1] is used as the probability of the zero atom for target i.
                    pz[i] = be[1];
                    // All Bernoulli probabilities equal (within 1e-15) reduce to a single
                    // Binomial(n, p), which avoids an O(n^2) convolution.
                    eq &= Math.abs(pz[i] - pz[0]) <= 1e-15;
                }
                if (eq) {
                    double p = pz[0];
                    return new Lattice(j -> j < 0 ? 0.0 : (j >= n ? 1.0 : binomialCdf(n, p, j)), 1, 0);
                }
                // Charges about n^2/2 for the n successive Bernoulli convolutions, whose lengths
                // grow from 1 to n+1.
                work[0] += (long) n * n / 2;
                double[] pmf = new double[]{1};
                for (double p : pz) {
                    pmf = convolveBernoulli(pmf, p);
                }
                // Index j on this lattice is a count of j zero hits.
                return fromPmf(pmf, 1, 0);
            }
            default:
                return null;
        }
    }

    /** Distribution of the arithmetic mean of the n targets under one draw, or null. */
    private static Dist meanDist(String fam, double[][] a, int n, Rows rows,
            long[] work) {
        for (int i = 0; i < n; i++) {
            if (a[i] == null) {
                return null;
            }
        }
        boolean integerContinuous = false;
        if (rows.integer != null) {
            for (int i = 0; i < n; i++) {
                // Any target flagged integer under a non-count family rules out the exact mean.
                integerContinuous |= rows.integer[i] && !ExactPredictive.isCount(fam);
            }
        }
        if (integerContinuous) {
            // integer-valued targets under a continuous family are not handled exactly
            return null;
        }
        switch (fam) {
            case "Normal": {
                double m = 0, v = 0;
                for (double[] r : a) {
                    if (!(get(r, 1) >= 0) || !Double.isFinite(get(r, 0))) {
                        return null;
                    }
                    m += r[0];
                    v += r[1];
                }
                double mu = m / n;
                // The variance of the mean is the sum of variances over n^2. With n = 4 and each
                // variance 1, sd = 2/4 = 0.5.
                double sd = Math.sqrt(v) / n;
                if (!(sd > 0)) {
                    return null;
                }
                return new Cont(x -> phi((x - mu) / sd), x -> phi((mu - x) / sd));
            }
            case "Poisson": {
                // the sum of independent Poissons is Poisson with the summed rate
                double L = 0;
                for (double[] r : a) {
                    if (!(get(r, 0) >= 0)) {
                        return null;
                    }
                    L += r[0];
                }
                double lam = L;
                return new Lattice(j -> j < 0 ? 0.0
                        : (lam == 0 ? 1.0 : ClassicalTests.gammaQ(j + 1, lam)), 1.0 / n, 0);
            }
            case "Binomial": {
                long N = 0;
                double p0 = get(a[0], 1);
                boolean eq = true;
                for (double[] r : a) {
                    double p = get(r, 1);
                    if (!(p >= 0) || !(p <= 1) || !(r[0] >= 0)) {
                        return null;
                    }
                    // Trial counts are rounded to whole numbers, so fractional sizes are treated
                    // as the nearest integer.
                    N += Math.round(r[0]);
                    eq &= Math.abs(p - p0) <= 1e-15;
                }
                final long NN = N;
                if (eq) {
                    return new Lattice(j -> j < 0 ? 0.0
                            : (j >= NN ? 1.0 : binomialCdf(NN, p0, j)), 1.0 / n, 0);
                }
                double[] pmf = new double[]{1};
                long cum = 0;
                for (double[] r : a) {
                    int ni = (int) Math.round(r[0]);
                    // Before each step, adds the cost of convolving the accumulated pmf, length
                    // cum+1, with the next one, length ni+1. The check aborts once the budget is
                    // exceeded.
                    work[0] += (cum + 1) * (ni + 1L);
                    if (work[0] > WORK_BUDGET) {
                        return null;
                    }
                    pmf = convolve(pmf, binomialPmf(ni, r[1]));
                    cum += ni;
                }
                return fromPmf(pmf, 1.0 / n, 0);
            }
            case "Gamma": {
                double sh = 0, sc = get(a[0], 1);
                for (double[] r : a) {
                    if (!(get(r, 0) > 0) || !(get(r, 1) > 0)
                            || Math.abs(r[1] - sc) > 1e-12 * sc) {
                        return null;
                    }
                    sh += r[0];
                }
                double[] g = new double[]{sh, sc};
                // With a shared scale, the sum is Gamma(sum of shapes, scale). The mean at x is
                // the sum at n*x.
                return new Cont(x -> x <= 0 ? 0.0 : ForwardSampler.familyCdf("Gamma", g, n * x),
                        x -> x <= 0 ? 1.0 : ClassicalTests.gammaQ(g[0], n * x / g[1]));
            }
            case "Exponential": {
                // the sum of n Exponentials with a shared rate is Gamma(n, 1/rate)
                double rate = get(a[0], 0);
                for (double[] r : a) {
                    if (!(get(r, 0) > 0) || Math.abs(r[0] - rate) > 1e-12 * rate) {
                        return null;
                    }
                }
                double[] g = new double[]{n, 1.0 / rate};
                return new Cont(x -> x <= 0 ? 0.0 : ForwardSampler.familyCdf("Gamma", g, n * x),
                        x -> x <= 0 ? 1.0 : ClassicalTests.gammaQ(g[0], n * x / g[1]));
            }
            case "NegativeBinomial": {
                // shared p: sum of n NBs = NB(sum of sizes, same p)
                double sz = 0, p = get(a[0], 1);
                for (double[] r : a) {
                    if (!(get(r, 0) > 0) || !(get(r, 1) > 0) || !(r[1] <= 1)
                            || Math.abs(r[1] - p) > 1e-15) {
                        return null;
                    }
                    sz += r[0];
                }
                double[] nb = new double[]{sz, p};
                return new Lattice(j -> j < 0 ? 0.0
                        : ExactPredictive.discreteBelowEqual("NegativeBinomial", nb, j + 1)[0], 1.0 / n, 0);
            }
            case "Geometric": {
                // shared p: the sum is a NegativeBinomial(n, p) shifted to start at n
                double p = get(a[0], 0);
                for (double[] r : a) {
                    if (!(get(r, 0) > 0) || !(r[0] <= 1) || Math.abs(r[0] - p) > 1e-15) {
                        return null;
                    }
                }
                double[] nb = new double[]{n, p};
                // Each Geometric here starts at 1, so the sum is at least n. Its failures beyond
                // n, j - n, follow NB(n, p).
                return new Lattice(j -> j < n ? 0.0
                        : ExactPredictive.discreteBelowEqual("NegativeBinomial", nb, j - n + 1)[0], 1.0 / n, 0);
            }
            default:
                return null;
        }
    }

    /* --- CDF shapes --- */
    private static double phi(double z) {
        return z < 0 ? ClassicalTests.normalUpper(-z) : 1.0 - ClassicalTests.normalUpper(z);
    }

    /** P(X <= j), X ~ Binomial(N, p) --- regularized incomplete beta (exact). */
    static double binomialCdf(long N, double p, long j) {
        // p <= 0 is a point mass at 0, and p >= 1 is a point mass at N. Under the callers' j < N,
        // that mass lies above j.
        if (p <= 0) {
            return 1.0;
        }
        if (p >= 1) {
            return 0.0;
        }
        // Uses the identity P(X <= j) = 1 - I_p(j+1, N-j). The callers only pass 0 <= j < N.
        return 1.0 - ClassicalTests.incBeta(j + 1, N - j, p);
    }

    static double[] binomialPmf(int n, double p) {
        double[] out = new double[n + 1];
        if (p <= 0) {
            out[0] = 1;
            return out;
        }
        if (p >= 1) {
            out[n] = 1;
            return out;
        }
        for (int k = 0; k <= n; k++) {
            // Computed in log space so that large n does not overflow choose(n, k) or underflow
            // p^k.
            out[k] = Math.exp(ClassicalTests.logChoose(n, k) + k * Math.log(p)
                    + (n - k) * Math.log1p(-p));
        }
        return out;
    }

    static double[] convolve(double[] a, double[] b) {
        double[] o = new double[a.length + b.length - 1];
        for (int i = 0; i < a.length; i++) {
            // Skips zero entries. This is common after degenerate p, so it saves the inner loop.
            if (a[i] != 0) {
                for (int j = 0; j < b.length; j++) {
                    o[i + j] += a[i] * b[j];
                }
            }
        }
        return o;
    }

    static double[] convolveBernoulli(double[] a, double p) {
        double[] o = new double[a.length + 1];
        for (int i = 0; i < a.length; i++) {
            o[i] += a[i] * (1 - p);
            o[i + 1] += a[i] * p;
        }
        return o;
    }

    private static Lattice fromPmf(double[] pmf, double scale, double shift) {
        double[] cum = new double[pmf.length];
        double s = 0;
        for (int j = 0; j < pmf.length; j++) {
            s += pmf[j];
            // The running sum is clipped at 1, because rounding can push it slightly above.
            cum[j] = Math.min(1.0, s);
        }
        return new Lattice(j -> j < 0 ? 0.0 : (j >= cum.length ? 1.0 : cum[(int) j]),
                scale, shift);
    }

    /** P(NCX2(df, lam) > x) = sum_{k>=0} Pois(k; lam/2) * chi2_upper(x; df + 2k), summed
     *  outward in both directions from the Poisson mode until the weights fall below 1e-18. */
    static double ncChi2Upper(double df, double lam, double x) {
        if (x <= 0) {
            return 1.0;
        }
        double h = lam / 2.0;
        final double y = x / 2.0;
        // A vanishing non-centrality reduces to the central chi-square tail, Q(df/2, x/2).
        if (!(h > 1e-300)) {
            return ClassicalTests.gammaQ(df / 2.0, y);
        }
        // Summing out from the Poisson mode starts at the largest weight, so both loops can stop
        // once the weights drop below 1e-18.
        long j0 = (long) Math.floor(h);
        double a0 = df / 2.0 + j0;
        double lw0 = -h + j0 * Math.log(h) - ClassicalTests.logGamma(j0 + 1);
        double q0 = ClassicalTests.gammaQ(a0, y);
        // g is the gamma-density term y^a e^-y / Gamma(a+1). The recurrences step Q between
        // neighbouring shapes.
        double lg0 = a0 * Math.log(y) - y - ClassicalTests.logGamma(a0 + 1);
        double s = 0;
        // downward: w_{j-1} = w_j * j/h, Q(a-1) = Q(a) - y^(a-1) e^-y / Gamma(a)
        double w = Math.exp(lw0);
        double q = q0;
        double g = Math.exp(lg0);
        for (long j = j0; j >= 0; j--) {
            // The recurrence Q(a-1) = Q(a) - g can go slightly negative from cancellation, so the
            // value is clamped at 0.
            s += w * Math.max(q, 0.0);
            // Stops once the weights are negligible below the mode, or at j = 0.
            if ((w < 1e-18 && j < j0) || j == 0) {
                break;
            }
            double a = df / 2.0 + j;
            g = g * a / y;
            q -= g;
            w *= (double) j / h;
        }
        // upward: w_{j+1} = w_j * h/(j+1), Q(a+1) = Q(a) + y^a e^-y / Gamma(a+1)
        w = Math.exp(lw0);
        q = q0;
        g = Math.exp(lg0);
        for (long j = j0 + 1; ; j++) {
            q += g;
            g *= y / (df / 2.0 + j);
            w *= h / j;
            s += w * Math.min(q, 1.0);
            // Requires j past the mean h, so the loop does not break on small weights still rising
            // toward the mode.
            if (w < 1e-18 && j > h) {
                break;
            }
        }
        // Clamped, because the truncated sums and rounding can leave the result just outside [0,
        // 1].
        return Math.max(0.0, Math.min(1.0, s));
    }

    /** Distribution of a summary statistic under one draw. */
    interface Dist {

        double cdf(double x);

        /** P(T >= x). */
        double ge(double x);
    }

    /** Continuous distribution given by its CDF and, optionally, a separate upper tail
     *  (otherwise 1 - cdf). */
    static final class Cont implements Dist {

        final DoubleUnaryOperator F;
        final DoubleUnaryOperator S;

        Cont(DoubleUnaryOperator F, DoubleUnaryOperator S) {
            this.F = F;
            this.S = S;
        }

        public double cdf(double x) {
            return F.applyAsDouble(x);
        }

        public double ge(double x) {
            return S != null ? S.applyAsDouble(x) : 1.0 - F.applyAsDouble(x);
        }
    }

    /** Discrete distribution on scale*j + shift, given by its CDF at each lattice index j;
     *  values are memoized per j. */
    static final class Lattice implements Dist {

        final LongToDoubleFunction cdfJ;
        final double scale;
        final double shift;

        Lattice(LongToDoubleFunction f, double scale, double shift) {
            HashMap<Long, Double> memo = new HashMap<>();
            // Memoizes the CDF per lattice index, so repeated quantile probes at the same j cost
            // one evaluation. The map is not synchronized, so one Lattice must not be shared
            // across threads.
            this.cdfJ = j -> memo.computeIfAbsent(j, f::applyAsDouble);
            this.scale = scale;
            this.shift = shift;
        }

        public double cdf(double x) {
            // Index of the largest lattice point <= x. The 1e-9 slack keeps an x that lies on a
            // point, such as 0.1*3 against scale 0.1, from rounding down to the point below.
            return cdfJ.applyAsDouble((long) Math.floor((x - shift) / scale + 1e-9));
        }

        public double ge(double x) {
            // P(T >= x) is 1 - P(T <= j-1), with j the smallest lattice index >= x. For example,
            // with scale 1/2, shift 0 and x = 1.0, j = 2 and the result is 1 - cdfJ(1).
            return 1.0 - cdfJ.applyAsDouble((long) Math.ceil((x - shift) / scale - 1e-9) - 1);
        }
    }
}
