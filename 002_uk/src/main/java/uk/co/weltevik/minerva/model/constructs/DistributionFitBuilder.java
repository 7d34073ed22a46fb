/*
 * Turns a list of rows, each an exact value or a censoring bound, into a Bayesian network that
 * fits one distribution family to them. build first takes the mean and SD of the exact values (and
 * of their logs) to set default priors, then lays down the parameter nodes, one likelihood node
 * per row and an optional prediction node. The result is handed to PlateConstructBuilder.build as
 * a tree with no plates. A Normal mixture takes its own path through mixture, which builds a
 * single NormalMixture node over constants and runs on the particle engine.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the {@code distributionFit} construct: each value {@code x_<i>} (per group
 * {@code x_<group>_<i>}) drawn from one family, observed, or censored to its {@code bound}. The
 * family's main parameter ({@link #paramKey}) is shared or per group, under a fixed prior
 * ({@code paramPrior}) or a learned population ({@code mu}/{@code cv} for rates,
 * {@code pm}/{@code ps} otherwise); its nuisance ({@link #nuisanceKey}) and tail shape
 * ({@link #shapeKey}) are shared. A Normal mixture is one {@code NormalMixture} node over the
 * shares {@code w_k}, the ordered means {@code mu_k} and the spread.
 */
public final class DistributionFitBuilder {

    private DistributionFitBuilder() {
    }

    /** The families, the mixture last. */
    public static final String[] FAMILIES = {"normal", "lognormal", "gamma", "weibull", "exponential", "logistic",
        "gumbel", "cauchy", "beta", "pareto", "laplace", "gev", "gpd", "poisson", "negbin", "geometric",
        "negbinr", "normalmix"};

    /** Whether the family's values are counts. */
    public static boolean discrete(String fam) {
        // These four families get IntegerInterval value nodes, and for the two rate families among
        // them the default guess is the mean count rather than its inverse.
        return "poisson".equals(fam) || "negbin".equals(fam) || "geometric".equals(fam) || "negbinr".equals(fam);
    }

    /** The values a family allows: real, positive, unit (0 to 1), count (0, 1, ..) or count1 (1, 2, ..). */
    public static String support(String fam) {
        // Only build's default guess and its learned-prior branch read this: a non-real support
        // forces a positive guess unless the key is logloc.
        switch (fam) {
            case "lognormal": case "gamma": case "weibull": case "exponential": case "pareto": case "gpd": return "positive";
            case "beta": return "unit";
            case "poisson": case "negbin": case "negbinr": return "count";
            case "geometric": return "count1";
            default: return "real";
        }
    }

    /** The node key of the family's main parameter. */
    public static String paramKey(String fam) {
        // build picks its default prior by this key: "rate" and "alpha" get a Gamma, "eta" a
        // LogNormal, and the unit families a Beta.
        switch (fam) {
            case "lognormal": return "logloc";
            case "weibull": case "gpd": return "eta";
            case "exponential": case "gamma": case "poisson": case "negbin": return "rate";
            case "beta": return "m";
            case "geometric": case "negbinr": return "p";
            case "pareto": return "alpha";
            default: return "loc";
        }
    }

    /** The node key of the family's nuisance parameter, or null when it has none. */
    public static String nuisanceKey(String fam) {
        // The families that fall to null (exponential, pareto, gpd, poisson, geometric, negbinr
        // and the mixture) have likelihoods that never read the nuisance key.
        switch (fam) {
            case "normal": case "lognormal": return "sigma";
            case "gamma": case "weibull": return "k";
            case "beta": return "conc";
            case "negbin": return "r";
            case "logistic": case "gumbel": case "cauchy": case "laplace": case "gev": return "scale";
            default: return null;
        }
    }

    /** The node key of the family's tail shape, or null. */
    public static String shapeKey(String fam) {
        return "gev".equals(fam) || "gpd".equals(fam) ? "xi" : null;
    }

    /** The number of classes of a mixture (at least 1, default 2). */
    public static int classes(JSONObject spec) {
        // A zero or negative count becomes 1.
        return Math.max(1, spec.optInt("classes", 2));
    }

