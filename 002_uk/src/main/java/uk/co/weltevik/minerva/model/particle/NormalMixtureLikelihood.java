package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Particle-resolved likelihood for a finite Normal mixture node. The mixture
 * parameters (shares w, locations mu, scales s) come from the node's parents,
 * so the data density {@code p(y|theta) = sum_k w_k N(y; mu_k, s_k)} is
 * evaluated per particle.
 *
 * <ul>
 * <li><b>Observed value</b>: {@code y_i ~ sum_k w_k N(mu_k, s_k)}.</li>
 * <li><b>Censored row</b> ({@code NaN} value with a {@code lo}/{@code hi}
 *     range): the row's likelihood is the mass the mixture places on the
 *     interval, {@code sum_k w_k [Phi((hi-mu_k)/s_k) - Phi((lo-mu_k)/s_k)]}.</li>
 * <li><b>Unobserved</b> ({@code NaN} with no range): the row is skipped.</li>
 * </ul>
 *
 * <p>Invalid parameter vectors (missing, negative or non-finite values,
 * non-positive scales, non-positive share total) give a log-likelihood of
 * {@code -Inf}.</p>
 */
public final class NormalMixtureLikelihood implements SeriesModels.Model {

    static final String K = "__mk";          // internal constant: component count
    static final String PER_CLASS = "__mpc"; // internal constant: per-component scales flag
    // log(sqrt(2*pi))
    private static final double LOG_SQRT_2PI = 0.5 * Math.log(2 * Math.PI);

    private final double ll;

    /** Evaluates the log-likelihood once; {@link #logLik()} returns it. */
    NormalMixtureLikelihood(Map<String, Double> c, double[] y, Map<String, Double> p) {
        ll = logLik(c, y, p);
    }

    /** Canonical parameter order of a mixture node: w1..wk, mu1..muk, then
        s1..sk (per component) or s1 (shared). */
    static List<String> paramNames(int k, boolean perClass) {
        List<String> out = new ArrayList<>();
        for (int j = 1; j <= k; j++) out.add("w" + j);
        for (int j = 1; j <= k; j++) out.add("mu" + j);
        for (int j = 1; j <= (perClass ? k : 1); j++) out.add("s" + j);
        return out;
    }

    /** Rows of one node's data: values {@code y} plus censoring brackets of
        the NaN rows. */
    static final class Rows {
        final double[] y;    // NaN = missing/censored row
        final double[] lo;   // censoring range lo (-inf when unbounded below)
        final double[] hi;   // censoring range hi (+inf when unbounded above)

        Rows(double[] y, double[] lo, double[] hi) {
            this.y = y; this.lo = lo; this.hi = hi;
        }

        int n() {
            return y.length;
        }

        boolean censored(int i) {
            return Double.isNaN(y[i]) && (!Double.isNaN(lo[i]) || !Double.isNaN(hi[i]));
        }
    }

    /**
     * The cache is keyed by array identity, so a new array with equal contents is rebuilt, and
     * writing into a cached array is not noticed. The weak keys let an entry go once its data
     * array is no longer referenced.
     */
    private static final Map<double[], double[][]> ROWS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Brackets built once per data array and cached by array identity. */
    static Rows rows(Map<String, Double> c, double[] y) {
        // Only the first call's censoring map is used for a given array; later calls with a
        // different c but the same array get the cached brackets.
        double[][] cached = ROWS.get(y);
        if (cached != null) return new Rows(y, cached[0], cached[1]);
        int n = y.length;
        double[] lo = new double[n], hi = new double[n];
        for (int i = 0; i < n; i++) {
            lo[i] = Double.NaN; hi[i] = Double.NaN;
            if (Double.isNaN(y[i])) {
                Double a = c.get("lo" + i);
                Double b = c.get("hi" + i);
                // A single given bound leaves the other side open: only lo = 3 gives the range [3,
                // +inf).
                if (a != null || b != null) {
                    lo[i] = (a == null) ? Double.NEGATIVE_INFINITY : a;
                    hi[i] = (b == null) ? Double.POSITIVE_INFINITY : b;
                }
            }
        }
        Rows r = new Rows(y, lo, hi);
        ROWS.put(y, new double[][]{lo, hi});
        return r;
    }

