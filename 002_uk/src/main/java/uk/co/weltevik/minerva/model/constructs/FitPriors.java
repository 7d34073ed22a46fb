package uk.co.weltevik.minerva.model.constructs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <strong>fit priors</strong> panel of the construct GUI builder. For each of the four "fit…"
 * constructs (distribution fit, event rate, lifetime, time series) it returns the statistical model
 * as plain lines and the construct's priors as <em>elicitable slots</em>, each carrying its current
 * value, its default, its <strong>conjugate</strong> family (or null) and an <em>exact</em> flag –
 * the prior's current expression sits in the conjugate family; a custom prior does not.
 *
 * <p>The slot values are read off the output of {@link Constructs#build} itself – its per-node
 * expressions – so this panel cannot drift from what is actually built.
 */
public final class FitPriors {

    private FitPriors() { }

    /** The spec keys that are prior hooks, not parameters of the model. */
    private static final String[] KEYS = {
        "paramPrior", "nuisancePrior", "shapePrior", "meanPrior", "spreadPrior",
        "strengthPrior", "gapPrior", "ratePrior", "lifePrior", "logLifePrior", "sigmaPrior",
        "levelNoisePrior", "slopeNoisePrior", "obsNoisePrior"
    };

    /** @return the priors panel of the construct GUI's Describe output –
     *  {@code {slots, model: [lines]}} – or {@code null} when it has none. {@code model} is the
     *  statistical model as plain lines, so a GUI draws the panel without knowing anything about
     *  this construct; {@code slots} is the elicitation slots described on the class. */
    public static JSONObject describe(String construct, JSONObject spec) {
        if (spec == null) return null;
        if ("distributionFit".equalsIgnoreCase(construct)) return distributionFit(spec);
        if ("eventRate".equalsIgnoreCase(construct)) return eventRate(spec);
        if ("lifetime".equalsIgnoreCase(construct)) return lifetime(spec);
        if ("timeSeries".equalsIgnoreCase(construct)) return timeSeries(spec);
        return null;
    }

    // -- distribution fit --------------------------------------------------

    private static JSONObject distributionFit(JSONObject spec) {
        String fam = spec.optString("family", "normal").toLowerCase();

        Map<String, String> now = expressions("distributionFit", spec);
        // The defaults are what the builder makes once every prior hook is removed, so the two
        // maps differ only where the user set a prior.
        Map<String, String> def = expressions("distributionFit", withoutKeys(spec));
        JSONArray slots = new JSONArray();
        JSONArray model = new JSONArray();

        // The mixture: the class means climb by learned gaps (the order keeps the classes
        // apart); one spread shared, or one per class.
        if ("normalmix".equals(fam)) {
            // Anything other than "perClass", case-insensitive, means one shared spread.
            boolean perClass = "perClass".equalsIgnoreCase(spec.optString("spreads", "shared"));
            model.put("each value x | class k ~ Normal(μ_k, σ" + (perClass ? "_k" : "") + "²); "
                    + "class ~ the shares w (Dirichlet(1, …, 1))");
            model.put("μ_1 ~ " + now.get("mu_1") + "; μ_k = μ_(k−1) + gap_k, gap_k ~ "
                    + now.get("gap_2") + " (ordered)");
            model.put("σ" + (perClass ? "_k" : "") + " ~ " + first(now, "sigma"));
            slots.put(slot("paramPrior", "mu_1", "Lowest class mean (μ₁)", now, def, "mu_1", null,
                "distribution"));
            slots.put(slot("gapPrior", "gap_2", "Gap between class means, above 0", now, def,
                "gap_2", null, "distribution"));
            slots.put(slot("nuisancePrior", perClass ? "sigma_1" : "sigma",
                "Spread within a class (σ), above 0", now, def, perClass ? "sigma_1" : "sigma",
                null, "distribution"));
            return new JSONObject().put("model", model).put("slots", slots);
        }

        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        String pk = DistributionFitBuilder.paramKey(fam);
        String nk = DistributionFitBuilder.nuisanceKey(fam);
        String sk = DistributionFitBuilder.shapeKey(fam);
        // Per group, the nodes are named pk_<group>; the slot points at the first in sorted order
        // as the one to show.
        String pNode = perGroup ? firstWithPrefix(now, pk + "_") : pk;

        String sym = paramSymbol(fam);
        String g = perGroup ? " per group" : "";
        model.put("each value x ~ " + likelihood(fam, sym + (perGroup ? "_g" : "")));
        if (learned) {
            String pop = now.get(pNode);
            model.put(sym + g + " ~ " + populationText(fam, pop));
            // Only the hyper nodes the builder actually made are listed, in this fixed order.
            for (String h : new String[] {"mu", "cv", "pm", "ps"})
                if (now.containsKey(h))
                    model.put(hyperSymbol(fam, h) + " ~ " + now.get(h));
            // the slot names are shared by the families, so their words follow the family's
            // scale: a rate's typical rate and relative spread, a proportion's typical value
            // and absolute spread, a raw scale's typical value and spread
            boolean rateFam = isRateFamily(fam);
            // These three families live on (0, 1), so their labels say "between 0 and 1"; other
            // non-rate families get no range.
            boolean unit = "beta".equals(fam) || "geometric".equals(fam) || "negbinr".equals(fam);
            slots.put(slot("meanPrior", rateFam ? "mu" : "pm",
                rateFam ? "Population average (μ), above 0"
                    : (unit ? "Population average (μ), between 0 and 1" : "Population average (μ)"),
                now, def, rateFam ? "mu" : "pm", null, "distribution"));
            slots.put(slot("spreadPrior", rateFam ? "cv" : "ps",
                rateFam ? "Spread between groups (cv = SD / mean), above 0"
                    : (unit ? "Spread between groups (s), between 0 and 1" : "Spread between groups (SD)"),
                now, def, rateFam ? "cv" : "ps", null, "distribution"));
        } else {
            model.put(sym + g + " ~ " + now.get(pNode));
            // the shared slot name across treatments, the family's own words in the label
            slots.put(slot("paramPrior", pNode,
                paramLabel(fam) + (perGroup ? " (each group)" : ""), now, def, pNode,
                conjugate(fam), "distribution"));
        }
        // A family with no nuisance key, and likewise no shape key below, simply gets no line and
        // no slot.
        if (nk != null) {   // shared across groups
            model.put(nuisanceSymbol(fam) + " ~ " + now.get(nk) + " (shared by every group)");
            slots.put(slot("nuisancePrior", nk, nuisanceLabel(fam), now, def, nk, null,
                "distribution"));
        }
        if (sk != null) {   // the extreme-value shape
            model.put("ξ ~ " + now.get(sk));
            slots.put(slot("shapePrior", sk, "Tail shape (ξ)", now, def, sk, null, "distribution"));
        }
        return new JSONObject().put("model", model).put("slots", slots);
    }

    // -- the shape of the model's lines, by family -----------------------

    /** The conjugate family of the fitted parameter's prior, or {@code null} when the family has
     *  none here. */
    static String conjugate(String fam) {
        switch (fam) {
            case "normal": case "lognormal": return "Normal";
            case "exponential": case "gamma": case "poisson": return "Gamma";
            case "geometric": case "negbinr": return "Beta";
            default: return null;
        }
    }

    /** Families whose natural scale is a rate – read as rates, not proportions. */
    private static boolean isRateFamily(String fam) {
        return "exponential".equals(fam) || "gamma".equals(fam)
            || "poisson".equals(fam) || "negbin".equals(fam);
    }

    /** The location parameter's symbol. */
    private static String paramSymbol(String fam) {
        switch (fam) {
            case "lognormal": return "m";
            case "weibull": case "gpd": return "η";
            case "exponential": case "gamma": case "poisson": case "negbin": return "λ";
            case "beta": return "μ";
            case "geometric": case "negbinr": return "p";
            case "pareto": return "α";
            default: return "μ";
        }
    }

    /** The location parameter's plain-English end of the slot sentence. */
    private static String paramLabel(String fam) {
        switch (fam) {
            case "lognormal": return "Mean of log values (m)";
            case "weibull": return "Scale (η), the characteristic value, above 0";
            case "gpd": return "Scale of the excesses (η), above 0";
            case "exponential": case "gamma": return "Rate (λ), above 0";
            case "poisson": case "negbin": return "Rate (λ), the mean count, above 0";
            case "beta": return "Mean (μ), between 0 and 1";
            case "geometric": return "Chance of failure per demand (p), between 0 and 1";
            case "negbinr": return "Chance of success (p), between 0 and 1";
            case "pareto": return "Tail index (α), above 0";
            default: return "Location (μ)";
        }
    }

    /** The nuisance parameter's symbol. */
    private static String nuisanceSymbol(String fam) {
        switch (fam) {
            case "normal": case "lognormal": return "σ";
            case "weibull": case "gamma": return "k";
            case "beta": return "κ";
            case "negbin": return "r";
            default: return "s";
        }
    }

    /** The nuisance parameter's plain-English end of the slot sentence. */
    private static String nuisanceLabel(String fam) {
        switch (fam) {
            case "normal": return "Spread (σ, the SD), above 0";
            case "lognormal": return "Spread of log values (σ), above 0";
            case "weibull": case "gamma": return "Shape (k), above 0";
            case "beta": return "Concentration (κ), above 0";
            case "negbin": return "Dispersion (r), above 0: smaller is more overdispersed";
            default: return "Scale (s), above 0";
        }
    }

    /** The hyperprior's symbol. */
    private static String hyperSymbol(String fam, String h) {
        switch (h) {
            case "mu": case "pm": return "μ";
            case "cv": return "cv";
            default: return isRateFamily(fam) ? "cv" : "s";
        }
    }

    /** The learned population, in plain form. The rate families and the unit-interval families are
     *  described by their fixed kernel text; any other family's population expression is shown with
     *  its hyperparameter names replaced by their symbols ({@code pm → μ}, {@code ps → s}). */
    private static String populationText(String fam, String expr) {
        if (isRateFamily(fam)) {
            return "Gamma(κ, μ/κ), κ = 1/cv² (a mean μ, SD cv·μ; conjugate, exact given μ and cv)";
        }
        if ("beta".equals(fam) || "geometric".equals(fam) || "negbinr".equals(fam)) {
            return "Beta(μκ, (1 − μ)κ), κ = 1/s² − 1";
        }
        return expr == null ? ""
            : expr.replace("pm", "μ").replace("ps * ps", "s²").replace("ps", "s");
    }

    private static String likelihood(String fam, String p) {
        switch (fam) {
            case "normal":      return "Normal(" + p + ", σ²)";
            case "logistic":    return "Logistic(" + p + ", s)";
            case "gumbel":      return "Gumbel(" + p + ", s) (maxima)";
            case "cauchy":      return "Cauchy(" + p + ", s)";
            case "laplace":     return "Laplace(" + p + ", s)";
            case "gev":         return "GEV(" + p + ", s, ξ)";
            case "gpd":         return "Generalised Pareto(threshold, " + p + ", ξ) "
                                     + "(excesses over the threshold)";
            case "lognormal":   return "LogNormal(" + p + ", σ)";
            case "weibull":     return "Weibull(k, " + p + ")";
            case "exponential": return "Exponential(" + p + ")";
            case "gamma":       return "Gamma(k, 1/" + p + ")";
            case "beta":        return "Beta(" + p + "κ, (1 − " + p + ")κ)";
            case "pareto":      return "Pareto(threshold, " + p + ")";
            case "poisson":     return "Poisson(" + p + ")";
            case "negbin":      return "NegativeBinomial(r, r/(r + " + p + ")) "
                                     + "(mean " + p + ")";
            case "geometric":   return "Geometric(" + p + ")";
            case "negbinr":     return "NegativeBinomial(r, " + p + ") (r known)";
            default:            return fam + "(" + p + ")";
        }
    }

    // -- event rate --------------------------------------------------------

    private static JSONObject eventRate(JSONObject spec) {
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        String r = spec.optString("parameter", "").trim().isEmpty() ? "rate"
            : spec.optString("parameter", "").trim();

        Map<String, String> now = expressions("eventRate", spec);
        Map<String, String> def = expressions("eventRate", withoutKeys(spec));
        JSONArray slots = new JSONArray();
        JSONArray model = new JSONArray();

        String g = perGroup ? "_g" : "";
        model.put("events in each record ~ Poisson(exposure × λ" + g + ")");
        rateLines(spec, learned, perGroup, r, now, def, model, slots,
            "Rate (λ), per unit of exposure");
        return new JSONObject().put("model", model).put("slots", slots);
    }

    /** The rate hierarchy in words − the rate part shared by the event rate and the lifetime's
     *  exponential and gamma. The fixed branch's default is {@code Gamma(strength, mean/strength)};
     *  a custom prior is quoted as written. */
    private static void rateLines(JSONObject spec, boolean learned, boolean perGroup, String r,
            Map<String, String> now, Map<String, String> def, JSONArray model, JSONArray slots,
            String label) {
        String g = perGroup ? " per group" : "";
        if (learned) {
            model.put("λ" + g + " ~ Gamma(κ, μ/κ) (a mean μ, SD μ/√κ; conjugate, exact given "
                + "μ and κ)");
            model.put("μ ~ " + now.get("mu"));
            slots.put(slot("meanPrior", "mu", "Population average rate (μ), above 0",
                now, def, "mu", null, "distribution"));
            // Whether the builder made a cv node decides between the cv parametrisation and the
            // raw strength κ; the two slots never both appear.
            if (now.containsKey("cv")) {
                model.put("cv ~ " + now.get("cv") + "; κ = 1/cv² (cv: the SD of the group rates "
                    + "over their mean)");
                slots.put(slot("spreadPrior", "cv", "Spread between groups (cv), above 0",
                    now, def, "cv", null, "distribution"));
            } else {
                model.put("κ ~ " + now.get("kappa"));
                slots.put(slot("strengthPrior", "kappa", "Strength (κ), above 0",
                    now, def, "kappa", null, "distribution"));
            }
            return;
        }
        String custom = spec.optString("ratePrior", "").trim();
        double m = spec.optDouble("mean", 1.0);
        double k = spec.optDouble("strength", 1.0);
        // The default is shape = strength, scale = mean/strength, so its mean is the given mean:
        // mean 2, strength 4 gives Gamma(4, 0.5). A strength of 0 divides to infinity, which num
        // writes out as it is.
        String gamma = "Gamma(" + num(k) + ", " + num(m / k) + ")";
        // A blank or whitespace-only custom prior counts as none, so the Gamma default is shown
        // and used.
        String value = custom.isEmpty() ? gamma : custom;
        model.put("λ" + g + " ~ " + value + (custom.isEmpty()
            ? " (a mean " + num(m) + ", worth " + num(k) + " events)" : ""));
        slots.put(new JSONObject().put("key", "ratePrior").put("node", r)
            .put("label", label).put("value", value).put("default", gamma).put("conjugate", "Gamma")
            .put("exact", isFamily(value, "Gamma")).put("form", "conjugate"));
    }

    // -- time series -------------------------------------------------------

    private static JSONObject timeSeries(JSONObject spec) {
        String model = spec.optString("model", "ar");
        JSONArray slots = new JSONArray();
        JSONArray lines = new JSONArray();

        if ("ar".equalsIgnoreCase(model)) {
            // An order below 1 is raised to 1, so the equation always has at least φ1.
            int p = Math.max(1, spec.optInt("order", 1));
            StringBuilder eq = new StringBuilder("y(t) = c");
            for (int i = 1; i <= p; i++) eq.append(" + φ").append(i).append("·y(t−").append(i).append(")");
            JSONArray cov = spec.optJSONArray("covariates");
            if (cov != null && cov.length() > 0) eq.append(" + β·regressors");
            lines.put(eq + " + e(t),  e(t) ~ Normal(0, σ²)");

            Map<String, String> now = expressions("timeSeries", spec);
            lines.put("c ~ " + now.get("b0"));
            lines.put("each φ ~ " + now.get("b_lag1") + "  (a stationary AR(1) has |φ1| < 1)");
            if (now.containsKey("sigma_prec"))
                lines.put("1/σ² ~ " + now.get("sigma_prec")
                    + " (conjugate: σ is learned exactly given the coefficients)");
            // The AR model returns an empty slot list; its priors are shown as lines only.
            lines.put("exact: held as the lagged regression's sufficient statistics, whatever "
                + "the series' length");
            return new JSONObject().put("model", lines).put("slots", slots);
        }

        Map<String, String> now = expressions("timeSeries", spec);
        // Every key ending in "Prior" is dropped for the defaults, not only the fixed KEYS,
        // because the structural models have their own per-parameter prior keys.
        Map<String, String> def = expressions("timeSeries", withoutSeriesPriors(spec));

        // the model line – the standard form of whichever structural model was chosen
        for (String line : seriesEquations(spec)) lines.put(line);

        // the parameters: each its own prior, one slot apiece
        StringBuilder pr = new StringBuilder();
        for (TimeSeriesBuilder.Param pm : TimeSeriesBuilder.params(spec)) {
            // Parameters are joined on one line with ";  " between them, none before the first.
            pr.append(pr.length() > 0 ? ";  " : "").append(pm.name).append(" ~ ").append(now.get(pm.name));
            slots.put(slot(TimeSeriesBuilder.priorKey(pm.name), pm.name,
                TimeSeriesBuilder.label(spec, pm.name), now, def, pm.name, null, "distribution"));
        }
        lines.put(pr.toString());
        lines.put("exact given these parameters: the whole series' likelihood in one pass (Kalman "
            + "filter, or the exact recursion), the states drawn per particle");
        return new JSONObject().put("model", lines).put("slots", slots);
    }

    private static JSONObject withoutSeriesPriors(JSONObject spec) {
        JSONObject s = withoutKeys(spec);
        for (String k : new ArrayList<>(s.keySet()))
            if (k.endsWith("Prior")) s.remove(k);
        return s;
    }

    /**
     * The standard model equations behind each structural time-series model, read off
     * {@link TimeSeriesBuilder}'s settings. The {@link #timeSeries} preamble appends the prior line
     * and the "exact given these parameters" line to whatever this returns.
     */
    static List<String> seriesEquations(JSONObject spec) {
        String m = spec.optString("model", "").toLowerCase();
        List<String> l = new ArrayList<>();
        String lg = TimeSeriesBuilder.logScale(spec) ? "log y(t)" : "y(t)";
        switch (m) {
            case "var": {
                int K = TimeSeriesBuilder.varNames(spec).length;
                int P = TimeSeriesBuilder.varOrder(spec);
                StringBuilder e = new StringBuilder(lg.replace("y(t)", "y\u1d62(t)") + " = c\u1d62");
                for (int lag = 1; lag <= P; lag++)
                    e.append(" + Σ\u2c7c a").append(lag).append(",\u1d62\u2c7c·y\u2c7c(t−")
                        .append(lag).append(")");
                l.add(e + " + e\u1d62(t)   for each of the " + K + " series: "
                    + String.join(", ", TimeSeriesBuilder.varNames(spec)));
                l.add("the shocks e(t) ~ Normal(0, Σ): SDs σ\u1d62, correlations ρ\u1d62\u2c7c - "
                    + "one series' surprise comes with the others'");
                break;
            }
            case "locallevel": {
                l.add("level(t) = level(t−1) + w(t),  w ~ Normal(0, sw²)");
                l.add(lg + " = level(t) + v(t),  v ~ Normal(0, sv²)");
                break;
            }
            case "localtrend": case "dampedtrend": {
                boolean d = "dampedtrend".equals(m);
                l.add("level(t) = level(t−1) + " + (d ? "φ·" : "")
                    + "slope(t−1) + w(t),  w ~ Normal(0, sw²)");
                l.add("slope(t) = " + (d ? "φ·" : "")
                    + "slope(t−1) + z(t),  z ~ Normal(0, sz²)"
                    + (d ? "  (0 < φ ≤ 1: the trend fades)" : ""));
                l.add(lg + " = level(t) + v(t),  v ~ Normal(0, sv²)");
                break;
            }
            case "seasonal": {
                int s = TimeSeriesBuilder.period(spec);
                boolean tr = TimeSeriesBuilder.hasTrend(spec);
                l.add("level(t) = level(t−1)" + (tr ? " + slope(t−1)" : "") + " + w(t),  w ~ Normal(0, sw²)");
                if (tr) l.add("slope(t) = slope(t−1) + z(t),  z ~ Normal(0, sz²)");
                int h = TimeSeriesBuilder.harmonics(spec);
                if (h > 0)
                    l.add("season(t) = sum of " + h + (h == 1 ? " harmonic" : " harmonics")
                        + " γj(t), each a wave at frequency 2πj/" + s
                        + " turning one step per value, perturbed by Normal(0, ss²)");
                else
                    l.add("season(t) = −(season(t−1) + … + season(t−" + (s - 1)
                        + ")) + e(t),  e ~ Normal(0, ss²)  (the " + s + " effects sum to about 0)");
                l.add(lg + " = level(t) + season(t) + v(t),  v ~ Normal(0, sv²)");
                break;
            }
            case "ma": case "arma": case "arima": {
                int[] o = TimeSeriesBuilder.arimaOrders(spec);
                // The differencing order picks the plain, once-differenced or twice-differenced
                // series; any order above 1 is written as Δ².
                String w = o[1] == 0 ? lg : (o[1] == 1 ? "Δ" + lg : "Δ²" + lg);
                StringBuilder e = new StringBuilder(w + " = " + (TimeSeriesBuilder.arimaMean(spec) ? "μ" : "0"));
                for (int i = 1; i <= o[0]; i++) e.append(" + φ").append(i).append("·(w(t−").append(i).append(") − μ)");
                e.append(" + e(t)");
                for (int j = 1; j <= o[2]; j++) e.append(" + θ").append(j).append("·e(t−").append(j).append(")");
                l.add(e + ",  e ~ Normal(0, σ²)");
                if (o[0] > 0) l.add("φ from partial autocorrelations r in (−1, 1): every draw is stationary");
                if (o[2] > 0) l.add("θ from partial coefficients s in (−1, 1): every draw is invertible");
                break;
            }
            case "garch": {
                l.add(lg + " = μ + e(t),  e(t) ~ Normal(0, h(t))");
                l.add("h(t) = ω + α·e(t−1)² + β·h(t−1),  α = persistence × share, "
                    + "β = persistence × (1 − share), ω = long-run SD² × (1 − persistence)");
                break;
            }
            case "counts": {
                l.add("log rate(t) = log rate(t−1) + w(t),  w ~ Normal(0, sw²)");
                l.add("y(t) ~ Poisson(exposure(t) · rate(t))");
                break;
            }
            case "proportions": {
                l.add("logit prevalence(t) = logit prevalence(t−1) + w(t),  w ~ Normal(0, sw²)");
                l.add(spec.optJSONObject("test") != null
                    ? "positives(t) ~ Binomial(tested(t), testPositiveRate(prevalence(t), sens, spec)) - "
                        + "sens, spec from the test's validation"
                    : "positives(t) ~ Binomial(tested(t), prevalence(t))");
                break;
            }
            case "stochasticvolatility": {
                l.add("y(t) ~ Normal(0, exp(h(t))),  h(t) = μ + φ·(h(t−1) − μ) + σ·e(t)"
                    + "  (h the log-variance, φ the persistence)");
                break;
            }
            case "changepoint": case "changerate": {
                int K = TimeSeriesBuilder.changes(spec);
                String cin = TimeSeriesBuilder.changeIn(spec);
                l.add(TimeSeriesBuilder.changePoisson(spec)
                    ? "y(t) ~ Poisson(λk) in segment k"
                    : lg + " ~ Normal(" + ("variance".equals(cin) ? "μ" : "μk") + ", "
                        + ("level".equals(cin) ? "σ²" : "σk²") + ") in segment k");
                l.add(K == 0
                    ? "no change: one segment throughout (the baseline a change is weighed against)"
                    : K + (K == 1 ? " change" : " changes")
                        + " at unknown times, every placement equally likely (summed out exactly), so "
                        + (K + 1) + " segments");
                break;
            }
            default: break;
        }
        String[] xs = TimeSeriesBuilder.regressorNames(spec);
        // The AR model already names its regressors in its own equation, so it is skipped here to
        // avoid saying it twice.
        if (xs.length > 0 && !"ar".equals(m))
            l.add("plus regressors on the "
                + (TimeSeriesBuilder.isLatent(m) ? "log rate / logit / log variance" : "values")
                + ": " + String.join(", ", xs)
                + " (β each; the forecast uses their future values)");
        return l;
    }

    // -- lifetime ----------------------------------------------------------

    private static JSONObject lifetime(JSONObject spec) {
        String fam = spec.optString("family", "exponential").toLowerCase();
        boolean weibull = "weibull".equals(fam), lognormal = "lognormal".equals(fam),
            gamma = "gamma".equals(fam);
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));

        Map<String, String> now = expressions("lifetime", spec);
        Map<String, String> def = expressions("lifetime", withoutKeys(spec));
        JSONArray slots = new JSONArray();
        JSONArray model = new JSONArray();

        String g = perGroup ? "_g" : "";
        String per = perGroup ? " per group" : "";
        model.put("each unit's life T ~ " + (weibull ? "Weibull(k, η" + g + ")"
            : lognormal ? "LogNormal(m" + g + ", σ)"
            : gamma ? "Gamma(k, 1/λ" + g + ")" : "Exponential(λ" + g + ")")
            + " (a survivor's life is at least its time)");

        if (weibull || gamma) {   // the shape – shared across groups
            model.put("k ~ " + now.get("k") + " (shared by every group)");
            slots.put(slot("shapePrior", "k", "Shape (k), above 0", now, def, "k", null,
                "distribution"));
        }
        if (lognormal) {
            model.put("σ ~ " + now.get("sigma") + " (shared by every group)");
            slots.put(slot("sigmaPrior", "sigma", "Spread of log life (σ), above 0", now, def,
                "sigma", null, "distribution"));
        }
        // Any family other than Weibull and lognormal, unknown ones included, falls through to the
        // rate hierarchy as an exponential or gamma.
        if (!weibull && !lognormal) {   // the exponential and the gamma: a rate, with its gamma prior
            rateLines(spec, learned, perGroup, "rate", now, def, model, slots,
                "Failure rate (λ), per unit of time");
        } else {
            String sym = weibull ? "η" : "m";
            if (learned) {
                model.put((weibull ? "log η" : "m") + per + " ~ Normal(μ, s²)");
                model.put("μ ~ " + now.get("m") + "; s ~ " + now.get("s"));
                // the slot names stay; the words follow the scale
                slots.put(slot("logLifePrior", "m",
                    "Population typical log life (μ)", now, def, "m", null, "distribution"));
                slots.put(slot("spreadPrior", "s",
                    "Spread between groups (s), SD of log life", now, def, "s", null,
                    "distribution"));
            } else {
                String custom = spec.optString("lifePrior", "").trim();
                double t = spec.optDouble("typicalLife", 1.0);
                double s = spec.optDouble("lifeSpread", 2.0);
                // log(typical life) can be NaN or infinite on a zero/negative/NaN input; construct
                // the clean finite default from a floored typical life instead
                if (!(t > 0.0)) t = 1.0;
                String base = weibull
                    ? "LogNormal(" + num(Math.log(t)) + ", " + num(s) + ")"   // σ on η
                    : "Normal(" + num(Math.log(t)) + ", " + num(s * s) + ")"; // s² on m
                String value = custom.isEmpty() ? base : custom;
                model.put(sym + per + " ~ " + value);
                slots.put(new JSONObject().put("key", "lifePrior").put("node", weibull ? "eta" : "loglife")
                    .put("label", weibull ? "Scale (η), the characteristic life"
                        : "Mean of log life (m)")
                    .put("value", value)
                    .put("default", base).put("conjugate", lognormal ? "Normal" : JSONObject.NULL)
                    .put("exact", lognormal && isFamily(value, "Normal")).put("form", "conjugate"));
            }
        }
        return new JSONObject().put("model", model).put("slots", slots);
    }

    // -- plumbing ----------------------------------------------------------

    /** One slot. {@code exact} is true when there is a conjugate family and the current expression
     *  is in it. */
    private static JSONObject slot(String key, String node, String label, Map<String, String> now,
            Map<String, String> def, String id, String conjugate, String form) {
        String v = now.get(id);
        String d = def.get(id);
        return new JSONObject().put("key", key).put("node", node).put("label", label)
            .put("value", v == null ? "" : v).put("default", d == null ? "" : d)
            .put("conjugate", conjugate == null ? JSONObject.NULL : conjugate)
            .put("exact", conjugate != null && v != null && isFamily(v, conjugate))
            .put("form", form);
    }

    /** True when the expression's top-level call is {@code Family(...)} with the right arity – a
     *  small structural check, not algebra. One spelling is honoured: a one-argument
     *  {@code Exponential(r)} counts as a Gamma. */
    static boolean isFamily(String expr, String family) {
        String e = expr.trim();
        // Checked before the name test so a one-argument Exponential passes for Gamma; the comma
        // test rejects any Exponential with more than one argument.
        if ("Gamma".equalsIgnoreCase(family) && e.startsWith("Exponential(") && !e.contains(","))
            return true;   // the one-argument exponential is the gamma's shape-1 special case
        // Matched case-insensitively and as a prefix with the opening parenthesis, so "Gammaish("
        // does not pass as "Gamma(".
        if (!e.toLowerCase().startsWith(family.toLowerCase() + "(")) return false;
        // Commas are counted only at depth 1, so nested calls such as Gamma(f(a, b), c) still
        // count as two arguments. Unbalanced parentheses are not rejected here; only the top-level
        // comma count matters.
        int depth = 0, commas = 0;
        for (char ch : e.toCharArray()) {
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 1) commas++;
        }
        int args = commas + 1;
        if ("Beta".equalsIgnoreCase(family))
            return args == 4 && e.replace(" ", "").endsWith(",0,1)");   // the beta's four-argument call on [0, 1]
        return args == 2;   // every other family here takes two arguments
    }

    /** Run the engine's own builder with {@code spec} as given and hoover the per-node expressions
     *  out of the resulting {@code build} spec: id → first candidate expression. */
    private static Map<String, String> expressions(String construct, JSONObject spec) {
        Map<String, String> out = new HashMap<>();
        JSONObject sub;
        try {
            // The spec is copied again before building, so anything the builder does to its input
            // cannot leak back into the panel's spec or into the default computation.
            sub = Constructs.build(new JSONObject().put("construct", construct)
                .put("spec", new JSONObject(spec.toString())));
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught; an empty map makes every now.get return null, which
            // the slot and model text show as empty or "null" rather than failing the whole panel.
            return out;   // an invalid or partial spec: no values, the panel still shows its keys
        }
        JSONArray nodes = sub.optJSONArray("nodes");
        if (nodes == null) return out;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            JSONObject t = n.optJSONObject("configuration") == null ? null
                : n.getJSONObject("configuration").optJSONObject("table");
            JSONArray ex = t == null ? null : t.optJSONArray("expressions");
            // Only the first candidate expression is kept; a node with no table or an empty
            // expression list is left out of the map entirely, so containsKey doubles as "the
            // builder made this node".
            if (ex != null && ex.length() > 0) out.put(n.getString("id"), ex.getString(0));
        }
        return out;
    }

    private static JSONObject withoutKeys(JSONObject spec) {
        // The copy goes through a string round trip, so removing the prior keys never touches the
        // caller's spec. Without it the defaults would be computed from a spec the current values
        // also depend on.
        JSONObject s = new JSONObject(spec.toString());   // a deep copy
        for (String k : KEYS) s.remove(k);
        return s;
    }

    /** The value under {@code prefix} itself, else under the first key (in key order) starting
     *  with {@code prefix_}. */
    private static String first(Map<String, String> m, String prefix) {
        // An exact key wins over any indexed one, so a shared "sigma" is preferred to "sigma_1"
        // when both happen to exist.
        return m.containsKey(prefix)
            ? m.get(prefix) : m.get(firstWithPrefix(m, prefix + "_"));
    }

    /** First map key starting with {@code prefix} (in key order), else {@code prefix}. */
    private static String firstWithPrefix(Map<String, String> m, String prefix) {
        // Sorted, not the HashMap's own order, so the pick is stable between runs: with sigma_1
        // and sigma_2 present it always lands on sigma_1. The fallback returns the prefix itself,
        // a key that is usually absent, so a lookup on it yields null rather than throwing.
        return m.keySet().stream().filter(k -> k.startsWith(prefix)).sorted().findFirst()
            .orElse(prefix);
    }

    private static String num(double v) {
        // new BigDecimal(double) takes the binary value exactly, so rounding to 6 significant
        // digits is what turns 0.1 into "0.1" rather than a long tail. stripTrailingZeros plus
        // toPlainString gives "2" not "2.00000" and never scientific notation, e.g. 1e7 prints as
        // "10000000". A NaN or infinite input is written out as Java spells it, since BigDecimal
        // cannot hold it.
        if (Double.isNaN(v) || Double.isInfinite(v)) return String.valueOf(v);
        return new BigDecimal(v).round(new MathContext(6))
            .stripTrailingZeros().toPlainString();
    }
}