    public static JSONObject build(JSONObject spec) {
        String fam = spec.optString("family", "normal").toLowerCase();
        JSONArray rows = spec.optJSONArray("rows");
        List<Double> vals = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            // Rows with a missing or non-finite value, such as bound-only rows, stay out of vals,
            // so the data-driven defaults come from exact values only; these rows still get
            // likelihood nodes below.
            double v = rows.getJSONObject(i).optDouble("value", Double.NaN);
            if (Double.isFinite(v)) vals.add(v);
        }
        double[] ms = meanSd(vals, false), ls = meanSd(vals, true);
        JSONArray nodes = new JSONArray();
        if ("normalmix".equals(fam)) return mixture(spec, rows, ms, vals, nodes);
        String pk = paramKey(fam), nk = nuisanceKey(fam), sk = shapeKey(fam);
        boolean rate = "rate".equals(pk), unit = "beta".equals(fam) || "geometric".equals(fam) || "negbinr".equals(fam);
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        double c = spec.optDouble("center", Double.NaN), d = spec.optDouble("spread", Double.NaN);
        // the typical value of the parameter, from the data unless a centre is given
        double guess = Double.isFinite(c) ? c : rate ? (discrete(fam) ? ms[0] : 1 / ms[0])
                : "logloc".equals(pk) ? ls[0] : "eta".equals(pk) ? ms[0] : "alpha".equals(pk) ? 1 : ms[0];
        // With no centre given, exponential values 2 and 4 give a mean of 3 and a guess of 1/3.
        // With no exact values, the mean is 0, 1/0 is infinite, and the guess falls back to 1. A
        // positive-support family whose guess is not above 0 also gets 1.
        if (!Double.isFinite(guess) || (!"real".equals(support(fam)) && !"logloc".equals(pk) && !(guess > 0))) guess = 1;
        // Ten times the data SD (of the logs for logloc), where meanSd gives SD 1 when it cannot
        // be had.
        double sd = Double.isFinite(d) && d > 0 ? d : "logloc".equals(pk) ? 10 * ls[1] : 10 * ms[1];
        String prior;
        // A learned population is built only per group; learned with shared pooling falls to the
        // fixed prior below.
        if (learned && perGroup) {
            // Read shape-then-scale, as Gamma(strength, mean/strength) also is, Gamma(1/cv²,
            // mu·cv²) averages mu with coefficient of variation cv.
            if (rate) {
                nodes.put(param("mu", opt(spec, "meanPrior", "Uniform(0.0, " + num(10 * guess) + ")")));
                nodes.put(param("cv", opt(spec, "spreadPrior", "Uniform(0.05, 3.0)")));
                prior = "Gamma(1 / (cv * cv), mu * cv * cv)";
            } else if (unit) {
                nodes.put(param("pm", opt(spec, "meanPrior", "Uniform(0.0, 1.0)")));
                nodes.put(param("ps", opt(spec, "spreadPrior", "Uniform(0.02, 0.95)")));
                prior = "Beta(pm * (1 / (ps * ps) - 1), (1 - pm) * (1 / (ps * ps) - 1), 0, 1)";
            } else if ("real".equals(support(fam)) || "logloc".equals(pk)) {
                nodes.put(param("pm", opt(spec, "meanPrior", "Normal(" + num(guess) + ", " + num(sd * sd) + ")")));
                nodes.put(param("ps", opt(spec, "spreadPrior", "Uniform(0.0, " + num(sd) + ")")));
                prior = "Normal(pm, ps * ps)";
            } else {
                nodes.put(param("pm", opt(spec, "meanPrior", "Normal(" + num(Math.log(guess)) + ", 4)")));
                nodes.put(param("ps", opt(spec, "spreadPrior", "Uniform(0.05, 3.0)")));
                prior = "LogNormal(pm, ps)";
            }
        } else {
            // For the exponential example above, with a guess of 1/3, the default is "Gamma(1,
            // 0.333333)".
            prior = opt(spec, "paramPrior", rate || "alpha".equals(pk) ? "Gamma(1, " + num(guess) + ")"
                    : unit ? "Beta(1, 1, 0, 1)"
                    : "eta".equals(pk) ? "LogNormal(" + num(Math.log(guess)) + ", 2)"
                    : "Normal(" + num(guess) + ", " + num(sd * sd) + ")");
        }
        if (nk != null) {
            // The default upper bound for a scale or sigma is ten times the data SD (of the logs
            // for lognormal), never below 1e-6.
            String def = "k".equals(nk) ? "Uniform(0.05, 20.0)" : "conc".equals(nk) ? "Uniform(0.1, 1000.0)"
                    : "r".equals(nk) ? "Uniform(0.1, 100.0)"
                    : "Uniform(0.0, " + num("lognormal".equals(fam) ? Math.max(1e-6, 10 * ls[1]) : Math.max(1e-6, 10 * ms[1])) + ")";
            nodes.put(param(nk, opt(spec, "nuisancePrior", def)));
        }
        if (sk != null) nodes.put(param(sk, opt(spec, "shapePrior", "Uniform(-1.0, 1.0)")));
        // Only pareto and gpd use this threshold; it defaults to the smallest exact value, or 0
        // when there is none.
        double xm = spec.optDouble("threshold", vals.isEmpty() ? 0 : vals.stream().mapToDouble(v -> v).min().getAsDouble());
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        // With shared pooling every row falls in the one group ""; per group, a row without a
        // group lands in "null".
        for (int i = 0; rows != null && i < rows.length(); i++)
            groups.computeIfAbsent(perGroup ? String.valueOf(rows.getJSONObject(i).opt("group")) : "",
                    k -> new ArrayList<>()).add(rows.getJSONObject(i));
        // Per-group pooling with no rows still gets one shared parameter node.
        boolean per = perGroup && !groups.isEmpty();
        if (!per) nodes.put(param(pk, prior));
        String type = discrete(fam) ? "IntegerInterval" : "ContinuousInterval";
        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            // Whitespace becomes "_", so group "site A" gives keys such as loc_site_A and
            // x_site_A_1.
            String g = e.getKey().replaceAll("\\s+", "_");
            String p = per ? pk + "_" + g : pk;
            if (per) nodes.put(param(p, prior));
            for (int i = 0; i < e.getValue().size(); i++) {
                JSONObject r = e.getValue().get(i);
                // A bound object is passed on as given; PlateConstructBuilder's entry turns its
                // min and max into a censoring range.
                JSONObject obs = r.optJSONObject("bound") != null ? r.getJSONObject("bound")
                        : new JSONObject().put("value", r.optDouble("value", 0));
                // Numbering restarts at 1 within each group.
                nodes.put(node((per ? "x_" + g + "_" : "x_") + (i + 1), "likelihood", type,
                        likelihood(fam, p, nk, sk, xm, spec.optDouble("r", 1))).put("observe", obs));
            }
        }
        if (spec.optJSONObject("predict") != null) {
            // Per group, a prediction comes from a fresh draw pk_new from the population prior;
            // when shared it reuses the one parameter.
            if (per) nodes.put(param(pk + "_new", prior).put("role", "prediction"));
            nodes.put(node("x_new", "prediction", type, likelihood(fam, per ? pk + "_new" : pk, nk, sk, xm,
                    spec.optDouble("r", 1))).put("output", true));
        }
        return PlateConstructBuilder.build(new JSONObject().put("nodes", nodes).put("plates", new JSONArray()),
                new JSONObject(), "Distribution fit: " + fam);
    }

    /** The family's density over its parameter nodes. */
    static String likelihood(String fam, String p, String nk, String sk, double xm, double r) {
        // The second argument of Normal is a variance, hence nk * nk; the Beta's mean is p, with
        // nk as its concentration.
        switch (fam) {
            case "normal": return "Normal(" + p + ", " + nk + " * " + nk + ")";
            case "lognormal": return "LogNormal(" + p + ", " + nk + ")";
            case "gamma": return "Gamma(" + nk + ", 1 / " + p + ")";
            case "weibull": return "Weibull(" + nk + ", " + p + ")";
            case "exponential": return "Exponential(" + p + ")";
            case "logistic": return "Logistic(" + p + ", " + nk + ")";
            case "gumbel": return "ExtremeValue(0, " + p + ", " + nk + ")";
            case "cauchy": return "Cauchy(" + p + ", " + nk + ")";
            case "laplace": return "Laplace(" + p + ", " + nk + ")";
            case "beta": return "Beta(" + p + " * " + nk + ", (1 - " + p + ") * " + nk + ", 0, 1)";
            case "pareto": return "Pareto(" + num(xm) + ", " + p + ")";
            case "gev": return "GEV(" + p + ", " + nk + ", " + sk + ")";
            case "gpd": return "GeneralisedPareto(" + num(xm) + ", " + p + ", " + sk + ")";
            case "poisson": return "Poisson(" + p + ")";
            // The success chance here is r/(r + rate), built from the nuisance r and the main
            // rate.
            case "negbin": return "NegativeBinomial(" + nk + ", " + nk + " / (" + nk + " + " + p + "))";
            case "geometric": return "Geometric(" + p + ")";
            case "negbinr": return "NegativeBinomial(" + num(r) + ", " + p + ")";
            default: throw new IllegalArgumentException("Unknown family for a distribution fit: " + fam);
        }
    }

    /** The Normal mixture: shares from Gamma(1, 1) weights, the lowest mean and the gaps above it. */
    private static JSONObject mixture(JSONObject spec, JSONArray rows, double[] ms, List<Double> vals, JSONArray nodes) {
        int K = classes(spec);
        boolean perClass = "perClass".equalsIgnoreCase(spec.optString("spreads", "shared"));
        // With no exact values, or all of them equal, the gap prior's range becomes 1.
        double range = vals.isEmpty() ? 1 : vals.stream().mapToDouble(v -> v).max().getAsDouble()
                - vals.stream().mapToDouble(v -> v).min().getAsDouble();
        StringBuilder sum = new StringBuilder(), args = new StringBuilder();
        // Shares w_k = g_k / Σg with Gamma(1, 1) weights follow a flat Dirichlet over the K
        // classes.
        for (int k = 1; k <= K; k++) {
            nodes.put(node("g_" + k, "parameter", "ContinuousInterval", "Gamma(1, 1)"));
            sum.append(k == 1 ? "" : " + ").append("g_").append(k);
        }
        for (int k = 1; k <= K; k++) {
            nodes.put(node("w_" + k, "transform", "ContinuousInterval", "Arithmetic(g_" + k + " / (" + sum + "))").put("output", true));
            args.append(", w_").append(k);
        }
        String sd = "Uniform(0.0, " + num(Math.max(1e-6, 2 * ms[1])) + ")";
        // A prior variance of 100·SD² puts the prior SD at ten times the data SD around the data
        // mean.
        nodes.put(param("mu_1", opt(spec, "paramPrior", "Normal(" + num(ms[0]) + ", " + num(100 * ms[1] * ms[1]) + ")")));
        // Gaps of zero or more keep mu_1 ≤ mu_2 ≤ … so the classes cannot swap labels.
        for (int k = 2; k <= K; k++) {
            nodes.put(node("gap_" + k, "parameter", "ContinuousInterval",
                    opt(spec, "gapPrior", "Uniform(0.0, " + num(range > 0 ? range : 1) + ")")));
            nodes.put(node("mu_" + k, "transform", "ContinuousInterval", "Arithmetic(mu_" + (k - 1) + " + gap_" + k + ")")
                    .put("output", true));
        }
        for (int k = 1; k <= K; k++) args.append(", mu_").append(k);
        for (int k = 1; k <= (perClass ? K : 1); k++) {
            String s = perClass ? "sigma_" + k : "sigma";
            nodes.put(param(s, opt(spec, "nuisancePrior", sd)));
            args.append(", ").append(s);
        }
        JSONArray consts = new JSONArray();
        int n = 0;
        // n counts every row, bound or not, so the suffix of y, lo and hi is the row's position,
        // and __n is the number of rows.
        for (int i = 0; rows != null && i < rows.length(); i++, n++) {
            JSONObject r = rows.getJSONObject(i), b = r.optJSONObject("bound");
            if (b == null) {
                consts.put(PlateConstructBuilder.varObj("y" + n, r.optDouble("value", 0)));
                continue;
            }
            if (b.has("min")) consts.put(PlateConstructBuilder.varObj("lo" + n, b.getDouble("min")));
            if (b.has("max")) consts.put(PlateConstructBuilder.varObj("hi" + n, b.getDouble("max")));
        }
        consts.put(PlateConstructBuilder.varObj("__n", n));
        // For K = 2 with a shared spread this reads NormalMixture("2 classes", w_1, w_2, mu_1,
        // mu_2, sigma).
        nodes.put(node("data", "likelihood", "ContinuousInterval", "NormalMixture(\"" + K + " classes"
                + (perClass ? ", a spread per class" : "") + "\"" + args + ")").put("working", true).put("constants", consts));
        return PlateConstructBuilder.buildTimeSeriesNodes(nodes, "Mixture of " + K + " Normals");
    }

    /** Mean and SD (1 when it cannot be had) of the values, or of their logs. */
    private static double[] meanSd(List<Double> vals, boolean log) {
        // Log mode skips values whose log is not finite (zero or negative values). Values 1, 2 and
        // 3 give s = 6 and s2 = 14, so the variance is (14 − 12)/2 = 1.
        double s = 0, s2 = 0;
        int n = 0;
        for (double v : vals) {
            double x = log ? Math.log(v) : v;
            if (!Double.isFinite(x)) continue;
            s += x;
            s2 += x * x;
            n++;
        }
        double m = n > 0 ? s / n : 0, sd = n > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1))) : 0;
        return new double[]{m, sd > 0 ? sd : 1};
    }

    private static JSONObject node(String key, String role, String type, String expr) {
        return new JSONObject().put("kind", "node").put("role", role).put("key", key).put("name", key)
                .put("nodeType", type).put("expression", expr);
    }

    private static JSONObject param(String key, String prior) {
        return node(key, "parameter", "ContinuousInterval", prior).put("output", true);
    }

    /**
     * A missing or blank setting takes the default.
     */
    private static String opt(JSONObject spec, String key, String def) {
        String s = spec.optString(key, "").trim();
        return s.isEmpty() ? def : s;
    }

    /**
     * Rounds to 6 significant figures before writing the number as expression text.
     */
    private static String num(double v) {
        return PlateConstructBuilder.numStr(PlateConstructBuilder.sig6(v));
    }
}