    /** Unpack (and normalise the shares of) one particle's parameter vector,
        or {@code null} when it is not a usable mixture. Layout:
        {@code theta[0]} = w, {@code theta[1]} = mu, {@code theta[2]} = sd. */
    static double[][] theta(Map<String, Double> c, Map<String, Double> p) {
        // The count is rounded, so a stored 2.9999 still reads as three components; a missing or
        // below-one count yields no mixture at all.
        int k = (int) Math.round(c.getOrDefault(K, 0.0));
        boolean perClass = c.getOrDefault(PER_CLASS, 0.0) > 0.5;
        if (k < 1) return null;
        double[] w = new double[k], mu = new double[k], sd = new double[k];
        double sw = 0;
        for (int j = 0; j < k; j++) {
            Double wj = p.get("w" + (j + 1));
            Double mj = p.get("mu" + (j + 1));
            // With shared scales every component reads s1, which matches the single scale name
            // that paramNames emits when perClass is false.
            Double sj = p.get("s" + (perClass ? j + 1 : 1));
            // The negated comparisons (!(wj >= 0), !(sj > 0)) also reject NaN, which would pass a
            // plain wj < 0 or sj <= 0 test.
            if (wj == null || mj == null || sj == null
                    || !(wj >= 0) || !Double.isFinite(mj)
                    || !(sj > 0) || !Double.isFinite(sj)) {
                return null; // not a valid mixture
            }
            w[j] = wj; mu[j] = mj; sd[j] = sj; sw += wj;
        }
        // A zero share total would make the division below produce NaN shares, and an infinite
        // total would turn every share into zero or NaN, so both are refused here.
        if (!(sw > 0) || !Double.isFinite(sw)) return null;
        // Shares need not sum to one on input: weights 2 and 6 become 0.25 and 0.75.
        for (int j = 0; j < k; j++) w[j] /= sw; // shares normalise on use
        return new double[][]{w, mu, sd};
    }

