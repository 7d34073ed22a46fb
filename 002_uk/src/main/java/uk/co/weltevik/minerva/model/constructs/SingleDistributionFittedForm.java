/*
 * Turns the estimates of one fitted single-distribution construct into a chart fragment whose
 * prediction nodes carry those estimates as fixed numbers. fragment picks a fitting routine of
 * SingleDistributionFit by construct name. It then writes the estimates either into node
 * expressions, formatted by num and, for parametric families, composed by expression, or into
 * manual probability tables; node makes each raw node. Fit failures are matched back onto nodes as
 * notes. The nodes pass through PlateConstructBuilder.build with no plates, and only afterwards
 * are the notes and manual tables laid onto the built nodes by id, before the fit summary is
 * added.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single-distribution construct contributes a fitted meaning, not just a
 * prior (see {@link SingleDistributionFit}). Each kind's fragment holds
 * prediction nodes whose expressions or tables use the fitted estimates.
 */
public final class SingleDistributionFittedForm {


    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SingleDistributionFittedForm() {}


    /** The fitted fragment of one single-distribution construct. */
    public static JSONObject fragment(String construct, JSONObject spec, JSONObject options) {
        // These side maps are filled per case and applied after the build: notes holds description
        // text by node key, and manual holds probability rows by node key, both in insertion
        // order. Every case that does not throw sets both fit and title, which the code after the
        // switch reads.
        JSONArray nodes = new JSONArray();
        Map<String, String> notes = new LinkedHashMap<>();
        Map<String, JSONArray> manual = new LinkedHashMap<>();
        SingleDistributionFit.Result fit;
        String title;

        switch (construct) {

            case "distributionFit": {
                // The family defaults to normal, and lower-casing lets any capitalisation of its
                // name match the cases here and in expression.
                String fam = spec.optString("family", "normal").toLowerCase();
                if ("normalmix".equals(fam)) {
                    /* A labelled class node whose rows are the class shares,
                       and a continuous value whose expression partitions on it. */
                    fit = SingleDistributionFit.normalMixture(spec);
                    // K is the class count, and classes j run from 1 to K to match the fit's
                    // estimate names w_j, mu_j and sigma_j.
                    int K = DistributionFitBuilder.classes(spec);
                    // With spreads set to perClass, each class reads its own sigma_j; any other
                    // value reads the single shared sigma.
                    boolean perClass = "perClass".equalsIgnoreCase(spec.optString("spreads", "shared"));
                    JSONArray states = new JSONArray();
                    JSONArray probs = new JSONArray();
                    JSONArray exprs = new JSONArray();
                    for (int j = 1; j <= K; j++) {
                        states.put("Class " + j);
                        // Each share is a one-element row, so the class table has one column and
                        // one row per state; for example, K = 2 gives [[w_1], [w_2]].
                        probs.put(new JSONArray().put(fit.estimates.get("w_" + j)));
                        double sg = perClass
                            ? fit.estimates.get("sigma_" + j) : fit.estimates.get("sigma");
                        exprs.put("Normal(" + num(fit.estimates.get("mu_" + j))
                            + ", " + num(sg * sg) + ")");
                    }
                    // The class node starts with simulated false, and its manual table is attached
                    // only after the build.
                    nodes.put(node("class", "Class", "Labelled", null, null, "prediction")
                        .put("simulated", false).put("states", states));
                    manual.put("class", probs);
                    // The value node takes the class as its parent and partitions on it, with the
                    // expressions in class order so that expression j belongs to state Class j.
                    nodes.put(node("value", "Fitted value", "ContinuousInterval", "",
                        java.util.Arrays.asList("class"), "prediction")
                        .put("partitionOn", new JSONArray().put("class"))
                        .put("expressions", exprs));
                    title = "Fitted Normal mixture";
                    break;
                }
                fit = SingleDistributionFit.distributionFit(spec);
                // Per-group predictors are made only when pooling is perGroup and the spec also
                // has rows.
                boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
                // Distinct group keys in row order, for the per-group predictors.
                LinkedHashSet<String> groups = new LinkedHashSet<>();
                JSONArray rows = spec.optJSONArray("rows");
                if (perGroup && rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        // The set keeps each normalised group key once, in first-seen order; a row
                        // without a group is keyed from the text "null", since opt returns null
                        // there.
                        groups.add(SingleDistributionFit.key(
                            String.valueOf(rows.getJSONObject(i).opt("group"))));
                    }
                }
                // Families that DistributionFitBuilder.discrete reports as discrete get
                // integer-valued nodes, and all others get continuous ones.
                String type = DistributionFitBuilder.discrete(fam)
                    ? "IntegerInterval" : "ContinuousInterval";
                // No group keys, because pooling is shared or rows are absent, gives a single node
                // over the unsuffixed estimates.
                if (groups.isEmpty()) {
                    /* The fitted distribution. */
                    nodes.put(node("value", "Fitted value", type,
                        expression(fam, fit.estimates, ""), null, "prediction"));
                } else {
                    /* One predictor per group, each with its own fitted parameters. */
                    for (String g : groups) {
                        // For group key g the node is value_g and reads the estimates suffixed _g,
                        // such as loc_g and sigma_g for the normal family.
                        nodes.put(node("value_" + g, "Fitted value (" + g + ")", type,
                            expression(fam, fit.estimates, "_" + g), null, "prediction"));
                    }
                }
                title = "Fitted " + fam;
                break;
            }

            case "dirichletMultinomial" :
            // Both constructs share this branch; categories is required, and getJSONArray throws
            // when it is missing.
            case "multinomial" : {
                /* Both fit one Dirichlet; the category node's table is the
                   row of fitted shares. */
                fit = SingleDistributionFit.dirichlet(spec);
                JSONArray cats = spec.getJSONArray("categories");
                JSONArray states = new JSONArray();
                JSONArray probs = new JSONArray();
                for (int k = 0; k < cats.length(); k++) {
                    states.put(String.valueOf(cats.opt(k)));
                    // Each share is looked up as p_ plus PlateConstructBuilder.categoryKey of the
                    // category text and its index, then stored as a one-element row so that states
                    // and rows line up by index.
                    probs.put(new JSONArray().put(fit.estimates.get("p_"
                        + PlateConstructBuilder.categoryKey(String.valueOf(cats.opt(k)), k))));
                }
                nodes.put(node("category", "Category", "Labelled", null, null, "prediction")
                    .put("simulated", false).put("states", states));
                manual.put("category", probs);
                title = "Fitted shares";
                break;
            }

            case "eventRate": {
                fit = SingleDistributionFit.eventRate(spec);
                boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
                // Exposure is an input node fixed to a constant: predict.exposure when given,
                // otherwise 1.
                nodes.put(node("exposure", "Exposure", "ContinuousInterval",
                    "Arithmetic(" + num(spec.optJSONObject("predict") == null ? 1.0
                        : spec.getJSONObject("predict").optDouble("exposure", 1.0)) + ")",
                    null, "input"));
                // Every estimate of this fit is read as a rate named lambda or lambda_<g>.
                for (Map.Entry<String, Double> e : fit.estimates.entrySet()) {
                    // lambda_<g> -> events_<g>, a Poisson at its own fitted rate.
                    String sfx = e.getKey().substring("lambda".length());
                    // Cutting the six letters of lambda leaves the suffix: lambda gives events,
                    // and lambda_north gives events_north labelled (north). A rate of 0.5 yields
                    // Poisson(0.5 * exposure).
                    nodes.put(node("events" + sfx,
                        "Events in the exposure" + (sfx.isEmpty() ? "" : " (" + sfx.substring(1) + ")"),
                        "IntegerInterval",
                        "Poisson(" + num(e.getValue()) + " * exposure)",
                        java.util.Arrays.asList("exposure"), "prediction"));
                }
                title = "Fitted event rate";
                break;
            }

            case "betaBinomial": {
                fit = SingleDistributionFit.betaBinomial(spec);
                // Trials default to 1 unless predict.n is given, and the value becomes a constant
                // input node.
                double n0 = spec.optJSONObject("predict") == null ? 1.0
                    : spec.getJSONObject("predict").optDouble("n", 1.0);
                nodes.put(node("trials", "Trials", "IntegerInterval",
                    "Arithmetic(" + num(n0) + ")", null, "input"));
                // The population nodes appear only when the fit reports alpha, whose partner beta
                // is then read as well.
                if (fit.estimates.containsKey("alpha")) {
                    double a = fit.estimates.get("alpha"), b = fit.estimates.get("beta");
                    nodes.put(node("p_new", "Chance of a new group", "ContinuousInterval",
                        "Beta(" + num(a) + ", " + num(b) + ", 0, 1)", null, "prediction"));
                    nodes.put(node("successes_new", "Successes of a new group", "IntegerInterval",
                        "Binomial(trials, p_new)", java.util.Arrays.asList("trials", "p_new"), "prediction"));
                    // The note states the Beta mean a/(a+b); for example, a = 2 and b = 6 give a
                    // mean of 0.25.
                    notes.put("p_new", "The fitted population: Beta(" + num(a) + ", "
                        + num(b) + "), mean " + num(a / (a + b))
                        + ". Each group's chance below is its mode given the population (empirical Bayes).");
                }
                // A predictor per group, at its own fitted chance.
                for (Map.Entry<String, Double> e : fit.estimates.entrySet()) {
                    // Only keys starting with p are per-group chances: alpha and beta fail the
                    // test, and p_new was handled above.
                    if (!e.getKey().startsWith("p") || e.getKey().equals("p_new")) continue;
                    // Dropping the leading p leaves the suffix: p gives successes, and p_A gives
                    // successes_A labelled (A).
                    String sfx = e.getKey().substring(1);
                    nodes.put(node("successes" + sfx,
                        "Successes" + (sfx.isEmpty() ? "" : " (" + sfx.substring(1) + ")"),
                        "IntegerInterval", "Binomial(trials, " + num(e.getValue()) + ")",
                        java.util.Arrays.asList("trials"), "prediction"));
                }
                title = "Fitted chance";
                break;
            }

            case "lifetime": {
                fit = SingleDistributionFit.lifetime(spec);
                // The family defaults to exponential and decides which estimates each lifetime
                // node reads.
                String fam = spec.optString("family", "exponential").toLowerCase();
                // Distinct group suffixes, in a stable order.
                LinkedHashSet<String> sfxs = new LinkedHashSet<>();
                for (String k : fit.estimates.keySet()) {
                    // The base is the key up to its first underscore, and the remainder is the
                    // group suffix: eta_B gives _B, while plain lambda gives "". Keys such as k_B
                    // and eta_B collapse into one suffix, so each group yields one node.
                    String base = k.replaceAll("_.*$", "");
                    sfxs.add(k.length() > base.length() ? k.substring(base.length()) : "");
                }
                for (String sfx : sfxs) {
                    String e;
                    // The lognormal form passes sigma unsquared, just as expression does, and an
                    // unknown family throws.
                    switch (fam) {
                        case "exponential": e = "Exponential(" + num(fit.estimates.get("lambda" + sfx)) + ")"; break;
                        case "weibull": e = "Weibull(" + num(fit.estimates.get("k" + sfx))
                            + ", " + num(fit.estimates.get("eta" + sfx)) + ")"; break;
                        case "lognormal": e = "LogNormal(" + num(fit.estimates.get("logloc" + sfx))
                            + ", " + num(fit.estimates.get("sigma" + sfx)) + ")"; break;
                        default: throw new IllegalArgumentException("No fitted form for the lifetime family " + fam);
                    }
                    nodes.put(node("life" + sfx, "Lifetime" + (sfx.isEmpty() ? "" : " (" + sfx.substring(1) + ")"),
                        "ContinuousInterval", e, null, "prediction"));
                }
                title = "Fitted lifetime";
                break;
            }

            case "reliabilityGrowth": {
                fit = SingleDistributionFit.reliabilityGrowth(spec);
                JSONArray systems = spec.getJSONArray("systems");
                // A single system uses unsuffixed estimates; with several systems, each one's
                // suffix is _ plus its normalised group key.
                boolean one = systems.length() == 1;
                // The extra test time defaults to 0 and feeds an input node on which the failure
                // count depends.
                double more = spec.optJSONObject("predict") == null ? 0.0
                    : spec.getJSONObject("predict").optDouble("more", 0.0);
                nodes.put(node("more_time", "More test time", "ContinuousInterval",
                    "Arithmetic(" + num(more) + ")", null, "input"));
                for (int i = 0; i < systems.length(); i++) {
                    JSONObject s = systems.getJSONObject(i);
                    String sfx = one ? "" : "_" + SingleDistributionFit.key(String.valueOf(s.opt("group")));
                    // T is the system's test time so far, or 0 when absent.
                    double T = s.optDouble("testTime", 0.0);
                    // The growth curve gives lambda * t^beta expected failures by time t, so the
                    // count in the extra time is lambda * ((T + more)^beta - T^beta), with T^beta
                    // precomputed as a number. For example, lambda 0.1, beta 0.5, T 100 and 44
                    // more give 0.1 * (12 - 10) = 0.2.
                    double beta = fit.estimates.get("beta" + sfx), lambda = fit.estimates.get("lambda" + sfx);
                    // The fitted trend: where the system now stands.
                    nodes.put(node("intensity" + sfx, "Failure intensity now", "ContinuousInterval",
                        "Arithmetic(" + num(fit.estimates.get("intensity" + sfx)) + ")", null, "prediction"));
                    // Intensity and MTBF are constants from the fit and do not depend on
                    // more_time.
                    nodes.put(node("mtbf" + sfx, "Mean time between failures now", "ContinuousInterval",
                        "Arithmetic(" + num(fit.estimates.get("mtbf" + sfx)) + ")", null, "prediction"));
                    /* The failures in more test time, from the growth curve;
                       this conditions on the more_time node. */
                    nodes.put(node("failures_more" + sfx, "Failures in the more test time", "IntegerInterval",
                        "Poisson(" + num(lambda) + " * ((" + num(T) + " + more_time) ^ "
                        + num(beta) + " - " + num(Math.pow(T, beta)) + "))",
                        java.util.Arrays.asList("more_time"), "prediction"));
                }
                title = "Fitted reliability growth";
                break;
            }

            default:
                // Unknown constructs throw before any node is built.
                throw new IllegalArgumentException("No single-distribution fitted form for " + construct + ".");
        }

