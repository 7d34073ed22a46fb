/*
 * Turns a model spec and a group set into closed-form conjugate posteriors, then writes a report
 * of summaries, threshold probabilities, pairwise comparisons and probabilities of being largest,
 * all from exact CDFs and densities without sampling. The entry point of() reads the construct
 * name and set id and returns null whenever no closed form applies. Otherwise it builds a Model
 * holding one Dist per component plus the prior. analyse() reads that Model, and a Model carrying
 * Dirichlet arrays is passed on to analyseShares() instead. Comparisons treat components as
 * independent and reduce to one-dimensional sums over a Grid of tabulated CDFs, with quantiles
 * found by bisection.
 */
package uk.co.weltevik.minerva.model.hypothesis;

import static java.lang.Math.*;

import cern.jet.stat.Probability;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.MultivariateNormalBuilder;

/**
 * Exact Bayesian inference where the conjugate update gives a closed-form posterior: Beta
 * posteriors on proportions, Gamma posteriors on a rate / failure rate, Normal posteriors on a
 * Normal mean, Normal-Inverse-Wishart marginals for a multivariate Normal, and a Dirichlet for a
 * composite. Each posterior is a univariate distribution evaluated in closed form, so the
 * parameters, thresholds, between-group comparisons and the most-likely-largest reduce to
 * one-dimensional numerical integrals of exact CDFs; nothing here samples.
 */
final class ExactPosteriors {

    /** Number of points in the CDF grid: high enough that between-group calculations are smooth. */
    static final int GRID = 16385;

    private ExactPosteriors() {
        // No instances.
    }

    /** A distribution we can evaluate exactly. {@code p1..p3} depend on the family. */
    static final class Dist {
        /**
         * Family code: 'B' Beta, 'G' Gamma with shape and rate, 'T' Student t with location p1,
         * scale p2 and p3 degrees of freedom, 'S' the square root of an Inverse-Gamma(p1, p2)
         * variance, 'R' a Fisher correlation of p1 from p2 observations, and any other code a
         * Normal with mean p1 and SD p2.
         */
        final char fam;
        final double p1, p2, p3;
        /**
         * Log normalising constant, computed once so pdf() does not call logGamma on every point.
         * Beta and Gamma subtract it in pdf(), while Student t and 'S' store it with the opposite
         * sign and add it. Other families leave it 0 and never read it.
         */
        private final double logNorm;
        /**
         * Built only for 'R', whose every method delegates to it; null for all other families.
         */
        private final MultivariateNormalExact.FisherCorrelation fisher;

        /** Two-parameter distribution (Beta: {@code p1,p2}; Gamma: shape {@code p1}, rate {@code p2}). */
        Dist(char fam, double p1, double p2) {
            // Only the Student t reads p3, so the two-argument form leaves it NaN.
            this(fam, p1, p2, Double.NaN);
        }

        Dist(char fam, double p1, double p2, double p3) {
            this.fam = fam;
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            // For a Gamma this is log(Γ(a)/b^a); for example shape 2 and rate 1 give log Γ(2) = 0.
            this.logNorm = fam == 'B' ? logBeta(p1, p2)
                    : fam == 'G' ? ClassicalTests.logGamma(p1) - p1 * log(p2)
                            : fam == 'T' ? ClassicalTests.logGamma((p3 + 1) / 2) - ClassicalTests.logGamma(p3 / 2)
                                    - 0.5 * log(p3 * PI) - log(p2)
                                    : fam == 'S' ? p1 * log(p2) - ClassicalTests.logGamma(p1) : 0;
            this.fisher = fam == 'R' ? MultivariateNormalExact.fisher(p1, p2) : null;
        }

        double mean() {
            switch (fam) {
            case 'B':
                return p1 / (p1 + p2);
            case 'G':
                return p1 / p2;
            case 'T':
                return p1; // location
            case 'S':
                // E[√V] = √p2·Γ(p1−½)/Γ(p1), which exists only when p1 > ½, so NaN below that.
                return p1 > 0.5 ? sqrt(p2) * exp(ClassicalTests.logGamma(p1 - 0.5) - ClassicalTests.logGamma(p1))
                        : Double.NaN;
            case 'R':
                // Element 0 of the Fisher moments is the mean; sd() takes element 1 as the
                // variance.
                return fisher.moments()[0];
            default:
                return p1;
            }
        }

        double sd() {
            if (fam == 'B') {
                double s = p1 + p2;
                return sqrt(p1 * p2 / (s * s * (s + 1)));
            }
            if (fam == 'T') {
                // The t SD is scale·√(ν/(ν−2)), finite only for ν > 2; for example ν = 4 and scale
                // 1 give √2.
                return p3 > 2 ? p2 * sqrt(p3 / (p3 - 2)) : Double.NaN;
            }
            if (fam == 'S') {
                double m = mean();
                // Var(√V) = E[V] − (E[√V])², with E[V] = p2/(p1−1) when p1 > 1. The max with 0
                // stops rounding from making the difference slightly negative.
                return p1 > 1 ? sqrt(max(0, p2 / (p1 - 1) - m * m)) : Double.NaN;
            }
            if (fam == 'R') {
                return sqrt(fisher.moments()[1]);
            }
            // Gamma SD is √shape/rate; the fallback branch is the Normal SD p2.
            return fam == 'G' ? sqrt(p1) / p2 : p2;
        }

        double cdf(double x) {
            switch (fam) {
            case 'B':
                // Outside (0,1) the Beta CDF is pinned to 0 or 1 rather than passed to incBeta.
                return x <= 0 ? 0 : x >= 1 ? 1 : ClassicalTests.incBeta(p1, p2, x);
            case 'G':
                // P(X ≤ x) for Gamma(shape p1, rate p2) is one minus the upper regularised gamma
                // at p2·x.
                return x <= 0 ? 0 : 1 - ClassicalTests.gammaQ(p1, p2 * x);
            case 'T':
                // Student t CDF with p3 degrees of freedom, applied to the standardised value.
                return Probability.studentT(p3, (x - p1) / p2);
            case 'R':
                return fisher.cdf(x);
            case 'S':
                // Y = sqrt(V), V ~ Inverse-Gamma(p1, p2): P(Y <= x) = P(V <= x^2) = Q(p1, p2/x^2).
                return x <= 0 ? 0 : ClassicalTests.gammaQ(p1, p2 / (x * x));
            default:
                double z = (x - p1) / p2;
                // A negative z reads the upper tail at −z directly, so far-left probabilities are
                // not formed as 1 minus a number close to 1. For example, z = −9 yields a tiny
                // positive value instead of rounding to 0.
                return z < 0 ? ClassicalTests.normalUpper(-z) : 1 - ClassicalTests.normalUpper(z);
            }
        }