    /** {@code sum_i log sum_k w_k N(y_i; mu_k, sd_k)} over observed and
        censored rows. Unusable parameters or a zero-likelihood row → {@code -Inf}. */
    static double logLik(Map<String, Double> c, double[] y, Map<String, Double> p) {
        double[][] th = theta(c, p);
        if (th == null) return Double.NEGATIVE_INFINITY;
        Rows r = rows(c, y);
        int k = th[0].length;
        double[] lw = logShares(th);
        double[] t = new double[k];
        double[] ln = logNorms(th, lw);
        double sum = 0;
        for (int i = 0; i < r.n(); i++) {
            double v = r.y[i];
            // Missing rows add nothing, so an all-missing series has a log-likelihood of 0, not
            // -Inf.
            if (Double.isNaN(v) && !r.censored(i)) continue; // fully missing row
            double li = rowLog(r, i, th, lw, ln, t);
            // Returning early here keeps -Inf from meeting a later +Inf or NaN in the sum, and it
            // skips the rest of the rows.
            if (li == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;
            sum += li;
        }
        return sum;
    }

    /** ln(w_k), precomputed once per particle. */
    static double[] logShares(double[][] th) {
        int k = th[0].length;
        double[] lw = new double[k];
        for (int j = 0; j < k; j++)
            lw[j] = th[0][j] > 0 ? Math.log(th[0][j]) : Double.NEGATIVE_INFINITY;
        return lw;
    }

    /** ln(w_k) - ln(sd_k) - ln(sqrt(2 pi)): the row-independent part of the
        observed Normal kernel, lifted out of the per-value loop. */
    static double[] logNorms(double[][] th, double[] lw) {
        int k = lw.length;
        double[] ln = new double[k];
        for (int j = 0; j < k; j++)
            ln[j] = lw[j] - Math.log(th[2][j]) - LOG_SQRT_2PI;
        return ln;
    }

    /** One row's {@code log sum_k w_k N(y; mu_k, sd_k)} for an observed value,
        or {@code ln sum_k w_k [Phi(hi)-Phi(lo)]} for a censored row, computed
        with log-sum-exp. The per-component log terms are left in {@code t}. */
    static double rowLog(Rows r, int i, double[][] th, double[] lw, double[] ln, double[] t) {
        int k = lw.length;
        double mx = Double.NEGATIVE_INFINITY;
        final double v = r.y[i];
        for (int j = 0; j < k; j++) {
            final double mu = th[1][j], sd = th[2][j];
            if (!Double.isNaN(v)) {
                final double z = (v - mu) / sd;
                // ln already holds the share and scale terms, so only the squared z term remains
                // per value.
                t[j] = ln[j] - 0.5 * z * z;
            } else {
                t[j] = lw[j] + logBox((r.lo[i] - mu) / sd, (r.hi[i] - mu) / sd);
            }
            if (t[j] > mx) mx = t[j];
        }
        // When every component is -Inf, mx - mx would be NaN; the row is reported as impossible
        // instead.
        if (mx == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;
        double s = 0;
        // Subtracting the largest term keeps every exponent <= 0, so at least one term is exp(0) =
        // 1 and the sum cannot underflow to zero.
        for (int j = 0; j < k; j++) s += Math.exp(t[j] - mx);
        return mx + Math.log(s);
    }

    /** {@code ln[Phi(b) - Phi(a)]} (standard normal), using the upper-tail
        form when {@code a > 0} to avoid cancellation; {@code -Inf} unless
        {@code b > a}. */
    static double logBox(double a, double b) {
        if (!(b > a)) return Double.NEGATIVE_INFINITY;
        final double p;
        // When a > 0 both lower-tail values are close to 1 and their difference loses precision;
        // the mirrored upper tails are small and keep it. For a = 8, b = 9, Phi(9) - Phi(8) rounds
        // to zero, while Phi(-8) - Phi(-9) stays positive.
        if (a > 0) p = cern.jet.stat.Probability.normal(-a) - cern.jet.stat.Probability.normal(-b);
        else p = cern.jet.stat.Probability.normal(b) - cern.jet.stat.Probability.normal(a);
        // A difference that underflows to zero is treated as an empty interval.
        return (p > 0) ? Math.log(p) : Double.NEGATIVE_INFINITY;
    }

    // --- SeriesModels.Model surface: this family has no one-step or draw
    // output; these return empty results.

    @Override public double logLik() { return ll; }

    @Override public double[] oneStepSample(Random rng) { return new double[0]; }

    @Override public double[][] oneStepMoments() { return new double[][]{{}, {}}; }

    @Override public SeriesModels.Draw draw(int h, Random rng, boolean path) {
        SeriesModels.Draw dr = new SeriesModels.Draw();
        dr.forecasts = new double[0];
        return dr;
    }

    // --- detection ---

    /** True for a node whose function is {@code NormalMixture}. */
    public static boolean isMixtureNode(ExtendedNode node) {
        return "NormalMixture".equals(SeriesLikelihood.functionName(node));
    }

    /** The first mixture node of the network, or {@code null}. */
    public static ExtendedNode find(ExtendedBN ebn) {
        for (Object o : ebn.getExtendedNodes()) {
            if (isMixtureNode((ExtendedNode) o)) return (ExtendedNode) o;
        }
        return null;
    }

    /** The resolved estimate: per-particle parameter vectors for one node,
        its data, and the row brackets. Particles with unusable parameters
        are {@code null}. */
    public static final class Fit {
        /** Component count. */
        public final int k;
        final Rows rows;
        /** Per particle: {w, mu, sd}; {@code null} entries are unusable particles. */
        final double[][][] theta;
        /** Number of non-null theta entries. */
        public final int particles;

        Fit(int k, Rows rows, double[][][] theta) {
            this.k = k;
            this.rows = rows;
            this.theta = theta;
            int ok = 0;
            for (double[][] t : theta) if (t != null) ok++;
            this.particles = ok;
        }

        public int rows() { return rows.n(); }

        public double value(int i) { return rows.y[i]; }

        public boolean censored(int i) { return rows.censored(i); }

        /** {lo,hi} bracket of a censored row, else {@code null}. */
        public double[] range(int i) {
            return rows.censored(i) ? new double[]{rows.lo[i], rows.hi[i]} : null;
        }

        /** Component responsibilities of every row, averaged over usable
            particles. Missing rows and rows with zero likelihood get the
            particle's shares. */
        public double[][] membership() {
            int n = rows.n();
            double[][] out = new double[n][k];
            double[] t = new double[k];
            for (double[][] th : theta) {
                if (th == null) continue;
                double[] lw = logShares(th);
                double[] ln = logNorms(th, lw);
                for (int i = 0; i < n; i++) {
                    if (Double.isNaN(rows.y[i]) && !rows.censored(i)) {
                        for (int j = 0; j < k; j++) out[i][j] += th[0][j];
                        continue;
                    }
                    double l = rowLog(rows, i, th, lw, ln, t);
                    if (l == Double.NEGATIVE_INFINITY) {
                        for (int j = 0; j < k; j++) out[i][j] += th[0][j];
                        continue;
                    }
                    // t holds the per-component log terms left by rowLog and l is their log-sum,
                    // so these responsibilities sum to one for the row.
                    for (int j = 0; j < k; j++) out[i][j] += Math.exp(t[j] - l);
                }
            }
            // With no usable particles every row stays all zero and is not divided.
            if (particles > 0)
                for (double[] row : out)
                    for (int j = 0; j < k; j++) row[j] /= particles;
            return out;
        }

        /**
         * Predictive {mean, variance, CDF at x} of the mixture, averaged over
         * usable particles; mean and variance combine by the law of total
         * variance. All NaN when no particle is usable.
         */
        public double[] predictive(double x) {
            double s1 = 0, s2 = 0, below = 0;
            for (double[][] th : theta) {
                if (th == null) continue;
                double m = 0, m2 = 0, cdf = 0;
                for (int j = 0; j < k; j++) {
                    double w = th[0][j], mu = th[1][j], sd = th[2][j];
                    m += w * mu;
                    // m2 is E[Y^2] = sum w(sd^2 + mu^2). The variance below is the pooled second
                    // moment minus the squared pooled mean, which is the law of total variance
                    // over particles.
                    m2 += w * (sd * sd + mu * mu);
                    cdf += w * cern.jet.stat.Probability.normal((x - mu) / sd);
                }
                s1 += m;
                s2 += m2;
                below += cdf;
            }
            if (particles == 0) return new double[]{Double.NaN, Double.NaN, Double.NaN};
            double mean = s1 / particles;
            // The clamp absorbs rounding that could make the difference slightly negative.
            return new double[]{mean, Math.max(0.0, s2 / particles - mean * mean),
                                below / particles};
        }

        /** CDF of the particle's own mixture at x. NaN for unusable particles. */
        public double cdf(int p, double x) {
            double[][] th = theta[p];
            if (th == null) return Double.NaN;
            double c = 0;
            for (int j = 0; j < k; j++)
                c += th[0][j] * cern.jet.stat.Probability.normal((x - th[1][j]) / th[2][j]);
            // The clamp absorbs rounding that could push the weighted sum of CDFs just above 1.
            return Math.min(1.0, c);
        }

        /** Survival function {@code sum_k w_k Phi((mu_k - x)/sd_k)} of the
            particle's own mixture. NaN for unusable particles. */
        public double sf(int p, double x) {
            double[][] th = theta[p];
            if (th == null) return Double.NaN;
            double c = 0;
            for (int j = 0; j < k; j++)
                c += th[0][j] * cern.jet.stat.Probability.normal((th[1][j] - x) / th[2][j]);
            return Math.min(1.0, c);
        }

        /** Usable particle indices, ascending. */
        public int[] usable() {
            int[] out = new int[particles];
            int a = 0;
            for (int p = 0; p < theta.length; p++) {
                if (theta[p] != null) out[a++] = p;
            }
            return out;
        }

        /** One draw from particle {@code p}'s mixture: a component chosen by
            the shares, then that component's Normal. {@code NaN} for
            unusable particles. */
        public double draw(int p, Random rng) {
            double[][] th = theta[p];
            if (th == null) return Double.NaN;
            double u = rng.nextDouble(), c = 0;
            // The last component is the default, in case rounding leaves the running share total a
            // little under u.
            int j = k - 1;
            for (int q = 0; q < k; q++) {
                c += th[0][q];
                if (u <= c) { j = q; break; }
            }
            return th[1][j] + th[2][j] * rng.nextGaussian();
        }

    }

    /** Build the estimate for {@code node} from the particle values of its
        parameter parents, or {@code null} when it is not a mixture node, its
        spec cannot be built, or a parameter has no particle values. All
        particles are used when {@code particles} is {@code null}, otherwise
        the listed ones in order; out-of-range indices stay {@code null}. */
    public static Fit fit(Model logic, ExtendedBN ebn, int scenario,
                          ExtendedNode node, int[] particles) throws Exception {
        if (!isMixtureNode(node)) {
            return null;
        }
        List<ExtendedNode> parents = new ArrayList<>();
        for (Object o : ebn.getParentNodes(node)) {
            parents.add((ExtendedNode) o);
        }
        SeriesLikelihood.Spec s = SeriesLikelihood.Spec.of(node, parents);
        if (s == null) return null;
        int np = s.params.size();
        double[][] vals = new double[np][];
        int pop = Integer.MAX_VALUE;
        for (int j = 0; j < np; j++) {
            vals[j] = logic.getParticleSampleValues(ebn.getId(), scenario, s.params.get(j).getId());
            if (vals[j] == null) return null;
            pop = Math.min(pop, vals[j].length);
        }
        // Integer.MAX_VALUE here means the node has no parameters.
        if (pop == 0 || pop == Integer.MAX_VALUE) return null;
        int[] use = (particles != null) ? particles : new int[pop];
        if (particles == null) for (int i = 0; i < pop; i++) use[i] = i;
        double[][][] th = new double[use.length][][];
        Map<String, Double> p = new java.util.HashMap<>();
        for (int a = 0; a < use.length; a++) {
            int q = use[a];
            // The slot is left null, so it counts as an unusable particle in Fit.
            if (q < 0 || q >= pop) continue;
            p.clear();
            for (int j = 0; j < np; j++) p.put(s.names.get(j), vals[j][q]);
            th[a] = theta(s.c, p);
        }
        // The component count is read from the spec again rather than from theta, so it holds even
        // when every particle is unusable.
        return new Fit((int) Math.round(s.c.getOrDefault(NormalMixtureLikelihood.K, 0.0)),
                rows(s.c, s.y), th);
    }

    /** The smallest particle count among the node's parents, or {@code 0}
        when a parent has no particle values or there are no parents. */
    public static int population(Model logic, ExtendedBN ebn, int scenario,
                                 ExtendedNode node) throws Exception {
        int pop = Integer.MAX_VALUE;
        for (Object o : ebn.getParentNodes(node)) {
            double[] v = logic.getParticleSampleValues(ebn.getId(), scenario, ((ExtendedNode) o).getId());
            if (v == null) return 0;
            pop = Math.min(pop, v.length);
        }
        return (pop == Integer.MAX_VALUE) ? 0 : pop;
    }
}