        /* Failed fits are reported on the affected nodes so they are not silent. */
        for (String f : fit.failures) {
            // Each failure text starts with an estimate id followed by a colon, and that prefix
            // locates the affected nodes.
            String id = f.substring(0, f.indexOf(':'));
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject n = nodes.getJSONObject(i);
                // A node counts as affected when its expression contains the id's formatted
                // estimate, or when its key ends with the id minus its leading lower-case letters.
                // So sigma_B gives _B and matches value_B, while an unsuffixed id leaves "" and
                // matches every node. Several failures on one node are joined with a space.
                if (n.optString("expression", "").contains(num(fit.estimates.getOrDefault(id, Double.NaN)))
                    || n.getString("key").endsWith(id.replaceAll("^[a-z]+", ""))) {
                    notes.merge(n.getString("key"), "Maximum likelihood failed for " + f,
                        (older, newer) -> older + " " + newer);
                }
            }
        }

        // The raw nodes go through the builder with no plates and an empty options object, and
        // notes and manual tables are attached afterwards, looked up by each built node's id.
        JSONObject sub = PlateConstructBuilder.build(new JSONObject().put("nodes", nodes)
            .put("plates", new JSONArray()), new JSONObject(), title);
        /* Attach the notes as descriptions and the manual tables to the built nodes. */
        JSONArray out = sub.getJSONArray("nodes");
        for (int i = 0; i < out.length(); i++) {
            JSONObject n = out.getJSONObject(i);
            String note = notes.get(n.getString("id"));
            if (note != null) n.put("description", note);
            JSONArray probs = manual.get(n.getString("id"));
            if (probs != null) {
                // A manual table replaces the built table and the simulated flag is dropped;
                // SubgraphModel.load reads such a one-column table as one probability per state.
                n.getJSONObject("configuration").put("table",
                    new JSONObject().put("type", "Manual").put("probabilities", probs));
                n.getJSONObject("configuration").remove("simulated");
            }
        }
        // The fit summary travels with the fragment.
        sub.put("fit", fit.toJson());
        return sub;
    }


    /* --- Parameter-driven distribution expressions --------------------- */

    /** The fitted distribution for a parametric family, as a CPA expression
        over its estimated parameters. {@code sfx} is "", or "_" plus a group. */
    static String expression(String fam, Map<String, Double> e, String sfx) {
        // Each family reads its own estimate names plus sfx, and an unknown family throws.
        switch (fam) {
            // Normal's second argument is a variance, so sigma is squared through sq.
            case "normal": return "Normal(" + num(e.get("loc" + sfx)) + ", " + num(sq(e.get("sigma" + sfx))) + ")";
            case "lognormal": return "LogNormal(" + num(e.get("logloc" + sfx)) + ", " + num(e.get("sigma" + sfx)) + ")";
            case "exponential": return "Exponential(" + num(e.get("rate" + sfx)) + ")";
            // Gamma gets shape k and scale 1/rate, so a rate of 0.5 gives a scale of 2.
            case "gamma": return "Gamma(" + num(e.get("k" + sfx)) + ", "
                + num(1.0 / e.get("rate" + sfx)) + ")";
            case "weibull": return "Weibull(" + num(e.get("k" + sfx)) + ", " + num(e.get("eta" + sfx)) + ")";
            // The Beta shapes come from mean m and concentration conc: m 0.25 with conc 8 gives
            // Beta(2, 6, 0, 1).
            case "beta": return "Beta(" + num(e.get("m" + sfx) * e.get("conc" + sfx))
                + ", " + num((1 - e.get("m" + sfx)) * e.get("conc" + sfx)) + ", 0, 1)";
            case "poisson": return "Poisson(" + num(e.get("rate" + sfx)) + ")";
            case "negbin": {
                /* The fit's r and rate map to CPA's Pascal parameterised by
                   success count r and success probability p, with mean
                   r(1-p)/p = rate: p = r/(r+rate). */
                double r = e.get("r" + sfx), m = e.get("rate" + sfx);
                // For example, r 2 with rate 6 gives p = 2/8, written as NegativeBinomial(2,
                // 0.25).
                return "NegativeBinomial(" + num(r) + ", " + num(r / (r + m)) + ")";
            }
            case "geometric": return "Geometric(" + num(e.get("p" + sfx)) + ")";
            case "logistic": return "Logistic(" + num(e.get("loc" + sfx)) + ", "
                + num(e.get("scale" + sfx)) + ")";
            case "gumbel": return "ExtremeValue(0, " + num(e.get("loc" + sfx))
                + ", " + num(e.get("scale" + sfx)) + ")";
            case "cauchy": return "Cauchy(" + num(e.get("loc" + sfx)) + ", "
                + num(e.get("scale" + sfx)) + ")";
            case "laplace": return "Laplace(" + num(e.get("loc" + sfx)) + ", "
                + num(e.get("scale" + sfx)) + ")";
            case "gev": return "GEV(" + num(e.get("loc" + sfx)) + ", " + num(e.get("scale" + sfx))
                + ", " + num(e.get("xi" + sfx)) + ")";
            case "pareto": return "Pareto(" + num(e.get("xm" + sfx)) + ", " + num(e.get("alpha" + sfx)) + ")";
            case "gpd": return "GeneralisedPareto(" + num(e.get("xm" + sfx)) + ", " + num(e.get("eta" + sfx))
                + ", " + num(e.get("xi" + sfx)) + ")";
            default: throw new IllegalArgumentException("No fitted form for the family " + fam);
        }
    }


    /**
     * A missing value squares to NaN, which num then writes as 0.
     */
    static double sq(Double v) { return v == null ? Double.NaN : v * v; }


    /** A number, formatted for a CPA expression. */
    static String num(Double v) {
        // Missing and NaN values are written as 0.
        if (v == null || Double.isNaN(v)) return "0";
        // Infinities become ±1e300 so the expression still holds a finite literal.
        if (Double.isInfinite(v)) return v > 0 ? "1e300" : "-1e300";
        // Whole numbers below 1e15 in size print without a decimal point, so 3.0 gives 3.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) (double) v);
        // Other values use ten significant digits under Locale.ROOT, so the decimal mark is a
        // point in any locale; trailing zeros and a bare point are then stripped, so 0.25 gives
        // 0.2500000000 and then 0.25.
        return String.format(java.util.Locale.ROOT, "%.10g", v)
            .replaceAll("0+$", "").replaceAll("\\.$", "");
    }


    /** A chart node, with its optional parents and expression. */
    static JSONObject node(String id, String name, String type,
                           String expression, List<String> parents, String role) {
        // key is the identifier the fragment uses before building, and role marks the node as
        // input or prediction.
        JSONObject n = new JSONObject().put("kind", "node").put("key", id)
            .put("name", name).put("nodeType", type).put("role", role);
        // Expression and parents are set only when given, so a null or empty parent list leaves
        // parents out.
        if (expression != null) n.put("expression", expression);
        if (parents != null && !parents.isEmpty()) n.put("parents", new JSONArray(parents));
        return n;
    }
}
