package uk.co.weltevik.minerva.model.hypothesis;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.MultivariateNormalBuilder;

/**
 * Exact log marginal evidence for conjugate prior/likelihood pairings: Beta-Binomial, Gamma-Poisson
 * (event rates and exponential lifetimes), Normal-Normal with known standard errors,
 * Dirichlet-multinomial and the multivariate Normal-Inverse-Wishart block. Anything outside those
 * closed forms yields {@link Double#NaN}. Pure arithmetic.
 */
public final class ExactEvidence {

    private ExactEvidence() {
    }

    /**
     * Exact LOG marginal evidence {@code ln P(data | hypothesis)} for the given construct and evidence
     * spec; {@code NaN} when the construct has no exact route or the spec falls outside it.
     */
    public static double logEvidence(String construct, JSONObject spec) {
        if (spec == null || construct == null) {
            return Double.NaN;
        }
        try {
            if ("betaBinomial".equalsIgnoreCase(construct)) {
                return betaBinomial(spec);
            }
            if ("eventRate".equalsIgnoreCase(construct)) {
                return eventRate(spec);
            }
            if ("lifetime".equalsIgnoreCase(construct)) {
                return lifetime(spec);
            }
            if ("normal".equalsIgnoreCase(construct)) {
                return normal(spec);
            }
            if ("dirichletMultinomial".equalsIgnoreCase(construct)
                    || "multinomial".equalsIgnoreCase(construct)) {
                return dirichlet(spec);
            }
            if ("multivariateNormal".equalsIgnoreCase(construct)) {
                // Conjugate multivariate-t block (Normal-Inverse-Wishart).
                return MultivariateNormalBuilder.logEvidence(spec);
            }
            return Double.NaN;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Short clause naming the closed form used for the construct, or null. */
    public static String what(String construct) {
        if ("betaBinomial".equalsIgnoreCase(construct)) {
            return "a fixed Beta prior (Beta-Binomial marginal likelihood)";
        }
        if ("eventRate".equalsIgnoreCase(construct) || "lifetime".equalsIgnoreCase(construct)) {
            return "a fixed Gamma prior (Gamma-Poisson marginal likelihood)";
        }
        if ("normal".equalsIgnoreCase(construct)) {
            return "a fixed Normal prior with known standard errors (Normal marginal likelihood)";
        }
        if ("dirichletMultinomial".equalsIgnoreCase(construct) || "multinomial".equalsIgnoreCase(construct)) {
            return "a fixed Dirichlet prior (Dirichlet-multinomial marginal likelihood)";
        }
        if ("multivariateNormal".equalsIgnoreCase(construct)) {
            return "a Normal-Inverse-Wishart prior (multivariate-t marginal likelihood)";
        }
        return null;
    }

    // ===================================================================================
    // Binomial — fixed Beta prior (Beta-Binomial)
    // ===================================================================================

    /** Exact Beta-Binomial: {@code B(a+x, b+n-x)/B(a,b)} per group, or once over the summed counts
     *  when shared, over whole counts on an unbounded [0,1] prior. With {@code compact} each row also
     *  adds its binomial coefficient and a {@code 1/ceil(cap)} reference term. */
    static double betaBinomial(JSONObject spec) {
        if ("learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"))) {
            return Double.NaN; // only a fixed prior has a closed form here
        }
        JSONArray b = spec.optJSONArray("bounds");
        // Missing bounds are read as [0,1], so only an explicitly narrowed interval is rejected.
        if (b != null && (b.optDouble(0, 0.0) != 0.0 || b.optDouble(1, 1.0) != 1.0)) {
            return Double.NaN; // bounded Beta has no closed form here
        }
        double[] ab = HypothesisTests.betaPrior(spec);
        JSONArray rows = spec.optJSONArray("rows");
        if (ab == null || rows == null || rows.length() == 0) {
            return Double.NaN;
        }
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        boolean compact = spec.optBoolean("compact", true);
        Set<String> seen = new HashSet<>();
        int R = rows.length();
        double[] n = new double[R];
        double[] x = new double[R];
        double cap = 1.0;
        for (int i = 0; i < R; i++) {
            JSONObject r = rows.getJSONObject(i);
            for (String k : r.keySet()) {
                // Any key ending in "Bound" marks interval-censored evidence, which makes the
                // whole spec fall back to NaN, not just the one row.
                if (k.endsWith("Bound")) {
                    return Double.NaN; // interval evidence has no exact form
                }
            }
            // A repeated key rejects the spec whether the labels are identical or differ only in
            // whitespace runs.
            if (!seen.add(key(r))) {
                return Double.NaN; // duplicate group
            }
            n[i] = r.optDouble("n", Double.NaN);
            x[i] = r.optDouble("x", Double.NaN);
            // A missing n or x reads as NaN, which whole() rejects. x > n would make n − x
            // negative in the Beta argument.
            if (!whole(n[i]) || !whole(x[i]) || x[i] > n[i]) {
                return Double.NaN;
            }
            cap = Math.max(cap, n[i]);
        }
        double a = ab[0];
        double bb = ab[1];
        double ll = 0.0;
        double sx = 0.0;
        double sn = 0.0;
        for (int i = 0; i < R; i++) {
            if (compact) { // binomial coefficient with a 1/ceil(cap) reference
                // The (long) casts are exact because whole() already checked that every n and x is
                // a non-negative integer. ceil(cap) is at least 1, since cap starts at 1.0, so the
                // log term is never log(0).
                ll += -Math.log(Math.ceil(cap)) + ClassicalTests.logChoose((long) n[i], (long) x[i]);
            }
            if (perGroup) {
                // Per-group pooling gives each group its own rate drawn from the same Beta prior;
                // shared pooling uses one rate and is applied after the loop over the summed
                // counts.
                ll += logBeta(a + x[i], bb + n[i] - x[i]) - logBeta(a, bb);
            }
            sx += x[i];
            sn += n[i];
        }
        if (!perGroup) {
            ll += logBeta(a + sx, bb + sn - sx) - logBeta(a, bb);
        }
        return ll;
    }

