package uk.co.weltevik.minerva.model.constructs;

import cern.jet.stat.Probability;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.GoodnessOfFit;

/**
 * Maximum-likelihood fits to a single data set: a continuous family, event
 * rates, binomial chances, lifetimes with survivors, Crow-AMSAA reliability
 * growth, a normal mixture and Dirichlet shares.
 *
 * <p>Where the maximum-likelihood estimate does not exist for the data, or
 * sits on a boundary, the parameter is listed in {@link Result#failures}
 * with the reason, and where a prior is given its posterior mode or mean
 * stands in for the estimate.</p>
 */
public final class SingleDistributionFit {

    private SingleDistributionFit() {
    }

    /** The maximum-likelihood fit for a construct. */
    public static final class Result {
        /** Parameter name -> point estimate, in the order written. */
        public final Map<String, Double> estimates = new LinkedHashMap<>();
        /** Parameters for which no maximum-likelihood estimate exists for
         *  the data, each with the reason and the fallback used. */
        public final java.util.List<String> failures = new java.util.ArrayList<>();
        /** Parameter -> note that is neither a point estimate nor a failing. */
        public final Map<String, String> notes = new LinkedHashMap<>();
        /** log-likelihood at the estimates, or {@code NaN}. */
        public double logLik = Double.NaN;
        /** The method used. */
        public String method = "Maximum likelihood";

        /**
         * The logLik key is left out while logLik is NaN, so a reader can tell "not computed" from
         * a number.
         */
        public JSONObject toJson() {
            // A non-finite estimate is written as null, which the JSON library accepts.
            JSONObject est = new JSONObject();
            for (Map.Entry<String, Double> e : estimates.entrySet()) {
                Double v = e.getValue();
                est.put(e.getKey(), v == null || v.isNaN() || v.isInfinite() ? JSONObject.NULL : v);
            }
            JSONObject o = new JSONObject()
                    .put("method", method)
                    .put("estimates", est)
                    .put("failures", new JSONArray(failures))
                    .put("notes", new JSONObject(notes));
            if (!Double.isNaN(logLik)) {
                o.put("logLik", logLik);
            }
            return o;
        }
    }

    /** A group name as a parameter suffix: every run of whitespace becomes an underscore. */
    static String key(String group) {
        // String.valueOf makes a null group "null", and "Site  A" becomes "Site_A". Two groups
        // that differ only in their whitespace get the same key, so the later group's estimates
        // overwrite the earlier one's.
        return String.valueOf(group).replaceAll("\\s+", "_");
    }

    // ================================================================
    //  A continuous family for one set of values
    // ================================================================