        double pdf(double x) {
            switch (fam) {
            case 'B':
                // Beta density in log form. log1p(−x) keeps log(1−x) accurate for small x, and the
                // open interval excludes the endpoints where the log terms are infinite.
                return x <= 0 || x >= 1 ? 0 : exp((p1 - 1) * log(x) + (p2 - 1) * log1p(-x) - logNorm);
            case 'G':
                // Gamma log density: (a−1)·log x − b·x − log(Γ(a)/b^a).
                return x <= 0 ? 0 : exp((p1 - 1) * log(x) - p2 * x - logNorm);
            case 'T':
                double z = (x - p1) / p2;
                // The stored constant, which already includes −log(scale), minus (ν+1)/2·log(1 +
                // z²/ν).
                return exp(logNorm - (p3 + 1) / 2 * log1p(z * z / p3));
            case 'R':
                return fisher.pdf(x);
            case 'S':
                if (x <= 0)
                    return 0;
                double v = x * x;
                // Change of variable from V = x² to Y = x: the Inverse-Gamma density at v times
                // the Jacobian dv/dx = 2x.
                return 2 * x * exp(logNorm - (p1 + 1) * log(v) - p2 / v);
            default:
                double u = (x - p1) / p2;
                return exp(-0.5 * u * u) / (p2 * sqrt(2 * PI));
            }
        }

        /** Quantile by bisection on the CDF over a family-appropriate bracket. */
        double quantile(double q) {
            double lo, hi;
            // Bounded families bracket their whole support: [0,1] for Beta and [−1,1] for a
            // correlation.
            if (fam == 'B' || fam == 'R') {
                lo = fam == 'R' ? -1 : 0;
                hi = 1;
            } else if (fam == 'G' || fam == 'S') {
                lo = 0;
                // The upper end starts ten SDs above the mean, or at 10·√p2 when the SD is
                // undefined (as for 'S' with p1 ≤ 1), and doubles until the CDF reaches q. The
                // 1e-300 floor keeps the doubling from sticking at 0.
                double top = Double.isNaN(sd()) ? 10 * sqrt(p2) : mean() + 10 * sd();
                hi = max(1e-300, top);
                while (cdf(hi) < q)
                    hi *= 2;
            } else if (fam == 'T') {
                // The bracket starts one scale either side of the location, and each side widens
                // by twice the current width until it contains q. Heavy t tails can need several
                // rounds.
                lo = p1 - p2;
                hi = p1 + p2;
                while (cdf(lo) > q)
                    lo -= 2 * (hi - lo);
                while (cdf(hi) < q)
                    hi += 2 * (hi - lo);
            } else {
                // A Normal uses a fixed ±40 SD bracket. This contains every quantile asked for in
                // this class; the most extreme is 1e-13, about 7.3 SDs out.
                lo = p1 - 40 * p2;
                hi = p1 + 40 * p2;
            }
            // Bisection keeps cdf(lo) < q ≤ cdf(hi). It stops after 200 halvings or once the
            // bracket width is below 1e-15 relative to |hi|, or absolute when |hi| < 1.
            for (int i = 0; i < 200 && hi - lo > 1e-15 * max(1, abs(hi)); i++) {
                double mid = 0.5 * (lo + hi);
                if (cdf(mid) < q)
                    lo = mid;
                else
                    hi = mid;
            }
            return 0.5 * (lo + hi);
        }

        /** Plain-English statement of the distribution, for the report. */
        String describe() {
            switch (fam) {
            case 'B':
                return "Beta(" + n(p1) + ", " + n(p2) + ")";
            case 'G':
                return "Gamma(shape " + n(p1) + ", rate " + n(p2) + ")";
            case 'T':
                return "Student t(" + n(p3) + " df, centre " + n(p1) + ", scale " + n(p2) + ")";
            case 'R':
                return "Fisher's correlation distribution (\u03c1 " + n(p1) + ", " + n(p2) + " observations)";
            case 'S':
                return "the SD of an Inverse-Gamma(" + n(p1) + ", " + n(p2) + ") variance";
            default:
                return "Normal(" + n(p1) + ", " + n(p2) + "\u00b2)";
            }
        }
    }

    /** The exact model a construct reduces to, or {@code null}. One posterior per element of {@code post}. */
    static final class Model {
        /**
         * One posterior per component, indexed in step with the set's nodes and labels by
         * analyse().
         */
        final List<Dist> post;
        final Dist prior; // the shared prior
        /**
         * When true, analyse() also reports the shared prior as the distribution of a new, unseen
         * group.
         */
        final boolean newGroup;
        /**
         * Short phrase reported as exactWhat.
         */
        final String what;
        // Where each component has its own prior. priorOf(i) falls back to `prior`.
        List<Dist> priors;

        /**
         * An index beyond priors falls back to the shared prior; only the multivariate-Normal path
         * fills priors.
         */
        Dist priorOf(int i) {
            return priors != null && i < priors.size() ? priors.get(i) : prior;
        }

        // Exact composition inference (a Dirichlet). null when the model is not a composite.
        double[] dirPost, dirPrior;
        /**
         * Dirichlet prior as text, used by analyseShares() in place of prior.describe().
         */
        String priorText;

        Model(List<Dist> post, Dist prior, boolean newGroup, String what) {
            this.post = post;
            this.prior = prior;
            this.newGroup = newGroup;
            this.what = what;
        }
    }