    // ===================================================================================
    // Continuous event-rate / lifetime — Gamma prior (Gamma-Poisson)
    // ===================================================================================

    /** Exact Gamma-Poisson for event-rate rows: Poisson terms at 6-significant-figure exposure plus
     *  the Gamma marginal with shape {@code strength} and rate {@code strength/mean}. With
     *  {@code compact} the events and exposure are totalled per group first. */
    static double eventRate(JSONObject spec) {
        if ("learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"))) {
            return Double.NaN;
        }
        // Any explicit rate prior falls outside the fixed Gamma form handled here.
        if (!spec.optString("ratePrior", "").trim().isEmpty()) {
            return Double.NaN;
        }
        double mu = spec.optDouble("mean", 1.0);
        double k = spec.optDouble("strength", 1.0);
        JSONArray rows = spec.optJSONArray("rows");
        if (!(mu > 0) || !(k > 0) || rows == null || rows.length() == 0) {
            return Double.NaN;
        }
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        boolean compact = spec.optBoolean("compact", true);
        Map<String, List<JSONObject>> g = byGroup(rows);
        if (g == null) {
            return Double.NaN;
        }
        List<double[]> units = new ArrayList<>(); // per-group {events, exposure}
        double ll = 0.0;
        for (List<JSONObject> recs : g.values()) {
            double ev;
            double t;
            double[] u = new double[2];
            if (compact) {
                ev = 0;
                double ex = 0;
                for (JSONObject rec : recs) {
                    ev += rec.optDouble("events", 0.0);
                    ex += rec.optDouble("exposure", 0.0);
                }
                // In compact mode the exposure is rounded once on the group total, so the result
                // can differ slightly from rounding each row first. The same rounded t feeds both
                // the Poisson term and the Gamma marginal, so the two stay consistent.
                t = sig6(ex);
                double c = poisson(ev, t);
                if (Double.isNaN(c)) {
                    return Double.NaN;
                }
                ll += c;
                u[0] += ev;
                u[1] += t;
            } else {
                // In non-compact mode each row adds its own Poisson term with its own rounded
                // exposure, while the Gamma marginal still sees only the group totals.
                for (JSONObject rec : recs) {
                    ev = rec.optDouble("events", 0.0);
                    t = sig6(rec.optDouble("exposure", 0.0));
                    double c = poisson(ev, t);
                    if (Double.isNaN(c)) {
                        return Double.NaN;
                    }
                    ll += c;
                    u[0] += ev;
                    u[1] += t;
                }
            }
            units.add(u);
        }
        // The Gamma rate is strength/mean so that the prior mean is k/β = mean; for example mean 2
        // with strength 4 gives β = 2.
        return ll + gammaMarginals(units, perGroup, k, k / mu);
    }

    /** Exact Gamma-Poisson for exponential lifetimes: failures are the non-survivors and the exposure
     *  is the total time per group. With {@code compact} the total time is rounded once and a Poisson
     *  term is added; otherwise each time is rounded and no Poisson term is added. */
    static double lifetime(JSONObject spec) {
        if (!"exponential".equalsIgnoreCase(spec.optString("family", "exponential"))) {
            return Double.NaN; // only the exponential family is handled here
        }
        if ("learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"))) {
            return Double.NaN;
        }
        if (!spec.optString("ratePrior", "").trim().isEmpty()) {
            return Double.NaN; // explicit rate prior is outside the fixed Gamma form
        }
        double mu = spec.optDouble("mean", 1.0);
        double k = spec.optDouble("strength", 1.0);
        JSONArray rows = spec.optJSONArray("rows");
        if (!(mu > 0) || !(k > 0) || rows == null || rows.length() == 0) {
            return Double.NaN;
        }
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        // The default here is false, unlike eventRate and betaBinomial, where compact defaults to
        // true.
        boolean summary = spec.optBoolean("compact", false);
        Map<String, List<JSONObject>> g = byGroup(rows);
        if (g == null) {
            return Double.NaN;
        }
        List<double[]> units = new ArrayList<>(); // per-group {failures, time}
        double ll = 0.0;
        for (List<JSONObject> us : g.values()) {
            double fails = 0;
            double ttt = 0;
            for (JSONObject u : us) { // failures are the non-survivors
                double t = u.optDouble("time", 0.0);
                // The negated test also rejects a NaN time, not just a negative one.
                if (!(t >= 0)) {
                    return Double.NaN;
                }
                // A row with no "survived" flag counts as a failure.
                if (!u.optBoolean("survived", false)) {
                    fails += 1;
                }
                // Summary mode adds the raw times and rounds the total once at line 257. Otherwise
                // each time is rounded as it is added and the total is left unrounded.
                ttt += summary ? t : sig6(t);
            }
            if (summary) { // one Poisson term on the group totals
                ttt = sig6(ttt);
                double c = poisson(fails, ttt);
                if (Double.isNaN(c)) {
                    return Double.NaN;
                }
                ll += c;
            }
            // Without summary no Poisson term is added, so only the Gamma marginal over the
            // failures and total time contributes.
            units.add(new double[]{fails, ttt});
        }
        return ll + gammaMarginals(units, perGroup, k, k / mu);
    }

    /** Poisson term {@code x ln t - ln x!}; the rate integral is left to {@link #gammaPoisson}. 0 for
     *  {@code x = 0}; NaN when x is not a whole count, t is negative, or x &gt; 0 at zero exposure. */
    private static double poisson(double x, double t) {
        if (!whole(x) || !(t >= 0)) {
            return Double.NaN;
        }
        if (x == 0) {
            return 0.0;
        }
        if (t == 0) {
            // A count x > 0 at zero exposure would need log(0).
            return Double.NaN;
        } // x > 0 with zero exposure is impossible
        return x * Math.log(t) - ClassicalTests.logGamma(x + 1.0);
    }

    /** Sum the Gamma marginals over the per-group units (per-group: a gamma factor per group;
     *  shared: one gamma over the summed counts/time). */
    private static double gammaMarginals(List<double[]> units, boolean perGroup, double k, double beta) {
        double ll = 0.0;
        double sx = 0.0;
        double st = 0.0;
        for (double[] u : units) {
            if (perGroup) {
                ll += gammaPoisson(k, beta, u[0], u[1]);
            }
            sx += u[0];
            st += u[1];
        }
        if (!perGroup) {
            ll += gammaPoisson(k, beta, sx, st);
        }
        return ll;
    }

    /** ln {@code beta^k Gamma(k+x) / (Gamma(k) (beta+t)^(k+x))} — the Gamma-prior integral of the
     *  Poisson rate. */
    private static double gammaPoisson(double k, double beta, double x, double t) {
        // If x = 0 and t = 0 this is exactly 0, so a group with no data adds nothing.
        return k * Math.log(beta) - ClassicalTests.logGamma(k) + ClassicalTests.logGamma(k + x)
                - (k + x) * Math.log(beta + t);
    }

    // ===================================================================================
    // Continuous central / dispersion — known-σ Normal prior (Normal-Normal)
    // ===================================================================================

    /** Exact Normal-Normal over system estimates with known standard errors and a fixed Normal prior
     *  ({@code mean}, {@code betweenSd}). perGroup: each estimate is {@code Normal(m, tau^2 + se^2)};
     *  shared: one common mean drawn from {@code Normal(m, tau^2)} for all estimates. */
    static double normal(JSONObject spec) {
        // The default here is "learned", so a spec must ask for "fixed" explicitly, unlike the
        // other constructs, which default to fixed.
        if (!"fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned"))) {
            return Double.NaN; // only a fixed prior has a closed form here
        }
        if (!"known".equalsIgnoreCase(spec.optString("withinVar", "known"))) {
            return Double.NaN; // only known sampling variances
        }
        double m = spec.optDouble("mean", 0.0);
        double tau = spec.optDouble("betweenSd", 1.0);
        JSONArray rows = spec.optJSONArray("rows");
        if (!(tau > 0) || !Double.isFinite(m) || rows == null || rows.length() == 0) {
            return Double.NaN;
        }
        // Pooling defaults to perGroup here, the opposite of the count-based constructs.
        boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
        Set<String> seen = new HashSet<>();
        int G = rows.length();
        double[] e = new double[G];
        double[] s2 = new double[G];
        for (int i = 0; i < G; i++) {
            JSONObject r = rows.getJSONObject(i);
            if (!seen.add(key(r))) {
                return Double.NaN;
            }
            e[i] = r.optDouble("estimate", Double.NaN);
            double se = r.optDouble("se", Double.NaN);
            if (!Double.isFinite(e[i]) || !(se > 0)) {
                return Double.NaN;
            }
            s2[i] = se * se;
        }
        double t2 = tau * tau;
        if (perGroup) {
            double ll = 0.0;
            for (int i = 0; i < G; i++) {
                double v = t2 + s2[i];
                double u = e[i] - m;
                // The marginal of each estimate is Normal(m, tau^2 + se^2); the estimates are
                // independent because each has its own mean.
                ll += -0.5 * (Math.log(2 * Math.PI * v) + u * u / v);
            }
            return ll;
        }
        // shared: common mean ~ Normal(m, tau^2); closed form via the matrix determinant lemma and Woodbury
        double w = 0;
        double q = 0;
        double lin = 0;
        double ld = 0;
        for (int i = 0; i < G; i++) {
            double u = e[i] - m;
            w += 1 / s2[i];
            q += u * u / s2[i];
            lin += u / s2[i];
            ld += Math.log(2 * Math.PI * s2[i]);
        }
        // Woodbury and determinant-lemma form of the shared case. With D = diag(se^2), the
        // covariance is D + tau^2 11ᵀ, so ln|Σ| = Σ ln(2π se^2) + ln(1 + tau^2 w) and the
        // quadratic form is q − tau^2 lin^2 / (1 + tau^2 w). This avoids building a G×G matrix.
        return -0.5 * (ld + Math.log(1 + t2 * w) + q - t2 * lin * lin / (1 + t2 * w));
    }

    // ===================================================================================
    // Categorical — fixed-or-equal Dirichlet prior (Dirichlet-multinomial)
    // ===================================================================================

    /** Exact categorical evidence via the stick-breaking sequential-binomial chain: x1 of n, then x2 of
     *  n - x1 with q2 = p2/(1-p1), ...; the last category is implied. Fixed shares ({@code "equal"} or
     *  an array) chain binomial terms with link probabilities rounded to 6 significant figures;
     *  otherwise a Dirichlet {@code alpha} prior chains Beta-Binomial terms. With {@code compact}
     *  (default on) each link also adds its binomial coefficient. */
    static double dirichlet(JSONObject spec) {
        JSONArray cats = spec.optJSONArray("categories");
        JSONArray counts = spec.optJSONArray("counts");
        if (cats == null || counts == null || cats.length() < 2 || counts.length() != cats.length()) {
            return Double.NaN;
        }
        int K = cats.length();
        double[] x = new double[K];
        double[] alpha = new double[K];
        Object al = spec.opt("alpha"); // alpha-vector or a scalar uniform
        // A scalar or missing alpha is applied to every category; an array must have exactly K
        // entries.
        if (al instanceof JSONArray && ((JSONArray) al).length() != K) {
            return Double.NaN;
        }
        double n = 0;
        for (int k = 0; k < K; k++) {
            x[k] = counts.optDouble(k, 0.0);
            if (!whole(x[k])) {
                return Double.NaN;
            }
            n += x[k];
            alpha[k] = al instanceof JSONArray ? ((JSONArray) al).optDouble(k, 1.0) : spec.optDouble("alpha", 1.0);
        }
        // a given total must equal the observed counts' sum
        double given = spec.optDouble("n", Double.NaN);
        // The 1e-9 tolerance allows for a total given as a double, but since every count is whole,
        // any real mismatch is at least 1.
        if (!Double.isNaN(given) && Math.abs(given - n) > 1e-9) {
            return Double.NaN;
        }
        double[] fixed = null; // fixed category shares; null means the Dirichlet alpha prior is used
        Object sh = spec.opt("shares");
        if ("equal".equals(sh)) {
            fixed = new double[K];
            Arrays.fill(fixed, 1.0 / K);
        } else if (sh instanceof JSONArray && ((JSONArray) sh).length() == K) {
            fixed = new double[K];
            double t = 0;
            for (int k = 0; k < K; k++) {
                fixed[k] = ((JSONArray) sh).optDouble(k, 0.0);
                t += fixed[k];
            }
            for (int k = 0; k < K; k++) {
                // The shares are normalised to sum to 1. If they sum to zero this divides by zero
                // and yields NaN or infinity.
                fixed[k] /= t;
            }
        }
        if (fixed == null) { // the Dirichlet prior needs every alpha > 0
            for (double a : alpha) {
                if (!(a > 0)) {
                    return Double.NaN;
                }
            }
        }
        boolean compact = spec.optBoolean("compact", true); // per-link C(n_k,x_k) normalisation
        double ll = 0.0;
        double remaining = n;
        double used = 0.0;
        // The last category's count equals the remaining count when the loop ends, so its link
        // would contribute a factor of 1.
        for (int k = 0; k < K - 1; k++) { // the last category is implied
            if (compact) {
                // remaining and x[k] are whole counts with x[k] ≤ remaining, so the casts and the
                // choose are exact.
                ll += ClassicalTests.logChoose((long) remaining, (long) x[k]); // the per-link binomial coefficient
            }
            double fail = remaining - x[k];
            if (fixed != null) {
                // The conditional link probability is the share over what is left unused, for
                // example shares 0.5/0.3/0.2 give q1 = 0.5 and q2 = 0.3/0.5 = 0.6. The 1e-300
                // floor keeps the division finite once the used shares reach 1, and the min keeps
                // rounding drift from pushing q above 1.
                double q = sig6(Math.min(1, fixed[k] / Math.max(1e-300, 1 - used)));
                // A zero probability can only produce zero successes and a probability of one can
                // only produce zero failures; any other case would need log(0).
                if (x[k] > 0 && !(q > 0) || fail > 0 && !(q < 1)) {
                    return Double.NaN; // link probability cannot produce the observed counts
                }
                if (x[k] > 0) {
                    ll += x[k] * Math.log(q);
                }
                if (fail > 0) {
                    ll += fail * Math.log1p(-q);
                }
                used += fixed[k];
            } else {
                double rest = 0.0;
                for (int j = k + 1; j < K; j++) {
                    rest += alpha[j];
                }
                // The Dirichlet aggregation property lets each link be Beta(alpha_k, sum of the
                // later alphas), so the chain of Beta-Binomial terms equals the full
                // Dirichlet-multinomial.
                ll += logBeta(alpha[k] + x[k], rest + fail) - logBeta(alpha[k], rest);
            }
            remaining = fail;
        }
        return ll;
    }

    // ===================================================================================
    // shared helpers
    // ===================================================================================

    /** Group evidence rows by their group label; null when two distinct labels collapse to the same
     *  {@link #key}. */
    static Map<String, List<JSONObject>> byGroup(JSONArray rows) {
        Map<String, List<JSONObject>> g = new LinkedHashMap<>();
        Map<String, String> ids = new LinkedHashMap<>(); // key -> its group label
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // A row with no group maps to the literal label "null", so every such row falls into
            // one group.
            String label = String.valueOf(r.opt("group"));
            // putIfAbsent returns the label first seen for this key. Labels that differ only in
            // whitespace map to the same key and make the result null, instead of being silently
            // merged.
            String prev = ids.putIfAbsent(key(r), label);
            if (prev != null && !prev.equals(label)) {
                return null; // distinct labels with the same key
            }
            g.computeIfAbsent(label, q -> new ArrayList<>()).add(r);
        }
        return g;
    }

    /** Group identity for duplicate checks (whitespace runs replaced by '_'). */
    static String key(JSONObject r) {
        return String.valueOf(r.opt("group")).replaceAll("\\s+", "_");
    }

    static boolean whole(double v) {
        return Double.isFinite(v) && v >= 0 && v == Math.rint(v);
    }

    /** Round to 6 significant figures; zero and non-finite values pass through unchanged. */
    static double sig6(double v) {
        if (!Double.isFinite(v) || v == 0) {
            return v;
        }
        // new BigDecimal(v) keeps the exact binary value before rounding, so for example 0.1234567
        // becomes 0.123457.
        return new BigDecimal(v).round(new MathContext(6)).doubleValue();
    }

    private static double logBeta(double a, double b) {
        return ClassicalTests.logGamma(a) + ClassicalTests.logGamma(b) - ClassicalTests.logGamma(a + b);
    }
}