    /**
     * The maximum-likelihood fit of a continuous family to a column of
     * values. With {@code pooling == "perGroup"} it fits each group's own
     * parameters, suffixed with the group's key.
     */
    public static Result distributionFit(JSONObject spec) {
        Result out = new Result();
        String fam = spec.optString("family", "normal").toLowerCase();
        if ("normalmix".equals(fam)) {
            return normalMixture(spec);
        }
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        Map<String, java.util.List<Double>> byGroup = new LinkedHashMap<>();
        JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double v = r.optDouble("value", Double.NaN);
                if (Double.isNaN(v)) {
                    continue;
                }
                // A row with no group is filed under "null" when pooling is per group.
                byGroup.computeIfAbsent(perGroup ? String.valueOf(r.opt("group")) : "",
                        k -> new java.util.ArrayList<>()).add(v);
            }
        }
        if (byGroup.isEmpty()) {
            throw new IllegalArgumentException("No values to fit.");
        }
        // NaN means no threshold was given. Only the pareto and gpd families read it.
        double xm = spec.optDouble("threshold", Double.NaN);
        double ll = 0;
        for (Map.Entry<String, java.util.List<Double>> e : byGroup.entrySet()) {
            double[] x = e.getValue().stream().mapToDouble(Double::doubleValue).toArray();
            String sfx = perGroup ? "_" + key(e.getKey()) : "";
            Map<String, Double> est = fitFamily(fam, x, xm, out, sfx);
            for (Map.Entry<String, Double> p : est.entrySet()) {
                out.estimates.put(p.getKey() + sfx, p.getValue());
            }
            // logLikFamily gives NaN for most families, and one NaN group makes the summed logLik
            // NaN.
            ll += logLikFamily(fam, x, est);
        }
        out.logLik = ll;
        return out;
    }

    /** The estimates of one family, with the parameters that have none recorded in {@code out}. */
    static Map<String, Double> fitFamily(String fam, double[] x, double xm,
                                                 Result out, String sfx) {
        Map<String, Double> est = new LinkedHashMap<>();
        int n = x.length;
        double mean = 0;
        for (double v : x) {
            mean += v;
        }
        mean /= n;
        double var = 0;
        for (double v : x) {
            var += (v - mean) * (v - mean);
        }
        var /= n;
        switch (fam) {
            case "normal": {
                est.put("loc", mean);
                est.put("sigma", Math.sqrt(var));
                // Written as !(var > 0) so that a NaN variance is also caught.
                if (!(var > 0)) {
                    out.failures.add("sigma" + sfx + ": every value is the same, "
                            + "the maximum-likelihood spread is 0");
                }
                return est;
            }
            case "lognormal": {
                double ml = 0;
                double vl = 0;
                for (double v : x) {
                    // Written as !(v > 0) so that zero, negative and NaN values all fail before a
                    // log is taken.
                    if (!(v > 0)) {
                        throw new IllegalArgumentException("A lognormal fit needs positive values.");
                    }
                    ml += Math.log(v);
                }
                ml /= n;
                for (double v : x) {
                    vl += (Math.log(v) - ml) * (Math.log(v) - ml);
                }
                vl /= n;
                est.put("logloc", ml);
                est.put("sigma", Math.sqrt(vl));
                if (!(vl > 0)) {
                    out.failures.add("sigma" + sfx + ": every value is the same, "
                            + "the maximum-likelihood spread is 0");
                }
                return est;
            }
            case "exponential": {
                for (double v : x) {
                    if (!(v >= 0)) {
                        throw new IllegalArgumentException("An exponential fit needs non-negative values.");
                    }
                }
                // The rate is 1/mean. Values 2 and 4 give 1/3.
                est.put("rate", mean > 0 ? 1 / mean : Double.NaN);
                if (!(mean > 0)) {
                    out.failures.add("rate" + sfx + ": every value is 0, "
                            + "the maximum-likelihood rate is infinite");
                }
                return est;
            }
            case "poisson": {
                est.put("rate", mean);
                if (!(mean > 0)) {
                    out.failures.add("rate" + sfx + ": no event in any count, "
                            + "the maximum-likelihood mean count is 0");
                }
                return est;
            }
            case "geometric": {
                // The trial count starts at 1, so p = 1/mean. A mean of 4 gives 0.25.
                est.put("p", mean >= 1 ? 1 / mean : Double.NaN);
                if (!(mean >= 1)) {
                    out.failures.add("p" + sfx + ": a count below 1 cannot be a "
                            + "geometric trial count");
                }
                return est;
            }
            case "negbin": {
                // rate = mean and dispersion r, by Newton's method on the
                // log-likelihood in r.
                est.put("rate", mean);
                // The negative binomial needs variance > mean, and a positive mean. Otherwise the
                // likelihood keeps rising as r grows, so r is reported as NaN.
                if (!(var > mean && mean > 0)) {
                    est.put("r", Double.NaN);
                    out.failures.add("r" + sfx + ": the counts are not over-dispersed "
                            + "(variance " + var + " <= mean " + mean + "): no finite "
                            + "dispersion maximises the likelihood");
                    return est;
                }
                // Newton's method starts from the method-of-moments r. A mean of 2 and a variance
                // of 4 give r = 4/2 = 2.
                double r = mean * mean / (var - mean);
                for (int it = 0; it < 100; it++) {
                    double g = 0;
                    double h = 0;
                    for (double v : x) {
                        g += GoodnessOfFit.digammaOf(v + r) - GoodnessOfFit.digammaOf(r)
                                + Math.log(r / (r + mean)) + (mean - v) / (r + mean);
                        h += GoodnessOfFit.trigammaOf(v + r) - GoodnessOfFit.trigammaOf(r)
                                + 1.0 / r - 1.0 / (r + mean)
                                - (mean - v) / ((r + mean) * (r + mean));
                    }
                    // A Newton step is taken only while the second derivative is negative, that
                    // is, while the log-likelihood is concave there. Otherwise the loop stops and
                    // the current r is kept.
                    if (!(h < 0)) {
                        break;
                    }
                    double nr = r - g / h;
                    // A step that would make r zero or negative halves r instead, so r stays
                    // positive.
                    if (!(nr > 0)) {
                        nr = r / 2;
                    }
                    // Stops once a step changes r by less than a relative 1e-10. At most 100 steps
                    // are taken, and the last r is kept even if it has not converged.
                    if (Math.abs(nr - r) < 1e-10 * r) {
                        r = nr;
                        break;
                    }
                    r = nr;
                }
                est.put("r", r);
                return est;
            }
            case "gamma": {
                double[] f = GoodnessOfFit.mle("gamma", x);
                if (f == null) {
                    out.failures.add("gamma" + sfx + ": the fit needs positive, non-identical values");
                    return est;
                }
                // shape and rate
                est.put("k", f[0]);
                est.put("rate", f[1]);
                return est;
            }
            case "weibull": {
                double[] f = GoodnessOfFit.mle("weibull", x);
                if (f == null) {
                    out.failures.add("weibull" + sfx + ": the fit needs positive, non-identical values");
                    return est;
                }
                // shape k, scale eta
                est.put("k", f[0]);
                est.put("eta", f[1]);
                return est;
            }
            case "beta": {
                double[] f = GoodnessOfFit.mle("beta", x);
                if (f == null) {
                    out.failures.add("beta" + sfx + ": the fit needs values strictly between 0 and 1");
                    return est;
                }
                // mean and concentration
                est.put("m", f[0] / (f[0] + f[1]));
                est.put("conc", f[0] + f[1]);
                return est;
            }
            case "gumbel":
            case "logistic":
            case "cauchy":
            case "laplace": {
                double[] f = GoodnessOfFit.mle(fam, x);
                if (f == null) {
                    out.failures.add(fam + sfx + ": a degenerate sample");
                    return est;
                }
                est.put("loc", f[0]);
                est.put("scale", f[1]);
                return est;
            }
            case "gev": {
                double[] f = GoodnessOfFit.mle("gev", x);
                if (f == null) {
                    out.failures.add("gev" + sfx + ": the fit did not converge");
                    return est;
                }
                est.put("loc", f[0]);
                est.put("scale", f[1]);
                est.put("xi", f[2]);
                return est;
            }
            case "pareto": {
                double[] f = GoodnessOfFit.mle("pareto", x);
                if (f == null) {
                    out.failures.add("pareto" + sfx + ": the fit needs positive values above the threshold");
                    return est;
                }
                // the threshold, when given, is the minimum, and alpha is fitted against it
                double alpha = f[1];
                if (!Double.isNaN(xm)) {
                    double sl = 0;
                    for (double v : x) {
                        sl += Math.log(v / xm);
                    }
                    alpha = n / sl;
                }
                est.put("xm", Double.isNaN(xm) ? f[0] : xm);
                est.put("alpha", alpha);
                return est;
            }
            case "gpd": {
                double[] f = GoodnessOfFit.mle("gpd", x);
                if (f == null) {
                    out.failures.add("gpd" + sfx + ": the fit did not converge");
                    return est;
                }
                est.put("xm", Double.isNaN(xm) ? f[0] : xm);
                est.put("eta", f[1]);
                est.put("xi", f[2]);
                return est;
            }
            default:
                throw new IllegalArgumentException("No maximum-likelihood fit for the family " + fam + " yet.");
        }
    }

    /** The log-likelihood at the estimates for the normal, exponential and Poisson families; NaN otherwise. */
    static double logLikFamily(String fam, double[] x, Map<String, Double> e) {
        double ll = 0;
        switch (fam) {
            case "normal": {
                double m = e.get("loc");
                double s = e.get("sigma");
                if (!(s > 0)) {
                    return Double.NaN;
                }
                for (double v : x) {
                    ll += -0.5 * Math.log(2 * Math.PI * s * s) - (v - m) * (v - m) / (2 * s * s);
                }
                return ll;
            }
            case "exponential": {
                double r = e.get("rate");
                if (!(r > 0)) {
                    return Double.NaN;
                }
                for (double v : x) {
                    ll += Math.log(r) - r * v;
                }
                return ll;
            }
            case "poisson": {
                double r = e.get("rate");
                if (!(r > 0)) {
                    return Double.NaN;
                }
                for (double v : x) {
                    ll += v * Math.log(r) - r - lgamma(v + 1);
                }
                return ll;
            }
            default:
                return Double.NaN;
        }
    }

    // log Gamma
    static double lgamma(double x) {
        return cern.jet.stat.Gamma.logGamma(x);
    }

    // ================================================================
    //  eventRate -- events over exposure
    // ================================================================

    /**
     * An exponential rate from per-group {@code events} and {@code exposure}.
     * Maximum likelihood is {@code events / exposure}; for a group with no
     * event that is 0, which is reported as a failure, and the posterior mode
     * under the prior {@code Gamma(strength, mean / strength)} stands in.
     */
    public static Result eventRate(JSONObject spec) {
        Result out = new Result();
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        Map<String, double[]> byGroup = new LinkedHashMap<>();     // events, exposure
        JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double[] acc = byGroup.computeIfAbsent(
                        perGroup ? String.valueOf(r.opt("group")) : "", k -> new double[2]);
                acc[0] += r.optDouble("events", 0);
                acc[1] += r.optDouble("exposure", 0);
            }
        }
        if (byGroup.isEmpty()) {
            throw new IllegalArgumentException("No records to fit.");
        }
        double mu = spec.optDouble("mean", 1.0);
        double kappa = spec.optDouble("strength", 1.0);
        double ll = 0;
        for (Map.Entry<String, double[]> e : byGroup.entrySet()) {
            String sfx = perGroup ? "_" + key(e.getKey()) : "";
            double events = e.getValue()[0];
            double exposure = e.getValue()[1];
            if (!(exposure > 0)) {
                throw new IllegalArgumentException("A group has no exposure.");
            }
            double lam = events / exposure;
            if (events > 0) {
                out.estimates.put("lambda" + sfx, lam);
                // The Poisson log-likelihood without the constant term, evaluated at the estimate:
                // events·log λ - λ·exposure.
                ll += events * Math.log(lam) - lam * exposure;
                continue;
            }
            // No event: the maximum-likelihood rate is 0, so the posterior
            // mode under the Gamma prior stands in for it, and the failure
            // says so.
            double fallback = (kappa + events - 1) / (kappa / mu + exposure);
            out.estimates.put("lambda" + sfx, Math.max(fallback, 0));
            out.failures.add("lambda" + sfx + ": no event in " + exposure + " of "
                    + "exposure, the maximum-likelihood rate is 0; the posterior "
                    + "mode under the prior Gamma(" + kappa + ", " + mu + " / "
                    + kappa + ") stands in");
        }
        out.logLik = ll;
        return out;
    }

    // ================================================================
    //  betaBinomial -- x of n, the bounded rate
    // ================================================================

    /**
     * A chance on [0,1] from per-group {@code x} of {@code n}. Maximum
     * likelihood is {@code p = x/n}; at {@code 0} or {@code n} that is the
     * boundary, so it is reported and the posterior mode under the prior
     * {@code Beta(alpha, beta)} stands in. With per-group pooling and a
     * learned prior, the groups are taken as draws from a population Beta,
     * fitted by maximum likelihood, and each group's chance is its posterior
     * mode given that population.
     */
    public static Result betaBinomial(JSONObject spec) {
        Result out = new Result();
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        JSONArray rows = spec.optJSONArray("rows");
        Map<String, double[]> byGroup = new LinkedHashMap<>();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double[] acc = byGroup.computeIfAbsent(
                        perGroup ? String.valueOf(r.opt("group")) : "", k -> new double[2]);
                acc[0] += r.optDouble("x", 0);
                acc[1] += r.optDouble("n", 0);
            }
        }
        if (byGroup.isEmpty()) {
            throw new IllegalArgumentException("No counts to fit.");
        }
        double a0 = spec.optDouble("alpha", 1.0);
        double b0 = spec.optDouble("beta", 1.0);
        if (perGroup && learned) {
            // Each group's count is Beta-Binomial under the population Beta,
            // and the groups are independent, so the log-likelihood in
            // (alpha, beta) is the sum over groups. It is maximised on the
            // log scale, started from the method of moments.
            java.util.List<double[]> gs = new java.util.ArrayList<>(byGroup.values());
            double mp = 0;
            double G = gs.size();
            for (double[] g : gs) {
                // A group with n < 1 is divided by 1, not 0, so it cannot make a NaN.
                mp += g[0] / Math.max(g[1], 1);
            }
            mp /= G;
            double vp = 0;
            for (double[] g : gs) {
                vp += (g[0] / Math.max(g[1], 1) - mp) * (g[0] / Math.max(g[1], 1) - mp);
            }
            // The sample variance divides by G-1, with at least 1, so a single group does not
            // divide by zero.
            vp /= Math.max(G - 1, 1);
            // Method of moments: c = m(1-m)/v - 1. With m = 0.3 and v = 0.01, c = 20, which gives
            // a start of α = 6 and β = 14. A c that is not positive falls back to 2, and each
            // start value is at least 1e-3 before its log is taken.
            double c = mp * (1 - mp) / Math.max(vp, 1e-9) - 1;
            if (!(c > 0)) {
                c = 2;
            }
            double[] start = new double[]{Math.log(Math.max(mp * c, 1e-3)),
                    Math.log(Math.max((1 - mp) * c, 1e-3))};
            // The sum of the Beta-Binomial log-likelihoods without the binomial coefficient, which
            // does not depend on α or β. The coefficient is left out of logLik as well.
            java.util.function.ToDoubleFunction<double[]> f = q -> {
                double a1 = Math.exp(q[0]);
                double b1 = Math.exp(q[1]);
                double s = 0;
                for (double[] g : gs) {
                    s += lgamma(g[0] + a1) + lgamma(g[1] - g[0] + b1) - lgamma(g[1] + a1 + b1)
                            - lgamma(a1) - lgamma(b1) + lgamma(a1 + b1);
                }
                return s;
            };
            double[] q = GoodnessOfFit.optimise(f, start);
            if (q == null) {
                throw new IllegalArgumentException("The population Beta's fit did not "
                        + "converge.");
            }
            // A second run starting from the first optimum. Its result is used without a null
            // check.
            q = GoodnessOfFit.optimise(f, q);
            double a = Math.exp(q[0]);
            double b = Math.exp(q[1]);
            out.estimates.put("alpha", a);
            out.estimates.put("beta", b);
            out.estimates.put("mu", a / (a + b));
            out.logLik = f.applyAsDouble(q);
            out.method = "Maximum likelihood for the population Beta; each group's "
                    + "mode given it (empirical Bayes)";
            // A very large alpha + beta means the population has no spread:
            // the groups share one chance.
            if (a + b > 1e4) {
                out.failures.add("alpha, beta: the groups do not differ (the "
                        + "population's spread is at its boundary); the groups' "
                        + "chances are one chance");
            }
            for (Map.Entry<String, double[]> e : byGroup.entrySet()) {
                double x = e.getValue()[0];
                double n = e.getValue()[1];
                // Posterior mode under Beta(alpha, beta); the posterior mean
                // where the mode does not exist.
                double num = a + x - 1;
                double den = a + b + n - 2;
                // The mode (α + x - 1)/(α + β + n - 2) is used only when it lies in [0, 1]. With α
                // = 2, β = 3, x = 4 and n = 10 it is 5/13. Otherwise the posterior mean (α + x)/(α
                // + β + n) is used. Per-group keys are always suffixed with "p_", even when there
                // is a single group.
                double mode = (den > 0 && num >= 0 && num <= den) ? num / den
                        : (a + x) / (a + b + n);
                out.estimates.put("p_" + key(e.getKey()), mode);
            }
            return out;
        }
        double ll = 0;
        for (Map.Entry<String, double[]> e : byGroup.entrySet()) {
            String sfx = perGroup ? "_" + key(e.getKey()) : "";
            double x = e.getValue()[0];
            double n = e.getValue()[1];
            if (!(n > 0)) {
                throw new IllegalArgumentException("A group has no trials.");
            }
            double p = x / n;
            // Only chances strictly inside (0, 1) go into logLik; the binomial coefficient is left
            // out. A group whose x is outside [0, n] is taken as a boundary case.
            if (x > 0 && x < n) {
                out.estimates.put("p" + sfx, p);
                ll += x * Math.log(p) + (n - x) * Math.log(1 - p);
                continue;
            }
            // 0 or n successes: the maximum-likelihood chance is 0 or 1, so
            // the posterior mode under the Beta(alpha, beta) prior, clamped
            // to [0, 1], is used instead.
            double mode = (a0 + x - 1) / (a0 + b0 + n - 2);
            out.estimates.put("p" + sfx, Math.min(1, Math.max(0, mode)));
            out.failures.add("p" + sfx + ": " + (x == 0 ? "no success" : "every trial a success")
                    + " in " + (long) n + " trials, the maximum-likelihood chance is "
                    + (x == 0 ? "0" : "1") + "; the posterior mode under the prior "
                    + "Beta(" + a0 + ", " + b0 + ") stands in");
        }
        out.logLik = ll;
        return out;
    }

    // ================================================================
    //  lifetime -- time on test, a fraction that failed
    // ================================================================

    /**
     * A lifetime family fitted to units that failed and units that survived
     * the test: {@code exponential}, {@code weibull} or {@code lognormal}.
     * A unit that failed contributes its density at its time; one that
     * survived contributes only the chance of lasting at least its time on
     * test.
     */
    public static Result lifetime(JSONObject spec) {
        Result out = new Result();
        String fam = spec.optString("family", "exponential").toLowerCase();
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        Map<String, java.util.List<double[]>> byGroup = new LinkedHashMap<>();
        JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                byGroup.computeIfAbsent(perGroup ? String.valueOf(r.opt("group")) : "",
                        k -> new java.util.ArrayList<>()).add(
                        new double[]{r.optDouble("time", 0), r.optBoolean("survived", false) ? 1 : 0});
            }
        }
        if (byGroup.isEmpty()) {
            throw new IllegalArgumentException("No units to fit.");
        }
        double mu = spec.optDouble("mean", 1.0);
        double kappa = spec.optDouble("strength", 1.0);
        double ll = 0;
        for (Map.Entry<String, java.util.List<double[]>> e : byGroup.entrySet()) {
            String sfx = perGroup ? "_" + key(e.getKey()) : "";
            java.util.List<double[]> units = e.getValue();
            double ttt = 0;
            double failures = 0;
            for (double[] u : units) {
                ttt += u[0];
                if (u[1] == 0) {
                    failures++;
                }
            }
            switch (fam) {
                case "exponential": {
                    if (failures > 0) {
                        // lambda-hat = failures / total time on test
                        out.estimates.put("lambda" + sfx, failures / ttt);
                        // The exponential log-likelihood is f·log λ - λ·T. At λ = f/T the second
                        // term is f, so 3 failures in 150 hours give 3·log 0.02 - 3.
                        ll += failures * Math.log(failures / ttt) - failures;
                        break;
                    }
                    // No failure at all: the maximum-likelihood rate is 0, so
                    // the posterior mode under the prior Gamma(kappa, mu/kappa)
                    // stands in.
                    double mode = Math.max((kappa - 1) / (kappa / mu + ttt), 0);
                    out.estimates.put("lambda" + sfx, mode);
                    out.failures.add("lambda" + sfx + ": no failure in " + ttt + " of "
                            + "time on test, the maximum-likelihood rate is 0; the "
                            + "posterior mode under the prior Gamma(" + kappa + ", "
                            + mu + " / " + kappa + ") stands in");
                    break;
                }
                case "weibull": {
                    if (failures == 0) {
                        out.failures.add("weibull" + sfx + ": no failure, no "
                                + "maximum-likelihood fit");
                        break;
                    }
                    // Shape and scale are held on the log scale, so the
                    // optimiser walks them freely.
                    java.util.function.ToDoubleFunction<double[]> f = q -> {
                        double k = Math.exp(q[0]);
                        double eta = Math.exp(q[1]);
                        double s = 0;
                        for (double[] u : units) {
                            // A failed unit contributes its log density and a survivor only its
                            // log survival, -(t/η)^k.
                            double z = Math.pow(u[0] / eta, k);
                            s += u[1] == 0
                                    ? Math.log(k / eta) + (k - 1) * Math.log(u[0] / eta) - z
                                    : -z;
                        }
                        return s;
                    };
                    double[] q = GoodnessOfFit.optimise(f,
                            new double[]{0, Math.log(Math.max(ttt / Math.max(failures, 1), 1e-9))});
                    // Refining from the first optimum. If the first run returned null, the
                    // refinement is skipped and the failure below is recorded.
                    if (q != null) q = GoodnessOfFit.optimise(f, q);
                    if (q == null) {
                        out.failures.add("weibull" + sfx + ": the fit did not converge");
                        break;
                    }
                    out.estimates.put("k" + sfx, Math.exp(q[0]));
                    out.estimates.put("eta" + sfx, Math.exp(q[1]));
                    ll += f.applyAsDouble(q);
                    break;
                }
                case "lognormal": {
                    if (failures == 0) {
                        out.failures.add("lognormal" + sfx + ": no failure, no "
                                + "maximum-likelihood fit");
                        break;
                    }
                    double ml = 0;
                    for (double[] u : units) {
                        // The start for the log-location is the mean log time of the failed units.
                        // A failed unit at time 0 still counts in the divisor.
                        if (u[1] == 0 && u[0] > 0) {
                            ml += Math.log(u[0]) / failures;
                        }
                    }
                    java.util.function.ToDoubleFunction<double[]> f = q -> {
                        // the log-location is free and sigma is held on the
                        // log scale
                        double m = q[0];
                        double s = Math.exp(q[1]);
                        double tot = 0;
                        for (double[] u : units) {
                            // Units with time ≤ 0 are skipped in the likelihood, since log t is
                            // not defined for them.
                            if (!(u[0] > 0)) {
                                continue;
                            }
                            double z = (Math.log(u[0]) - m) / s;
                            tot += u[1] == 0
                                    ? -Math.log(u[0] * s) - 0.5 * Math.log(2 * Math.PI) - 0.5 * z * z
                                    : Math.log(Math.max(1 - Probability.normal(z), 1e-300));
                        }
                        return tot;
                    };
                    double[] q = GoodnessOfFit.optimise(f, new double[]{ml, 0});
                    if (q != null) q = GoodnessOfFit.optimise(f, q);
                    if (q == null) {
                        out.failures.add("lognormal" + sfx + ": the fit did not converge");
                        break;
                    }
                    out.estimates.put("logloc" + sfx, q[0]);
                    out.estimates.put("sigma" + sfx, Math.exp(q[1]));
                    ll += f.applyAsDouble(q);
                    break;
                }
                default:
                    throw new IllegalArgumentException("No maximum-likelihood lifetime fit "
                            + "for the family " + fam + " yet.");
            }
        }
        out.logLik = ll;
        return out;
    }

    // ================================================================
    //  reliabilityGrowth -- Crow-AMSAA's scale and shape
    // ================================================================

    /**
     * Crow-AMSAA's power-law process, fitted by time-truncated maximum
     * likelihood for each system:
     * {@code beta = n / sum( ln(T/t_i) )}, {@code lambda = n / T^beta}.
     * With {@code noGrowth} the shape is held at 1.
     */
    public static Result reliabilityGrowth(JSONObject spec) {
        Result out = new Result();
        JSONArray systems = spec.optJSONArray("systems");
        if (systems == null || systems.length() == 0) {
            throw new IllegalArgumentException("No system to fit.");
        }
        boolean noGrowth = spec.optBoolean("noGrowth", false);
        boolean one = systems.length() == 1;
        double ll = 0;
        for (int i = 0; i < systems.length(); i++) {
            JSONObject s = systems.getJSONObject(i);
            String sfx = one ? "" : "_" + key(String.valueOf(s.opt("group")));
            double T = s.optDouble("testTime", 0);
            JSONArray f = s.optJSONArray("failures");
            java.util.List<Double> times = new java.util.ArrayList<>();
            if (f != null) {
                for (int j = 0; j < f.length(); j++) {
                    // Only failure times in (0, T] are kept. Entries that are missing or not
                    // numbers read as NaN and are dropped.
                    if (f.optDouble(j) > 0 && f.optDouble(j) <= T) {
                        times.add(f.optDouble(j));
                    }
                }
            }
            int n = times.size();
            if (!(T > 0)) {
                throw new IllegalArgumentException("A system has no test time.");
            }
            double beta = 1;
            if (!noGrowth) {
                double sl = 0;
                for (double t : times) {
                    sl += Math.log(T / t);
                }
                // A failure at exactly T adds log 1 = 0, so failures all at T give a sum of 0 and
                // no estimate.
                if (n == 0 || !(sl > 0)) {
                    out.failures.add("beta" + sfx + ": " + (n == 0
                                    ? "no failure" : "every failure at the end of the test")
                            + ", the growth shape has no maximum-likelihood estimate; "
                            + "1 (no growth) stands in");
                } else {
                    beta = n / sl;
                }
            }
            if (n == 0) {
                out.failures.add("lambda" + sfx + ": no failure in the test, the "
                        + "maximum-likelihood scale is 0");
            }
            // With T = 100 and failures at 10 and 50: the sum of logs is ln 10 + ln 2 ≈ 3.00, so β
            // ≈ 0.667, and λ = 2/100^0.667 ≈ 0.093.
            double lambda = n / Math.pow(T, beta);
            out.estimates.put("beta" + sfx, beta);
            out.estimates.put("lambda" + sfx, lambda);
            // The failure intensity at the end of the test and its MTBF,
            // derived from the fit.
            double rho = lambda * beta * Math.pow(T, beta - 1);
            out.estimates.put("intensity" + sfx, rho);
            out.estimates.put("mtbf" + sfx, rho > 0 ? 1 / rho : Double.POSITIVE_INFINITY);
            if (n > 0) {
                ll += n * Math.log(lambda * beta) + (beta - 1)
                        * times.stream().mapToDouble(Math::log).sum() - lambda * Math.pow(T, beta);
            }
        }
        out.logLik = ll;
        out.method = "Maximum likelihood (Crow-AMSAA, time truncated)";
        return out;
    }

    // ================================================================
    //  normalMixture(k) -- fitted by EM
    // ================================================================

    /**
     * The maximum-likelihood k-class normal mixture, fitted by EM from
     * several starts with a floor under every spread. The classes come out in
     * ascending order of their mean, so {@code mu_1} is the lowest.
     */
    public static Result normalMixture(JSONObject spec) {
        Result out = new Result();
        int K = DistributionFitBuilder.classes(spec);
        boolean perClass = "perClass".equalsIgnoreCase(spec.optString("spreads", "shared"));
        java.util.List<Double> vals = new java.util.ArrayList<>();
        JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                double v = rows.getJSONObject(i).optDouble("value", Double.NaN);
                if (!Double.isNaN(v)) {
                    vals.add(v);
                }
            }
        }
        double[] x = toArray(vals);
        int n = x.length;
        if (n < 2 * K) {
            throw new IllegalArgumentException("A mixture of " + K + " classes needs at "
                    + "least " + (2 * K) + " values.");
        }
        double[] srt = sorted(x);
        double mean = 0;
        double var = 0;
        for (double v : x) {
            mean += v;
        }
        mean /= n;
        for (double v : x) {
            var += (v - mean) * (v - mean);
        }
        var /= n;
        if (!(var > 0)) {
            throw new IllegalArgumentException("Every value is the same: no mixture to fit.");
        }
        // A class's spread may not fall below this floor. The mixture's
        // likelihood is unbounded -- a class collapsing onto one value drives
        // it to infinity -- so the fit carries a floor and reports when it
        // binds. The floor is small against the spread of the data.
        final double floor = 0.001 * Math.sqrt(var);
        double[] bestMu = null;
        double[] bestW = null;
        double[] bestS = null;
        double bestLl = Double.NEGATIVE_INFINITY;
        boolean collapsed = false;
        // EM climbs to a local maximum that depends on where it starts, so
        // the best of several deterministic starts is kept.
        for (int start = 0; start < 4; start++) {
            double[] mu = new double[K];
            double[] w = new double[K];
            double[] sg = new double[K];
            for (int j = 0; j < K; j++) {
                // The first start at the even quantiles; later ones shift
                // every class's quantile by the same offset.
                double q = (j + 0.5) / K
                        + (start == 0 ? 0
                            : (start == 1 ? 0.1 : start == 2 ? -0.1 : 0.2) / K);
                mu[j] = srt[Math.min(n - 1, Math.max(0, (int) Math.floor(q * n)))];
                w[j] = 1.0 / K;
                // Each class starts with weight 1/K and spread sd/K.
                sg[j] = Math.sqrt(var) / K;
            }
            double ll = Double.NEGATIVE_INFINITY;
            // The responsibilities are rewritten in full on each pass, so one array per start is
            // enough.
            double[][] r = new double[n][K];
            for (int it = 0; it < 500; it++) {
                double tot = 0;
                for (int i = 0; i < n; i++) {
                    // Log-sum-exp: shifting by the largest log term keeps exp from underflowing,
                    // and tot still gets the exact log of the sum.
                    double mx = Double.NEGATIVE_INFINITY;
                    double[] l = new double[K];
                    for (int j = 0; j < K; j++) {
                        double z = (x[i] - mu[j]) / sg[j];
                        l[j] = Math.log(w[j]) - Math.log(sg[j]) - 0.5 * z * z
                                - 0.5 * Math.log(2 * Math.PI);
                        mx = Math.max(mx, l[j]);
                    }
                    double s2 = 0;
                    for (int j = 0; j < K; j++) {
                        r[i][j] = Math.exp(l[j] - mx);
                        s2 += r[i][j];
                    }
                    for (int j = 0; j < K; j++) {
                        r[i][j] /= s2;
                    }
                    // tot is the log-likelihood at the parameters before this pass's M-step.
                    tot += mx + Math.log(s2);
                }
                double shared = 0;
                for (int j = 0; j < K; j++) {
                    double nj = 0;
                    double m1 = 0;
                    for (int i = 0; i < n; i++) {
                        nj += r[i][j];
                        m1 += r[i][j] * x[i];
                    }
                    // The weight is floored at 1e-12, so log(w) stays finite for a class that has
                    // emptied.
                    w[j] = Math.max(nj / n, 1e-12);
                    // An empty class keeps its previous mean.
                    mu[j] = nj > 0 ? m1 / nj : mu[j];
                    double v2 = 0;
                    for (int i = 0; i < n; i++) {
                        v2 += r[i][j] * (x[i] - mu[j]) * (x[i] - mu[j]);
                    }
                    if (perClass) {
                        double sj = nj > 0 ? Math.sqrt(v2 / nj) : floor;
                        if (sj < floor) {
                            sj = floor;
                            collapsed = true;
                        }
                        sg[j] = sj;
                    } else {
                        shared += v2;
                    }
                }
                if (!perClass) {
                    // The shared σ pools the weighted squared deviations over all classes, divided
                    // by n.
                    double sj = Math.sqrt(shared / n);
                    if (sj < floor) {
                        sj = floor;
                        collapsed = true;
                    }
                    java.util.Arrays.fill(sg, sj);
                }
                // Stops when the log-likelihood changes by less than a relative 1e-10. At most 500
                // passes are made.
                if (Math.abs(tot - ll) < 1e-10 * (1 + Math.abs(tot))) {
                    ll = tot;
                    break;
                }
                ll = tot;
            }
            // mu, w and sg are new arrays for each start, so keeping the references is enough. A
            // start whose log-likelihood is NaN is never kept.
            if (ll > bestLl) {
                bestLl = ll;
                bestMu = mu;
                bestW = w;
                bestS = sg;
            }
        }
        // EM does not fix an order, so order the classes by mean so that
        // mu_1 is the lowest.
        Integer[] ord = new Integer[K];
        for (int j = 0; j < K; j++) {
            ord[j] = j;
        }
        double[] fm = bestMu;
        java.util.Arrays.sort(ord, (a, b) -> Double.compare(fm[a], fm[b]));
        for (int j = 0; j < K; j++) {
            out.estimates.put("mu_" + (j + 1), bestMu[ord[j]]);
            out.estimates.put("w_" + (j + 1), bestW[ord[j]]);
            if (perClass) {
                out.estimates.put("sigma_" + (j + 1), bestS[ord[j]]);
            }
        }
        if (!perClass) {
            out.estimates.put("sigma", bestS[0]);
        }
        out.logLik = bestLl;
        out.method = "Maximum likelihood (EM from several starts; classes in ascending "
                + "order of mean)";
        // The collapsed flag is set if the floor was hit in any pass of any start, not only in the
        // fit that was kept.
        if (collapsed) {
            out.failures.add("sigma: a class collapsed onto one value (the likelihood is "
                    + "unbounded there); its spread is held at " + floor + " and the fit "
                    + "reported is the best bounded one");
        }
        return out;
    }

    // ================================================================
    //  dirichlet -- for the share of each category in a column
    // ================================================================

    /**
     * The maximum-likelihood share of each category from a {@code counts}
     * vector with one entry per category, reported as {@code p_<category>}.
     *
     * <p>When a category has no count its maximum-likelihood share is
     * {@code 0}; then the posterior mode (or, where that does not exist, the
     * posterior mean) under the prior Dirichlet(alpha) stands in for every
     * share, and the failure says so.</p>
     */
    public static Result dirichlet(JSONObject spec) {
        Result out = new Result();
        JSONArray cats = spec.optJSONArray("categories");
        if (cats == null || cats.length() < 2) {
            throw new IllegalArgumentException("A Dirichlet fit needs at least two categories.");
        }
        int K = cats.length();
        JSONArray counts = spec.optJSONArray("counts");
        double[] c = new double[K];
        double[] alpha = new double[K];
        double n = 0;
        double a0 = 0;
        Object al = spec.opt("alpha");
        if (counts != null && counts.length() == K) {
            for (int k = 0; k < K; k++) {
                c[k] = counts.optDouble(k, 0);
                n += c[k];
                alpha[k] = (al instanceof JSONArray)
                        ? ((JSONArray) al).optDouble(k, 1.0) : spec.optDouble("alpha", 1.0);
                a0 += alpha[k];
            }
        } else {
            throw new IllegalArgumentException("counts must have one entry per category.");
        }
        if (!(n > 0)) {
            throw new IllegalArgumentException("No counts.");
        }
        boolean zero = false;
        for (int k = 0; k < K; k++) {
            if (!(c[k] > 0)) {
                zero = true;
            }
        }
        // The mode of Dirichlet(alpha+c) is (alpha_k+c_k-1)/(a0+n-K), which
        // exists only when every alpha_k+c_k > 1; otherwise the posterior
        // mean (alpha_k+c_k)/(a0+n) stands in instead.
        boolean modeExists = true;
        for (int k = 0; k < K; k++) {
            if (!(alpha[k] + c[k] > 1)) {
                modeExists = false;
            }
        }
        double ll = 0;
        for (int k = 0; k < K; k++) {
            String key = "p_" + PlateConstructBuilder.categoryKey(
                    String.valueOf(cats.opt(k)), k);
            // When every count is positive, the shares are c/n. Counts 3, 0, 1 with α = 1 give a
            // prior plus counts of 4, 1, 2, which are not all above 1, so the posterior means 4/7,
            // 1/7 and 2/7 are used. With α = 2 the modes 4/7, 1/7 and 2/7 come out of (α + c -
            // 1)/(a0 + n - K) = (4, 1, 2)/7.
            double p = zero
                    ? (modeExists ? (alpha[k] + c[k] - 1) / (a0 + n - K)
                                  : (alpha[k] + c[k]) / (a0 + n))
                    : c[k] / n;
            out.estimates.put(key, p);
            // Categories with a zero count add nothing to the log-likelihood. logLik is taken at
            // the shares c/n even when the prior values replace them.
            if (c[k] > 0) {
                ll += c[k] * Math.log(c[k] / n);
            }
        }
        if (zero) {
            out.failures.add("shares: a category was never seen, its maximum-likelihood "
                    + "share is 0; the " + (modeExists ? "mode" : "mean") + " under the "
                    + "prior Dirichlet(" + java.util.Arrays.toString(alpha) + ") stands in "
                    + "for every share");
        }
        out.logLik = ll;
        return out;
    }

    // ------------------------------------------------------------ helpers

    static double[] toArray(java.util.List<Double> l) {
        double[] o = new double[l.size()];
        for (int i = 0; i < o.length; i++) {
            o[i] = l.get(i);
        }
        return o;
    }

    static java.util.List<Double> list(double... v) {
        java.util.List<Double> o = new java.util.ArrayList<>();
        for (double x : v) {
            o.add(x);
        }
        return o;
    }

    static double[] sorted(double[] v) {
        double[] s = v.clone();
        java.util.Arrays.sort(s);
        return s;
    }
}