    /**
     * The exact model for this group set, or {@code null} if the construct's update has no
     * closed-form posterior here.
     */
    static Model of(String construct, JSONObject spec, JSONObject set) {
        if (spec == null || set == null)
            return null;
        String id = set.optString("id");
        JSONArray labels = set.optJSONArray("labels");
        // Composition constructs route to the Dirichlet model only for the "shares" set; their
        // other sets end in null below.
        if (("dirichletMultinomial".equalsIgnoreCase(construct) || "multinomial".equalsIgnoreCase(construct))
                && "shares".equals(id))
            return dirichlet(spec, labels);
        if ("multivariateNormal".equalsIgnoreCase(construct))
            return multivariateNormal(spec, id);
        JSONArray rows = spec.optJSONArray("rows");
        if (labels == null || rows == null || rows.length() == 0)
            return null;
        // The conjugate updates take single point observations; a row carrying a bound (a key
        // ending in "Bound") is interval data, which has no closed form here.
        for (int i = 0; i < rows.length(); i++) {
            for (String k : rows.getJSONObject(i).keySet()) {
                if (k.endsWith("Bound"))
                    return null;
            }
        }
        // With the "groups" set each label gets its own posterior; otherwise all rows are pooled
        // into one posterior.
        boolean perGroup = "groups".equals(id);
        boolean newGroup = perGroup && spec.optJSONObject("predict") != null;

        String fam = spec.optString("family", "").toLowerCase();
        if ("betaBinomial".equalsIgnoreCase(construct)
                && (perGroup || "p".equals(id) || id.equals(spec.optString("parameter", "p")))) {
            if ("learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed")))
                return null; // Beta-Binomial
            JSONArray b = spec.optJSONArray("bounds");
            // Only the default [0,1] support is conjugate, so any other lower or upper bound gives
            // up.
            if (b != null && (b.optDouble(0, 0) != 0 || b.optDouble(1, 1) != 1))
                return null;
            double[] ab = HypothesisTests.betaPrior(spec);
            if (ab == null)
                return null;
            // Rows are summed per group, so several rows for one label add their trials and
            // successes.
            LinkedHashMap<String, double[]> g = sums(rows, "n", "x");
            if (g == null)
                return null;
            Dist prior = new Dist('B', ab[0], ab[1]);
            List<Dist> post = new ArrayList<>();
            if (perGroup) {
                for (int i = 0; i < labels.length(); i++) {
                    double[] v = g.get(labels.getString(i));
                    // Each label needs rows, and its successes must lie in 0..n. For example,
                    // Beta(1,1) with n = 10 and x = 3 gives Beta(4, 8).
                    if (v == null || v[1] < 0 || v[1] > v[0])
                        return null;
                    post.add(new Dist('B', ab[0] + v[1], ab[1] + v[0] - v[1]));
                }
            } else {
                double n = 0, x = 0;
                for (double[] v : g.values()) {
                    n += v[0];
                    x += v[1];
                }
                post.add(new Dist('B', ab[0] + x, ab[1] + n - x));
            }
            return new Model(post, prior, newGroup, "conjugate Beta posteriors");
        } else if ((("eventRate".equalsIgnoreCase(construct)) || ("lifetime".equalsIgnoreCase(construct)
                && "exponential".equals(fam.isEmpty() ? "exponential" : fam)))
                && (perGroup || "rate".equals(id) || id.equals(spec.optString("parameter", "rate")))) {
            if ("learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed")))
                return null; // Gamma-Poisson / Gamma-Exponential
            // A named rate prior is not described by mean and strength, so it has no conjugate
            // form here.
            if (!spec.optString("ratePrior", "").trim().isEmpty())
                return null;
            // The Gamma prior is set by mean and strength: shape k and rate k/mu, whose mean is
            // mu. Both default to 1.
            double mu = spec.optDouble("mean", 1), k = spec.optDouble("strength", 1);
            if (!(mu > 0) || !(k > 0))
                return null;
            boolean rate = "eventRate".equalsIgnoreCase(construct);
            LinkedHashMap<String, double[]> g = new LinkedHashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                // Rows without a group share the key "null". A lifetime row counts one event
                // unless it survived, so a survived row adds exposure time only.
                double[] s = g.computeIfAbsent(String.valueOf(r.opt("group")), q -> new double[2]);
                if (rate) {
                    s[0] += r.optDouble("exposure", Double.NaN);
                    s[1] += r.optDouble("events", Double.NaN);
                } else {
                    s[0] += r.optDouble("time", Double.NaN);
                    s[1] += r.optBoolean("survived", false) ? 0 : 1;
                }
            }
            // A missing exposure, event count or time leaves NaN in the sum. NaN fails these
            // negated tests, so the method returns null.
            for (double[] s : g.values())
                if (!(s[0] >= 0) || !(s[1] >= 0))
                    return null;
            Dist prior = new Dist('G', k, k / mu);
            List<Dist> post = new ArrayList<>();
            if (perGroup) {
                for (int i = 0; i < labels.length(); i++) {
                    double[] v = g.get(labels.getString(i));
                    if (v == null)
                        return null;
                    // Shape gains the events and rate gains the exposure. For example, mean 2 and
                    // strength 1 give Gamma(1, 0.5), and 3 events over exposure 10 then give
                    // Gamma(4, 10.5).
                    post.add(new Dist('G', k + v[1], k / mu + v[0]));
                }
            } else {
                double t = 0, x = 0;
                for (double[] v : g.values()) {
                    t += v[0];
                    x += v[1];
                }
                post.add(new Dist('G', k + x, k / mu + t));
            }
            return new Model(post, prior, newGroup, "conjugate Gamma posteriors");
        } else if ("normal".equalsIgnoreCase(construct)
                && (perGroup || id.equals(spec.optString("parameter", "theta")) || "theta".equals(id))) {
            // Here the default treatment is "learned", so priorTreatment must be set to "fixed"
            // explicitly.
            if (!"fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned")))
                return null; // Normal-Normal
            if (!"known".equalsIgnoreCase(spec.optString("withinVar", "known")))
                return null;
            double m = spec.optDouble("mean", 0), tau = spec.optDouble("betweenSd", 1);
            if (!(tau > 0))
                return null;
            LinkedHashMap<String, double[]> g = new LinkedHashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double y = r.optDouble("estimate", Double.NaN);
                double se = r.optDouble("se", Double.NaN);
                if (!Double.isFinite(y) || !(se > 0))
                    return null;
                double[] s = g.computeIfAbsent(String.valueOf(r.opt("group")), q -> new double[2]);
                // Each row adds its precision 1/se² and its precision-weighted estimate. A
                // non-finite estimate or a non-positive SE rejects the whole model.
                s[0] += y / (se * se);
                s[1] += 1.0 / (se * se);
            }
            Dist prior = new Dist('N', m, tau);
            List<Dist> post = new ArrayList<>();
            double p0 = 1 / (tau * tau);
            if (perGroup) {
                for (int i = 0; i < labels.length(); i++) {
                    double[] v = g.get(labels.getString(i));
                    if (v == null)
                        return null;
                    double prec = p0 + v[1];
                    // Posterior precision is the prior's plus the data's. For example, prior N(0,
                    // 1²) and one row with y = 2 and se = 1 give precision 2, mean 1 and SD √0.5 ≈
                    // 0.707.
                    post.add(new Dist('N', (m * p0 + v[0]) / prec, sqrt(1 / prec)));
                }
            } else {
                double a = 0, w = 0;
                for (double[] v : g.values()) {
                    a += v[0];
                    w += v[1];
                }
                double prec = p0 + w;
                post.add(new Dist('N', (m * p0 + a) / prec, sqrt(1 / prec)));
            }
            return new Model(post, prior, newGroup, "conjugate Normal posteriors");
        }
        return null;
    }

    /**
     * A multivariate-Normal node's posterior and prior reduced to Normal-Inverse-Wishart marginals
     * (see {@link MultivariateNormalExact}) and expressed as univariate densities: the mean of
     * component k is Student-t, its SD that of an Inverse-Gamma variance, a correlation Fisher's.
     * The model carries each component's prior alongside its posterior.
     */
    private static Model multivariateNormal(JSONObject spec, String id) {
        MultivariateNormalExact[] post = MultivariateNormalBuilder.posterior(spec);
        MultivariateNormalExact[] prior = MultivariateNormalBuilder.priorOnly(spec);
        // Independent components sit one-per-entry; a correlated block is one entry over the
        // whole dimension.
        boolean classic = post.length > 1
                || spec.optBoolean("independent",
                        false);
        // d is the number of components: either the count of entries, or the dimension of the
        // single correlated entry.
        int d = classic ? post.length : post[0].d;
        List<Dist> ps = new ArrayList<>();
        List<Dist> pr = new ArrayList<>();
        if ("means".equals(id) || "sds".equals(id)) {
            for (int i = 0; i < d; i++) {
                // j picks the coordinate inside the entry: 0 for one-per-entry components, or i
                // within a correlated block.
                MultivariateNormalExact a = classic ? post[i] : post[0];
                MultivariateNormalExact b = classic ? prior[i] : prior[0];
                int j = classic ? 0 : i;
                if ("means".equals(id)) {
                    double[] t = a.mean(j), t0 = b.mean(j);
                    // The three values fill p1, p2 and p3 of a Student t, so they act as location,
                    // scale and degrees of freedom.
                    ps.add(new Dist('T', t[0], t[1], t[2]));
                    pr.add(new Dist('T', t0[0], t0[1], t0[2]));
                } else {
                    double[] v = a.variance(j), v0 = b.variance(j);
                    // The two variance values become the Inverse-Gamma shape and scale of an 'S'
                    // distribution.
                    ps.add(new Dist('S', v[0], v[1]));
                    pr.add(new Dist('S', v0[0], v0[1]));
                }
            }
        } else if ("correlations".equals(id) && !classic) {
            // One entry per unordered pair i < j, d(d−1)/2 in all, in row-major order. The prior
            // side comes from priorCorrelation.
            for (int i = 0; i < d; i++)
                for (int j = i + 1; j < d; j++) {
                    MultivariateNormalExact.FisherCorrelation c = post[0].correlation(i, j);
                    MultivariateNormalExact.FisherCorrelation c0 = prior[0].priorCorrelation(i, j);
                    ps.add(new Dist('R', c.rho, c.nObs));
                    pr.add(new Dist('R', c0.rho, c0.nObs));
                }
        } else {
            return null; // no exact form for this set
        }
        // The first component's prior doubles as the shared prior for describe(), the new-group
        // report and the group comparisons.
        Model m = new Model(ps, pr.get(0), false, "exact Normal-Inverse-Wishart posteriors");
        m.priors = pr; // per-component prior
        return m;
    }

    /**
     * A composition's posterior is exactly Dirichlet(alpha_k + count_k), so the marginals are
     * Beta(alpha_k + count_k, total - alpha_k - count_k).
     */
    private static Model dirichlet(JSONObject spec, JSONArray labels) {
        JSONArray counts = spec.optJSONArray("counts");
        // Counts and labels must match in length and name at least two categories.
        if (counts == null || labels == null || counts.length() != labels.length() || counts.length() < 2)
            return null;
        if (spec.has("shares"))
            return null; // given as proportions, not counts
        int K = counts.length();
        Object al = spec.opt("alpha");
        // alpha may be one number for every category, or an array with one value per category.
        if (al instanceof JSONArray && ((JSONArray) al).length() != K)
            return null;
        double[] a = new double[K], post = new double[K];
        double a0 = 0, p0 = 0;
        for (int k = 0; k < K; k++) {
            double x = counts.optDouble(k, Double.NaN);
            a[k] = al instanceof JSONArray ? ((JSONArray) al).optDouble(k, 1) : spec.optDouble("alpha", 1);
            // Counts must be non-negative whole numbers and each alpha must be positive; NaN fails
            // the first test.
            if (!(x >= 0) || x != Math.rint(x) || !(a[k] > 0))
                return null;
            post[k] = a[k] + x;
            a0 += a[k];
            p0 += post[k];
        }
        List<Dist> marg = new ArrayList<>();
        for (int k = 0; k < K; k++)
            marg.add(new Dist('B', post[k], p0 - post[k]));
        StringBuilder pr = new StringBuilder("Dirichlet(");
        for (int k = 0; k < K; k++)
            pr.append(k == 0 ? "" : ", ").append(n(a[k]));
        // The first category's prior marginal serves as the shared prior. Setting dirPost is what
        // sends analyse() on to analyseShares().
        Model m = new Model(marg, new Dist('B', a[0], a0 - a[0]), false, "the conjugate Dirichlet posterior");
        m.dirPost = post;
        m.dirPrior = a;
        m.priorText = pr.append(")").toString();
        return m;
    }

    /** Per-group [n, x] sums. */
    private static LinkedHashMap<String, double[]> sums(JSONArray rows, String nKey, String xKey) {
        LinkedHashMap<String, double[]> g = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            double n = r.optDouble(nKey, Double.NaN), x = r.optDouble(xKey, Double.NaN);
            // One missing or non-finite n or x in any row rejects every row.
            if (!Double.isFinite(n) || !Double.isFinite(x))
                return null;
            double[] s = g.computeIfAbsent(String.valueOf(r.opt("group")), k -> new double[2]);
            s[0] += n;
            s[1] += x;
        }
        return g;
    }

    // ---- The grid: exact univariate CDFs, integrated numerically ----

    /** CDFs of the posteriors on one fixed grid, so pairwise integrals are cheap and continuous. */
    static final class Grid {
        /**
         * The grid covers [lo, hi] with spacing h; F[j][i] holds distribution j's CDF at lo + i·h.
         */
        final double lo, hi, h;
        final double[][] F;
        final List<Dist> d;

        Grid(List<Dist> d) {
            this.d = d;
            double a = Double.POSITIVE_INFINITY, b = Double.NEGATIVE_INFINITY;
            for (Dist x : d) {
                // The span runs from the lowest 1e-13 quantile to the highest 1 − 1e-13 quantile
                // of any distribution, so each CDF is near 0 at lo and near 1 at hi.
                a = min(a, x.quantile(1e-13));
                b = max(b, x.quantile(0.9999999999999));
            }
            // The first distribution's family sets hard limits: Beta grids always span [0,1], and
            // Gamma grids start at 0.
            if (d.get(0).fam == 'B') {
                a = 0;
                b = 1;
            }
            if (d.get(0).fam == 'G')
                a = 0;
            lo = a;
            hi = b;
            // 16385 points make 16384 intervals; for example, a [0,1] grid has h = 1/16384.
            h = (hi - lo) / (GRID - 1);
            F = new double[d.size()][GRID];
            for (int j = 0; j < d.size(); j++)
                for (int i = 0; i < GRID; i++)
                    F[j][i] = d.get(j).cdf(lo + i * h);
        }

        double at(int j, double t) {
            // Off the grid a Normal is evaluated exactly, while other families return 0 below and
            // 1 above.
            if (t <= lo)
                return d.get(j).fam == 'N' ? d.get(j).cdf(t) : 0;
            if (t >= hi)
                return d.get(j).fam == 'N' ? d.get(j).cdf(t) : 1;
            // Linear interpolation between neighbouring nodes. For example, t a quarter of the way
            // from node i to node i+1 gives 0.75·F[i] + 0.25·F[i+1].
            double u = (t - lo) / h;
            int i = (int) u;
            // Guards the last node, where i + 1 would run past the array.
            if (i >= GRID - 1)
                return F[j][GRID - 1];
            double f = u - i;
            return F[j][i] * (1 - f) + F[j][i + 1] * f;
        }

        /** E[g(theta_b)] under posterior b, against the jumps of theta_b's own CDF. */
        double integrate(int b, java.util.function.DoubleUnaryOperator g) {
            // Midpoint rule on each interval, weighted by the CDF's rise there. Intervals with no
            // mass are skipped, and the weights sum to F[b][last] − F[b][0], close to 1.
            double s = 0;
            for (int i = 0; i < GRID - 1; i++) {
                double dF = F[b][i + 1] - F[b][i];
                if (dF != 0)
                    s += g.applyAsDouble(lo + (i + 0.5) * h) * dF;
            }
            return s;
        }

        double pGreater(int a, int b) {
            // For independent a and b, P(θa > θb) = 1 − E[F_a(θb)], with F_a read from the grid.
            return 1 - integrate(b, y -> at(a, y));
        }

        double diffCdf(int a, int b, double t) {
            // P(θa − θb ≤ t) = E[F_a(θb + t)].
            return integrate(b, y -> at(a, y + t));
        }

        double ratioCdf(int a, int b, double r, boolean odds) {
            if (odds)
                return integrate(b, y -> {
                    // An odds ratio ≤ r means θa's odds are at most o = r·y/(1−y), that is θa ≤
                    // o/(1+o). y = 1 counts as certain.
                    double o = r * y / (1 - y);
                    return y >= 1 ? 1 : at(a, o / (1 + o));
                });
            return integrate(b, y -> at(a, r * y)); // P(theta_a / theta_b <= r)
        }

        double pLargest(int i) {
            // Component i is largest when every other θj falls below its value, so the integrand
            // is the product of their CDFs at x. Summed over all i the results come to about 1.
            return integrate(i, x -> {
                double p = 1;
                for (int j = 0; j < d.size(); j++)
                    if (j != i)
                        p *= at(j, x);
                return p;
            });
        }
    }

    private static double invert(java.util.function.DoubleUnaryOperator cdf, double q, double lo, double hi) {
        // Bisection for a nondecreasing CDF. 100 halvings shrink the bracket by a factor of 2^100,
        // and a q outside the CDF's range returns an endpoint of [lo, hi].
        for (int i = 0; i < 100; i++) {
            double mid = 0.5 * (lo + hi);
            if (cdf.applyAsDouble(mid) < q)
                lo = mid;
            else
                hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    // ---- Outputs ----

    private static JSONObject density(Dist d) {
        // The plot range is the 0.1% to 99.9% quantiles, widened by 4% of that span on each side,
        // then cut back to the support for Beta and Gamma.
        double a = d.quantile(0.001), b = d.quantile(0.999);
        double pad = (b - a) * 0.04;
        a -= pad;
        b += pad;
        if (d.fam == 'B') {
            a = max(a, 0);
            b = min(b, 1);
        }
        if (d.fam == 'G')
            a = max(a, 0);
        JSONArray xs = new JSONArray(), ys = new JSONArray();
        int m = 64;
        for (int i = 0; i < m; i++) {
            double x = a + (b - a) * i / (m - 1);
            double y = d.pdf(x);
            xs.put(x);
            // 64 evenly spaced points; a non-finite density at a boundary is plotted as 0.
            ys.put(Double.isFinite(y) ? y : 0);
        }
        return new JSONObject().put("x", xs).put("y", ys);
    }

    /** Write the exact report fields onto {@code out}. */
    static void analyse(JSONObject out, Model mdl, JSONObject set, JSONObject config, double level) {
        if (mdl.dirPost != null) {
            analyseShares(out, mdl, set, config, level);
            return;
        }
        // Two-sided tail mass: level 0.95 gives alpha 0.025, so lo and hi are the 2.5% and 97.5%
        // quantiles.
        double alpha = (1 - level) / 2;
        JSONArray nodes = set.getJSONArray("nodes"), labels = set.getJSONArray("labels");
        JSONArray priorSd = set.optJSONArray("priorSd");
        String scale = set.getString("scale");
        int k = mdl.post.size();

        out.put("exact", true).put("exactWhat", mdl.what).put("exactPrior", mdl.prior.describe());

        JSONArray params = new JSONArray();
        for (int i = 0; i < k; i++) {
            Dist d = mdl.post.get(i);
            JSONObject p = new JSONObject().put("node", nodes.getString(i)).put("label", labels.getString(i))
                    .put("mean", d.mean()).put("sd", d.sd()).put("lo", d.quantile(alpha)).put("hi", d.quantile(1 - alpha))
                    .put("q25", d.quantile(0.25)).put("median", d.quantile(0.5)).put("q75", d.quantile(0.75))
                    .put("density", density(d)).put("exact", true).put("posterior", d.describe());
            if (priorSd != null && i < priorSd.length() && !priorSd.isNull(i)) {
                double ps = priorSd.getDouble(i);
                // notLearned flags a posterior SD above 90% of the prior SD given in the set, for
                // example 0.95 against 1.
                p.put("priorSd", ps).put("sdShareOfPrior", d.sd() / ps).put("notLearned", d.sd() / ps > 0.9);
            }
            if ("coefficient".equals(scale)) {
                double pPos = 1 - d.cdf(0.0);
                p.put("pPositive", pPos).put("excludesZero", p.getDouble("lo") > 0 || p.getDouble("hi") < 0);
                // The Savage-Dickey Bayes factor against "the coefficient is exactly 0": the prior
                // density at 0 over the posterior density at 0.
                double f = d.pdf(0.0), f0 = mdl.priorOf(i).pdf(0.0);
                // Reported only when both densities at 0 are positive, so the ratio is finite and
                // nonzero.
                if (f > 0 && f0 > 0)
                    p.put("bfNonzero", f0 / f);
            }
            params.put(p);
        }
        out.put("parameters", params);

        // The shared prior is the distribution of a group not yet observed, so it is reported as
        // the prediction for a new one.
        if (mdl.newGroup) {
            Dist d = mdl.prior;
            JSONObject o = new JSONObject().put("id", "newGroup").put("label", "A new group").put("mean", d.mean())
                    .put("sd", d.sd()).put("lo", d.quantile(alpha)).put("hi", d.quantile(1 - alpha))
                    .put("q25", d.quantile(0.25)).put("median", d.quantile(0.5)).put("q75", d.quantile(0.75))
                    .put("density", density(d));
            out.put("overall", new JSONArray().put(o));
        }

        // Thresholds.
        JSONArray th = new JSONArray();
        JSONArray want = config.optJSONArray("thresholds");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++)
            ids.add(nodes.getString(i));
        if (want != null)
            for (int t = 0; t < want.length(); t++) {
                JSONObject q = want.getJSONObject(t);
                // Thresholds that name a node outside this set are skipped.
                int i = ids.indexOf(q.optString("node"));
                if (i < 0)
                    continue;
                // Any op other than "<" counts as above; the default is ">".
                boolean above = !"<".equals(q.optString("op", ">"));
                double value = q.optDouble("value", 0);
                // The same threshold under the component's prior gives the prior probability for
                // the Bayes factor.
                double c = mdl.post.get(i).cdf(value),
                        c0 = mdl.priorOf(i).cdf(value);
                double pr = above ? 1 - c : c, p0 = above ? 1 - c0 : c0;
                JSONObject row = new JSONObject().put("node", ids.get(i)).put("label", labels.getString(i))
                        .put("op", above ? ">" : "<").put("value", value).put("p", pr);
                oddsBf(row, "bf", pr, p0);
                th.put(row);
            }
        out.put("thresholds", th);

        // Comparisons run only for sets marked comparable that have at least two components.
        if (!set.optBoolean("comparable", false) || k < 2)
            return;

        Grid g = new Grid(mdl.post);
        List<Dist> twoPriors = new ArrayList<>();
        twoPriors.add(mdl.prior);
        twoPriors.add(mdl.prior);
        Grid g0 = new Grid(twoPriors); // the prior difference, for the Savage-Dickey bf
        JSONObject eq = config.optJSONObject("equivalence");
        // NaN when no equivalence margin is configured, which turns off every equivalence output
        // below. The sign of delta is ignored.
        double delta = eq == null ? Double.NaN : Math.abs(eq.optDouble("delta", Double.NaN));
        boolean ratios = "probability".equals(scale) || "share".equals(scale) || "positive".equals(scale)
                || "rate".equals(scale);
        boolean odds = "probability".equals(scale) || "share".equals(scale);
        // Beta posteriors bound every difference to [−1,1].
        boolean bounded01 = mdl.prior.fam == 'B';

        // The point-null Bayes factor for "two groups are identical" (Savage-Dickey): the prior
        // density of the difference at zero over its posterior density at zero, both numerical
        // derivatives of the difference CDF.
        double e0 = 1e-4 * mdl.prior.sd();
        // A central difference of the prior difference CDF at 0, with half-width 1e-4 prior SDs,
        // gives the prior density of the difference there.
        double prior0 = (g0.diffCdf(0, 1, e0) - g0.diffCdf(0, 1, -e0)) / (2 * e0);
        // Prior probability that two groups differ by at most delta, the baseline for
        // bfEquivalent.
        double priorEq = Double.isNaN(delta) ? Double.NaN : g0.diffCdf(0, 1, delta) - g0.diffCdf(0, 1, -delta);

        double[][] pg = new double[k][k]; // P(i > j)
        JSONArray pairs = new JSONArray();
        // Broadcast table: with more than 12 groups, compare all against the leader (computed once
        // up front so the row filter is deterministic).
        int lead = 0;
        if (k > 12) {
            // Ties keep the earlier index.
            for (int a = 1; a < k; a++)
                if (mdl.post.get(a).mean() > mdl.post.get(lead).mean())
                    lead = a;
            out.put("pairwiseAgainst", nodes.getString(lead));
        }
        for (int a = 0; a < k; a++)
            for (int b = a + 1; b < k; b++) {
                if (k > 12 && a != lead && b != lead)
                    continue; // broadcast to the leader only
                // Effectively final copies, so the lambda below can capture the indices.
                int A = a, B = b;
                Dist da = mdl.post.get(a), db = mdl.post.get(b);
                double pGt = g.pGreater(a, b);
                pg[a][b] = pGt;
                pg[b][a] = 1 - pGt;
                // SD of the difference under independence, √(sdA² + sdB²). It scales the numerical
                // derivative at zero.
                double dm = da.mean() - db.mean(), dsd = sqrt(da.sd() * da.sd() + db.sd() * db.sd());
                // Bisection bracket for difference quantiles: [−1,1] for Beta, otherwise the
                // widest difference the grid can hold.
                double dLo = bounded01 ? -1 : g.lo - g.hi, dHi = bounded01 ? 1 : g.hi - g.lo;
                java.util.function.DoubleUnaryOperator cdf = t -> g.diffCdf(A, B, t);
                double qlo = invert(cdf, alpha, dLo, dHi), qhi = invert(cdf, 1 - alpha, dLo, dHi);
                JSONObject pr = new JSONObject().put("a", nodes.getString(a)).put("b", nodes.getString(b))
                        .put("labelA", labels.getString(a)).put("labelB", labels.getString(b)).put("pGreater", pGt)
                        .put("difference", new JSONObject().put("mean", dm).put("lo", qlo).put("hi", qhi)
                                .put("density", diffDensity(cdf, dLo, dHi, alpha, bounded01)));
                if (!Double.isNaN(delta))
                    pr.put("pEquivalent", cdf.applyAsDouble(delta) - cdf.applyAsDouble(-delta)).put("delta", delta);
                oddsBf(pr, "bfGreater", pGt, 0.5); // P(i > j) against its prior of 1/2
                // Savage-Dickey bf that the two are different, against the prior difference density.
                double e = 1e-4 * dsd;
                // Posterior density of the difference at 0, by the same central difference scaled
                // to this pair's spread.
                double post0 = (cdf.applyAsDouble(e) - cdf.applyAsDouble(-e)) / (2 * e);
                if (post0 > 0 && prior0 > 0)
                    pr.put("bfDiffer", prior0 / post0);
                // P(|diff| <= delta) against its prior probability, in the same prior-odds form as
                // bfGreater.
                if (!Double.isNaN(delta))
                    oddsBf(pr, "bfEquivalent", pr.getDouble("pEquivalent"), priorEq);
                // Ratios apply to positive scales; odds ratios apply only to probabilities and
                // shares.
                if (ratios)
                    pr.put("ratio", ratio(g, a, b, alpha, false));
                if (odds)
                    pr.put("oddsRatio", ratio(g, a, b, alpha, true));
                pairs.put(pr);
            }
        out.put("pairwise", pairs);

        // Probability of being the largest: an integral over the leading group's value.
        JSONArray lg = new JSONArray();
        for (int i = 0; i < k; i++) {
            double pl = g.pLargest(i);
            double rank = 1;
            // For k > 12, pg is filled only for pairs involving the leader, so the other pairs are
            // computed here on demand.
            for (int j = 0; j < k; j++)
                if (j != i)
                    rank += k > 12 && i != lead && j != lead ? g.pGreater(j, i) : pg[j][i]; // expected rank: 1 + number ranked above
            JSONObject row = new JSONObject().put("node", nodes.getString(i)).put("label", labels.getString(i))
                    .put("p", pl).put("expectedRank", rank);
            // The prior chance of being largest is taken as 1/k.
            oddsBf(row, "bf", pl, 1.0 / k);
            lg.put(row);
        }
        out.put("largest", lg);
    }

    /**
     * The exact report for a composite under its Dirichlet posterior; each component's share is a
     * Beta marginal.
     */
    static void analyseShares(JSONObject out, Model mdl, JSONObject set, JSONObject config, double level) {
        double alpha = (1 - level) / 2;
        JSONArray nodes = set.getJSONArray("nodes"), labels = set.getJSONArray("labels");
        JSONArray priorSd = set.optJSONArray("priorSd");
        // a holds the posterior Dirichlet parameters and a0v the prior ones; sa and s0 below are
        // their totals.
        double[] a = mdl.dirPost, a0v = mdl.dirPrior;
        int k = a.length;
        double sa = 0, s0 = 0;

        for (int i = 0; i < k; i++) {
            sa += a[i];
            s0 += a0v[i];
        }
        out.put("exact", true).put("exactWhat", mdl.what).put("exactPrior", mdl.priorText);

        JSONArray params = new JSONArray();
        for (int i = 0; i < k; i++) {
            Dist d = mdl.post.get(i);
            JSONObject p = new JSONObject().put("node", nodes.getString(i)).put("label", labels.getString(i))
                    .put("mean", d.mean()).put("sd", d.sd()).put("lo", d.quantile(alpha)).put("hi", d.quantile(1 - alpha))
                    .put("q25", d.quantile(0.25)).put("median", d.quantile(0.5)).put("q75", d.quantile(0.75))
                    .put("density", density(d)).put("exact", true).put("posterior", d.describe());
            if (priorSd != null && i < priorSd.length() && !priorSd.isNull(i)) {
                double ps = priorSd.getDouble(i);
                p.put("priorSd", ps).put("sdShareOfPrior", d.sd() / ps).put("notLearned", d.sd() / ps > 0.9);
            }
            params.put(p);
        }
        out.put("parameters", params);

        JSONArray th = new JSONArray();
        JSONArray want = config.optJSONArray("thresholds");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++)
            ids.add(nodes.getString(i));
        if (want != null)
            for (int t = 0; t < want.length(); t++) {
                JSONObject q = want.getJSONObject(t);
                int i = ids.indexOf(q.optString("node"));
                if (i < 0)
                    continue;
                boolean above = !"<".equals(q.optString("op", ">"));
                double value = q.optDouble("value", 0);
                double c = mdl.post.get(i).cdf(value),
                        c0 = new Dist('B', a0v[i], s0 - a0v[i]).cdf(value);
                double pr = above ? 1 - c : c, p0 = above ? 1 - c0 : c0;
                JSONObject row = new JSONObject().put("node", ids.get(i)).put("label", labels.getString(i))
                        .put("op", above ? ">" : "<").put("value", value).put("p", pr);
                oddsBf(row, "bf", pr, p0);
                th.put(row);
            }
        out.put("thresholds", th);

        if (!set.optBoolean("comparable", false) || k < 2)
            return;
        JSONObject eq = config.optJSONObject("equivalence");
        double delta = eq == null ? Double.NaN : Math.abs(eq.optDouble("delta", Double.NaN));

        double[][] pg = new double[k][k]; // P(i > j)
        JSONArray pairs = new JSONArray();
        // Broadcast table: with more than 12 components, compare all against the leader (computed
        // up front so the row filter is deterministic).
        int lead = 0;
        if (k > 12) {
            for (int i = 1; i < k; i++)
                if (a[i] > a[lead])
                    lead = i;
            out.put("pairwiseAgainst", nodes.getString(lead));
        }
        for (int i = 0; i < k; i++)
            for (int j = i + 1; j < k; j++) {
                if (k > 12 && i != lead && j != lead)
                    continue; // broadcast to the leader only
                // r is Beta(a_i, a_j), i's fraction of the pair, and s is Beta(a_i + a_j, rest),
                // the pair's share of the whole. Both follow from the Dirichlet aggregation
                // property.
                Pair post = new Pair(a[i], a[j], sa - a[i] - a[j]),
                        pri = new Pair(a0v[i], a0v[j], s0 - a0v[i] - a0v[j]);
                // share_i > share_j exactly when r > 1/2, so only r's CDF is needed. The same
                // calculation on the prior pair gives the prior probability.
                double pGt = 1 - post.r.cdf(0.5), pGt0 = 1 - pri.r.cdf(0.5);
                pg[i][j] = pGt;
                pg[j][i] = 1 - pGt;
                java.util.function.DoubleUnaryOperator cdf = post::diffCdf;
                // A difference of two shares lies in [−1,1].
                double qlo = invert(cdf, alpha, -1, 1), qhi = invert(cdf, 1 - alpha, -1, 1);
                JSONObject pr = new JSONObject().put("a", nodes.getString(i)).put("b", nodes.getString(j))
                        .put("labelA", labels.getString(i)).put("labelB", labels.getString(j)).put("pGreater", pGt)
                        .put("difference", new JSONObject().put("mean", mdl.post.get(i).mean() - mdl.post.get(j).mean())
                                .put("lo", qlo).put("hi", qhi).put("density", diffDensity(cdf, -1, 1, alpha, true)));
                if (!Double.isNaN(delta))
                    pr.put("pEquivalent", post.diffCdf(delta) - post.diffCdf(-delta)).put("delta", delta);
                // Here the prior for P(i > j) comes from the Dirichlet prior rather than being
                // fixed at 1/2.
                oddsBf(pr, "bfGreater", pGt, pGt0);
                // Savage-Dickey bf that the two shares differ: prior density of the difference at
                // zero over its posterior density there.
                double f0 = pri.density0(), f1 = post.density0();
                if (f0 > 0 && f1 > 0 && Double.isFinite(f0) && Double.isFinite(f1))
                    pr.put("bfDiffer", f0 / f1);
                // The equivalence Bayes factor is P(|diff| <= delta) against its prior probability,
                // the prior-odds form used by bfGreater.
                if (!Double.isNaN(delta))
                    oddsBf(pr, "bfEquivalent", pr.getDouble("pEquivalent"),
                            pri.diffCdf(delta) - pri.diffCdf(-delta));
                // The share ratio and its odds ratio, both one-dimensional quantile inversions.
                double rm = post.r.quantile(0.5), rl = post.r.quantile(alpha), rh = post.r.quantile(1 - alpha);
                pr.put("ratio", new JSONObject().put("median", rm / (1 - rm)).put("lo", rl / (1 - rl))
                        .put("hi", rh / (1 - rh)));
                // The odds-ratio CDF is inverted on the log scale over [−40, 40], that is for
                // ratios from e^−40 to e^40.
                java.util.function.DoubleUnaryOperator oc = lr -> post.oddsCdf(Math.exp(lr));
                pr.put("oddsRatio", new JSONObject().put("median", Math.exp(invert(oc, 0.5, -40, 40)))
                        .put("lo", Math.exp(invert(oc, alpha, -40, 40)))
                        .put("hi", Math.exp(invert(oc, 1 - alpha, -40, 40))));
                pairs.put(pr);
            }
        out.put("pairwise", pairs);

        // Probability of largest: a Dirichlet is independent Gamma(a_i, 1) variables normalised
        // by their sum, so the largest share belongs to the largest of those Gammas.
        List<Dist> g = new ArrayList<>(), g0 = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            // Rate 1 is enough, because normalising by the sum cancels any common scale.
            g.add(new Dist('G', a[i], 1));
            g0.add(new Dist('G', a0v[i], 1));
        }
        Grid gg = new Grid(g), gg0 = new Grid(g0);
        JSONArray lg = new JSONArray();
        for (int i = 0; i < k; i++) {
            double pl = gg.pLargest(i);
            double rank = 1;
            for (int j = 0; j < k; j++)
                if (j != i)
                    rank += pg[j][i];
            JSONObject row = new JSONObject().put("node", nodes.getString(i)).put("label", labels.getString(i))
                    .put("p", pl).put("expectedRank", rank);
            // The prior chance of being largest comes from the prior Gammas rather than 1/k.
            oddsBf(row, "bf", pl, gg0.pLargest(i));
            lg.put(row);
        }
        out.put("largest", lg);
    }

    /**
     * Two components i, j of a Dirichlet: {@code r} is i's share of the pair, {@code s} the pair's
     * share of the whole ({@code null} when nothing else remains).
     */
    static final class Pair {
        final Dist r; // i's share of the pair
        final Dist s; // the pair's share of the whole
        final Grid grid;

        Pair(double ai, double aj, double rest) {
            r = new Dist('B', ai, aj);
            // When less than 1e-12 remains outside the pair, the pair is treated as the whole and
            // s is dropped.
            s = rest > 1e-12 ? new Dist('B', ai + aj, rest) : null;
            List<Dist> d = new ArrayList<>();
            // Grid row 0 is s and row 1 is r; the grid is built only when s exists.
            d.add(s == null ? r : s);
            d.add(r);
            grid = s == null ? null : new Grid(d);
        }

        /** P(share_i - share_j <= t). */
        double diffCdf(double t) {
            // Without s, share_i − share_j = 2r − 1, so P(diff ≤ t) = F_r((1+t)/2). For example, t
            // = 0 gives F_r(0.5).
            if (s == null)
                return r.cdf((1 + t) / 2);
            // With s the difference is s·(2r − 1), so F_r((1 + t/s)/2) is integrated over s. At s
            // ≤ 0 the difference is 0, and the event holds exactly when t ≥ 0.
            return grid.integrate(0, v -> v <= 0 ? (t >= 0 ? 1 : 0) : grid.at(1, (1 + t / v) / 2));
        }

        /** Density of share_i - share_j at zero. */
        double density0() {
            // The density of 2r − 1 at 0 is f_r(0.5)/2.
            double fr = r.pdf(0.5) / 2;
            if (s == null)
                return fr;
            double A = s.p1, B = s.p2;
            // With s, the density at 0 is scaled by E[1/s]. For Beta(A, B) that is (A+B−1)/(A−1),
            // and it is infinite when A ≤ 1; for example A = 3 and B = 2 give 2.
            return A > 1 ? fr * (A + B - 1) / (A - 1) : Double.POSITIVE_INFINITY;
        }

        /** P(odds ratio of share i to share j <= q). */
        double oddsCdf(double q) {
            // Without s the two shares sum to 1, and root(1, q) = √q/(1+√q) is the r at which the
            // odds ratio reaches q. For example, q = 4 gives 2/3.
            if (s == null)
                return r.cdf(root(1, q));
            // With s = v, share_i = v·r and share_j = v·(1−r). The odds ratio rises with r, so
            // P(OR ≤ q | v) = F_r(root(v, q)).
            return grid.integrate(0, v -> grid.at(1, root(v, q)));
        }

        /** The share of the pair at which the odds ratio equals q, given the pair's total v. */
        private static double root(double v, double q) {
            // Setting the odds ratio of v·r against v·(1−r) equal to q gives v(1−q)r² + b·r − q =
            // 0. This returns its root in [0,1], written as 2q/(b + √disc) to avoid cancellation,
            // with disc clamped at 0 against rounding.
            double b = 1 - v + q * (1 + v);
            double disc = Math.max(0, b * b + 4 * v * q * (1 - q));
            return 2 * q / (b + Math.sqrt(disc));
        }
    }

    private static JSONObject diffDensity(java.util.function.DoubleUnaryOperator cdf, double lo, double hi, double alpha,
            boolean bounded01) {
        // The plot range runs from the difference's 0.1% to its 99.9% quantile, padded by 4% and
        // clipped to [−1,1] for bounded shares or proportions.
        double a = invert(cdf, 0.001, lo, hi), b = invert(cdf, 0.999, lo, hi);
        double pad = (b - a) * 0.04;
        a -= pad;
        b += pad;
        if (bounded01) {
            a = max(a, -1);
            b = min(b, 1);
        }
        // Central difference with half-width 0.1% of the range. Negative values from interpolation
        // error are clamped to 0.
        double e = (b - a) * 0.001;
        JSONArray xs = new JSONArray(), ys = new JSONArray();
        int m = 64;
        for (int i = 0; i < m; i++) {
            double x = a + (b - a) * i / (m - 1);
            xs.put(x);
            ys.put(Math.max(0, (cdf.applyAsDouble(x + e) - cdf.applyAsDouble(x - e)) / (2 * e)));
        }
        return new JSONObject().put("x", xs).put("y", ys);
    }

    /** The ratio (or odds ratio) of a to b, by inverting its CDF on the log scale. */
    private static JSONObject ratio(Grid g, int a, int b, double alpha, boolean odds) {
        // Bisection on log r keeps the search on positive ratios and gives equal resolution at
        // every magnitude.
        java.util.function.DoubleUnaryOperator cdf = lr -> g.ratioCdf(a, b, Math.exp(lr), odds);
        double lo = -40, hi = 40;
        return new JSONObject().put("median", Math.exp(invert(cdf, 0.5, lo, hi)))
                .put("lo", Math.exp(invert(cdf, alpha, lo, hi))).put("hi", Math.exp(invert(cdf, 1 - alpha, lo, hi)));
    }

    /**
     * Stores the prior probability and, where both probabilities lie strictly inside (0,1), the
     * posterior odds over the prior odds.
     */
    private static void oddsBf(JSONObject row, String key, double p, double p0) {
        row.put(key + "Prior", p0);
        if (p <= 0 || p >= 1 || p0 <= 0 || p0 >= 1)
            return;
        // For example, p = 0.8 against p0 = 0.5 gives (0.8/0.2)/(0.5/0.5) = 4.
        row.put(key, (p / (1 - p)) / (p0 / (1 - p0)));
    }

    private static double logBeta(double a, double b) {
        return ClassicalTests.logGamma(a) + ClassicalTests.logGamma(b) - ClassicalTests.logGamma(a + b);
    }

    /**
     * Four significant figures in plain notation with trailing zeros removed. new BigDecimal(0.1)
     * holds the exact binary value, which rounds to 0.1000 and prints as 0.1, and 1234567 prints
     * as 1235000.
     */
    private static String n(double v) {
        return new java.math.BigDecimal(v).round(new java.math.MathContext(4)).stripTrailingZeros().toPlainString();
    }
}
