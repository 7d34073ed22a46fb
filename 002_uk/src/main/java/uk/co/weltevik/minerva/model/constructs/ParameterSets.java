/*
 * Turns one construct's saved JSON specification into a JSONArray of parameter sets. Each set is a
 * JSONObject from the private set helper holding an id, a label, a scale, a comparable flag, and
 * three parallel arrays: node names, display labels and prior SDs. Each package-level entry point
 * handles one model kind and reads its options with opt* defaults, so a missing key falls back to
 * a default value. Grouped sets may add "overall" entries for the population and a new group, and
 * "populationOf" naming the hyperparameter nodes. A prior SD is computed in closed form for a
 * fixed prior, by seeded Monte-Carlo for learned Beta hyperpriors, or left as JSONObject.NULL.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.dbn.DbnHypothesis;

/**
 * Builds the parameter sets of one Plate Model construct instance from its
 * saved specification: which parameters it has, what they measure, what
 * kind of value they take, whether they are comparable with each other,
 * each one's prior spread on its own scale, and how the pieces of a grouped
 * one relate to a population and a prediction of a new group.
 */
public final class ParameterSets {

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private ParameterSets() {
    }

    /**
     * Matches a whole string of the form Uniform(lo, hi) with any whitespace around the parts. The
     * keyword is case-sensitive, and both bounds are captured as numeric-looking text for uniform
     * to parse.
     */
    private static final Pattern UNIFORM = Pattern.compile(
            "^\\s*Uniform\\s*\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)\\s*$");

    /** Beta-binomial models: a chance per group (with the population where
     *  learned and a new group where predicted) or one shared chance; the
     *  prior SD is stretched to the bounds of the chance. */
    static JSONArray betaBinomial(final JSONObject spec) {
        // A missing or blank parameter name falls back to "p". The name is used for the shared
        // node and the new-group node, but not for the per-group nodes.
        String p = spec.optString("parameter", "").trim();
        if (p.isEmpty()) {
            p = "p";
        }
        // The comparison ignores case, and any pooling value other than "perGroup", including a
        // missing one, gives the shared layout.
        final boolean perGroup = "perGroup".equalsIgnoreCase(
                spec.optString("pooling", "shared"));
        // The three prior parametrisations are "ab" (alpha and beta, the default), "meanConc" and
        // "meanSpread".
        final String priorParam = spec.optString("priorParam", "ab");
        final boolean meanSpread = "meanSpread".equalsIgnoreCase(priorParam);
        // meanSpread counts as meanConc here, so both name the learned population by the nodes mu
        // and kappa rather than alpha and beta.
        final boolean meanConc = meanSpread || "meanConc".equalsIgnoreCase(priorParam);
        final boolean learned = "learned".equalsIgnoreCase(
                spec.optString("priorTreatment", "fixed"));
        final JSONArray bnds = spec.optJSONArray("bounds");
        // Each bound falls back on its own, so bounds [0.2] gives lo 0.2 and hi 1.0.
        final double lo = bnds != null ? bnds.optDouble(0, 0.0) : 0.0;
        final double hi = bnds != null ? bnds.optDouble(1, 1.0) : 1.0;
        // Both helpers return the SD on the unit interval, or null when the prior cannot be
        // evaluated.
        final Double pSd = meanSpread ? spreadPriorSd(spec, learned)
                : betaPriorSd(spec, meanConc, learned);
        // The unit-interval SD is stretched to the width of the bounds. For example, an SD of 0.2
        // with bounds [0, 0.5] gives 0.1. A null SD becomes JSON null, which leaves the prior open
        // for every node in the set.
        final Object prior = pSd == null ? JSONObject.NULL : (Object) (pSd * (hi - lo));
        final JSONArray sets = new JSONArray();
        final String what = "failureOnDemand".equals(spec.optString("preset", ""))
                ? "Probability of failure on demand" : "Chance of success";
        final JSONArray rows = spec.optJSONArray("rows");
        // The grouped layout needs both perGroup pooling and at least one row; otherwise one
        // shared chance is produced even when perGroup was asked for.
        if (perGroup && rows != null && rows.length() > 0) {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                // Rows are not deduplicated here, so two rows naming the same group give two
                // identical nodes. A row without a group yields the text "null". Runs of
                // whitespace become one underscore, so "Site A" gives node p_Site_A.
                final String group = String.valueOf(rows.getJSONObject(i).opt("group"));
                nodes.put("p_" + group.replaceAll("\\s+", "_"));
                labels.put(group);
                sd.put(prior);
            }
            // The per-group chances share one scale and one meaning, so the set is marked
            // comparable.
            final JSONObject groups = set("groups", what + " per group", "probability",
                    true, nodes, labels, sd);
            final JSONArray overall = new JSONArray();
            if (learned) {
                // With mean and concentration the population average is the node mu. With alpha
                // and beta it has no single node, so the entry names both alpha and beta instead.
                overall.put(meanConc
                        ? new JSONObject().put("id", "population")
                                .put("label", "Population average").put("node", "mu")
                        : new JSONObject().put("id", "population")
                                .put("label", "Population average")
                                .put("betaMeanOf", new JSONArray().put("alpha").put("beta")));
            }
            // Any JSON object under "predict" adds the new-group entry, whatever its contents.
            if (spec.optJSONObject("predict") != null) {
                overall.put(new JSONObject().put("id", "newGroup")
                        .put("label", "A new group").put("node", p + "_new"));
            }
            // The overall key is added only when it has at least one entry, so a fixed prior
            // without prediction has no overall key.
            if (overall.length() > 0) {
                groups.put("overall", overall);
            }
            if (learned) {
                // This maps each hyperparameter role to its node name and is written only when the
                // population is learned.
                groups.put("populationOf", meanConc
                        ? new JSONObject().put("mean", "mu").put("concentration", "kappa")
                        : new JSONObject().put("alpha", "alpha").put("beta", "beta"));
            }
            sets.put(groups);
        } else {
            // The shared set uses id "p" while its node and label use the parameter name.
            sets.put(set("p", what, "probability", false,
                    new JSONArray().put(p), new JSONArray().put(p), new JSONArray().put(prior)));
        }
        return sets;
    }

    /** Rate models: grouped (overall population when learned, a new
     *  group when predicted) or shared; the prior SD is left open when
     *  the gamma prior is learned or a rate prior is given. */
    static JSONArray eventRate(final JSONObject spec) {
        // A missing or blank parameter name falls back to "rate". It prefixes both the group nodes
        // and the new-group node.
        String r = spec.optString("parameter", "").trim();
        if (r.isEmpty()) {
            r = "rate";
        }
        final boolean perGroup = "perGroup".equalsIgnoreCase(
                spec.optString("pooling", "shared"));
        final boolean learned = "learned".equalsIgnoreCase(
                spec.optString("priorTreatment", "fixed"));
        // A fixed gamma prior gives each rate the SD mean/sqrt(strength).
        final double m = spec.optDouble("mean", 1.0);
        final double k = spec.optDouble("strength", 1.0);
        // The SD is filled only for a fixed prior with positive mean and strength and no ratePrior
        // text. For example, mean 2 and strength 4 give 2 / sqrt(4) = 1.0. Every other case leaves
        // the prior open.
        final Object prior = !learned && m > 0 && k > 0
                && spec.optString("ratePrior", "").trim().isEmpty()
                ? (Object) (m / Math.sqrt(k)) : JSONObject.NULL;
        final JSONArray sets = new JSONArray();
        // A LinkedHashSet drops repeated group names and keeps the order in which groups first
        // appear. Two rows for group "A" therefore give one node.
        final LinkedHashSet<String> groups = new LinkedHashSet<String>();
        final JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                groups.add(String.valueOf(rows.getJSONObject(i).opt("group")));
            }
        }
        // perGroup pooling with no rows falls back to the shared set.
        if (perGroup && !groups.isEmpty()) {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (final String g : groups) {
                // Runs of whitespace become underscores, so "North Sea" gives rate_North_Sea.
                nodes.put(r + "_" + g.replaceAll("\\s+", "_"));
                labels.put(g);
                sd.put(prior);
            }
            final JSONObject set = set("groups", "Event rate per group", "rate",
                    true, nodes, labels, sd);
            final JSONArray overall = new JSONArray();
            // The learned population is the node mu. Unlike the beta-binomial case, no
            // populationOf map is written.
            if (learned) {
                overall.put(new JSONObject().put("id", "population")
                        .put("label", "Population average").put("node", "mu"));
            }
            if (spec.optJSONObject("predict") != null) {
                overall.put(new JSONObject().put("id", "newGroup")
                        .put("label", "A new group").put("node", r + "_new"));
            }
            if (overall.length() > 0) {
                set.put("overall", overall);
            }
            sets.put(set);
        } else {
            // The shared set has id "rate" and uses the parameter name for both its node and its
            // label.
            sets.put(set("rate", "Event rate", "rate", false,
                    new JSONArray().put(r), new JSONArray().put(r), new JSONArray().put(prior)));
        }
        return sets;
    }

    /** Lifetime models: exponential and gamma lives reuse the rate sets
     *  (gamma adds its shape); Weibull and lognormal lives get their scale
     *  or log-mean, per group or shared, and their second parameter. */
    static JSONArray lifetime(final JSONObject spec) {
        // The family name is lower-cased before comparison. Any family other than exponential or
        // gamma takes the first branch, and within it any name other than weibull gets the
        // log-life naming.
        final String fam = spec.optString("family", "exponential").toLowerCase();
        final boolean gamma = "gamma".equals(fam);
        if (!"exponential".equals(fam) && !gamma) {
            final boolean weibull = "weibull".equals(fam);
            final String p = weibull ? "eta" : "loglife";
            final String one = weibull ? "Characteristic life" : "Mean of log life";
            // The Weibull scale is positive, while the mean of the log life is a plain real
            // number.
            final String scale = weibull ? "positive" : "real";
            final boolean perGroup = "perGroup".equalsIgnoreCase(
                    spec.optString("pooling", "shared"));
            // As in eventRate, a LinkedHashSet dedupes group names and keeps their first-seen
            // order.
            final LinkedHashSet<String> groups = new LinkedHashSet<String>();
            final JSONArray rows = spec.optJSONArray("rows");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    groups.add(String.valueOf(rows.getJSONObject(i).opt("group")));
                }
            }
            final JSONArray sets = new JSONArray();
            if (perGroup && !groups.isEmpty()) {
                final JSONArray nodes = new JSONArray();
                final JSONArray labels = new JSONArray();
                final JSONArray sd = new JSONArray();
                for (final String g : groups) {
                    nodes.put(p + "_" + g.replaceAll("\\s+", "_"));
                    labels.put(g);
                    // No prior SD is derived for lifetime scales, so every group node stays open.
                    sd.put(JSONObject.NULL);
                }
                final JSONObject set = set("groups", one + " per group", scale,
                        true, nodes, labels, sd);
                // These lifetime families add no population entry, only a new-group node when
                // prediction is requested.
                if (spec.optJSONObject("predict") != null) {
                    set.put("overall", new JSONArray().put(new JSONObject()
                            .put("id", "newGroup").put("label", "A new group")
                            .put("node", p + "_new")));
                }
                sets.put(set);
            } else {
                sets.put(set(p, one, scale, false, new JSONArray().put(p),
                        new JSONArray().put(p), new JSONArray().put(JSONObject.NULL)));
            }
            // The second parameter is always one shared node: k for Weibull and sigma for
            // lognormal.
            if (weibull) {
                sets.put(set("shape", "Shape (k)", "positive", false, new JSONArray().put("k"),
                        new JSONArray().put("k"), new JSONArray().put(JSONObject.NULL)));
            } else {
                sets.put(set("sigma", "Spread of log life (\u03c3)", "positive", false,
                        new JSONArray().put("sigma"), new JSONArray().put("sigma"),
                        new JSONArray().put(JSONObject.NULL)));
            }
            return sets;
        }
        // The spec is copied by serialising it and parsing it back, so forcing the parameter name
        // to "rate" leaves the caller's object unchanged. eventRate then supplies the grouped or
        // shared rate sets.
        final JSONArray sets = eventRate(new JSONObject(spec.toString()).put("parameter", "rate"));
        // eventRate puts its rate set first, and its id "groups" marks the grouped layout, so only
        // the label is rewritten.
        final JSONObject first = sets.getJSONObject(0);
        first.put("label", first.getString("id").equals("groups")
                ? "Failure rate per group" : "Failure rate");
        // The exponential life has no second parameter; only the gamma life adds a shape set.
        if (gamma) {
            sets.put(set("shape", "Shape (k)", "positive", false, new JSONArray().put("k"),
                    new JSONArray().put("k"), new JSONArray().put(JSONObject.NULL)));
        }
        return sets;
    }

    /** Distribution fits: a normal mixture's means, weights and spreads per
     *  class; otherwise the family's main parameter (per group or shared),
     *  its nuisance parameter and its tail shape where it has them. */
    static JSONArray distributionFit(final JSONObject spec) {
        final String fam = spec.optString("family", "normal").toLowerCase();
        // Family names are lower-cased, so "NormalMix" also reaches this branch.
        if ("normalmix".equals(fam)) {
            final int k = DistributionFitBuilder.classes(spec);
            final boolean perClass = "perClass".equalsIgnoreCase(spec.optString("spreads", "shared"));
            final JSONArray mu = new JSONArray();
            final JSONArray w = new JSONArray();
            final JSONArray sg = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            // Classes are numbered from 1, giving nodes such as mu_1 and w_1. With k of 0 or less,
            // all three arrays stay empty.
            for (int j = 1; j <= k; j++) {
                mu.put("mu_" + j);
                w.put("w_" + j);
                sg.put("sigma_" + j);
                labels.put("Class " + j);
                sd.put(JSONObject.NULL);
            }
            final JSONArray sets = new JSONArray();
            // The class means share one real scale and are compared with each other.
            sets.put(set("mu", "Mean per class", "real", true, mu, labels, sd));
            // The weight set and the spread set each get their own copy of the labels and SDs,
            // made by round-tripping through text. A single shared JSONArray would be held by
            // several sets, so changing it through one set would change the others.
            sets.put(set("w", "Share of the values per class", "probability", true, w,
                    new JSONArray(labels.toString()), new JSONArray(sd.toString())));
            if (perClass) {
                sets.put(set("sigma", "Standard deviation per class (\u03c3)", "positive", true, sg,
                        new JSONArray(labels.toString()), new JSONArray(sd.toString())));
            } else {
                sets.put(set("sigma", "Standard deviation (\u03c3)", "positive", false,
                        new JSONArray().put("sigma"), new JSONArray().put("sigma"),
                        new JSONArray().put(JSONObject.NULL)));
            }
            return sets;
        }
        // paramKey names the family's main parameter. nuisanceKey may return null, which means the
        // family has no second parameter.
        final String pk = DistributionFitBuilder.paramKey(fam);
        final String nk = DistributionFitBuilder.nuisanceKey(fam);
        final String label;
        final String scale;
        // Each main-parameter key is mapped to its label and scale. Any key not listed falls to
        // the tail-index case on the positive scale.
        switch (pk) {
            case "loc":
                label = "Location";
                scale = "real";
                break;
            case "logloc":
                label = "Mean of the log";
                scale = "real";
                break;
            case "eta":
                // The same eta key is labelled as the scale above the threshold for the
                // generalised Pareto family, and as a plain scale otherwise.
                label = "gpd".equals(fam) ? "Scale above the threshold (\u03c3)" : "Scale (\u03b7)";
                scale = "positive";
                break;
            case "rate":
                // For discrete families the rate key stands for the mean count.
                label = DistributionFitBuilder.discrete(fam) ? "Mean count" : "Rate";
                scale = "rate";
                break;
            case "m":
                label = "Mean";
                scale = "probability";
                break;
            case "p":
                label = "Chance per trial";
                scale = "probability";
                break;
            default:
                label = "Tail index (\u03b1)";
                scale = "positive";
                break;
        }
        final boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        final LinkedHashSet<String> groups = new LinkedHashSet<String>();
        final JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                groups.add(String.valueOf(rows.getJSONObject(i).opt("group")));
            }
        }
        final JSONArray sets = new JSONArray();
        // The grouped layout needs perGroup pooling and at least one group. There is no population
        // entry, only an optional new-group node named <key>_new.
        if (perGroup && !groups.isEmpty()) {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (final String g : groups) {
                nodes.put(pk + "_" + g.replaceAll("\\s+", "_"));
                labels.put(g);
                sd.put(JSONObject.NULL);
            }
            final JSONObject set = set("groups", label + " per group", scale, true, nodes, labels, sd);
            if (spec.optJSONObject("predict") != null) {
                set.put("overall", new JSONArray().put(new JSONObject()
                        .put("id", "newGroup").put("label", "A new group").put("node", pk + "_new")));
            }
            sets.put(set);
        } else {
            sets.put(set(pk, label, scale, false, new JSONArray().put(pk), new JSONArray().put(pk),
                    new JSONArray().put(JSONObject.NULL)));
        }
        // The nuisance parameter is always one shared positive node.
        if (nk != null) {
            // The normal family's label is checked first whatever its key. The other labels follow
            // the key, and any key not listed is labelled "Concentration".
            final String nl = "normal".equals(fam) ? "Standard deviation (\u03c3)"
                    : "scale".equals(nk) ? "Scale"
                    : "sigma".equals(nk) ? "Spread of the log (\u03c3)"
                    : "k".equals(nk) ? "Shape (k)"
                    : "r".equals(nk) ? "Dispersion (r: smaller = more overdispersed)" : "Concentration";
            sets.put(set(nk, nl, "positive", false, new JSONArray().put(nk), new JSONArray().put(nk),
                    new JSONArray().put(JSONObject.NULL)));
        }
        // shapeKey may return null. When it does not, the shape node keeps that key while its
        // display label is the Greek letter ξ.
        final String sk = DistributionFitBuilder.shapeKey(fam);
        if (sk != null) {
            sets.put(set(sk, "Shape (\u03be: above 0 = a heavy tail)", "real", false,
                    new JSONArray().put(sk), new JSONArray().put("\u03be"),
                    new JSONArray().put(JSONObject.NULL)));
        }
        return sets;
    }

    /** Reliability growth: the growth exponent where growth is modelled,
     *  one current MTBF and one current failure intensity per system. */
    static JSONArray reliabilityGrowth(final JSONObject spec) {
        final JSONArray sets = new JSONArray();
        final JSONArray systems = spec.optJSONArray("systems");
        // Without a systems array, k is 0 and no per-system sets are produced.
        final int k = systems == null ? 0 : systems.length();
        // The growth exponent is left out only when noGrowth is true, so a missing key keeps it.
        if (!spec.optBoolean("noGrowth", false)) {
            sets.put(set("beta", "Growth shape (\u03b2: below 1 = improving)",
                    "positive", false, new JSONArray().put("beta"), new JSONArray().put("\u03b2"),
                    new JSONArray().put(JSONObject.NULL)));
        }
        // The MTBF set and the intensity set are built in the same way, from the pairs {node
        // prefix, label}.
        for (final String[] q : new String[][]{{"mtbf", "Current MTBF"},
            {"intensity", "Current failure intensity"}}) {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (int i = 0; i < k; i++) {
                final String g = String.valueOf(systems.getJSONObject(i).opt("group"));
                // A single system uses the bare name mtbf or intensity. With several, each name is
                // suffixed by the system's group, so "Pump 1" gives mtbf_Pump_1.
                nodes.put(k == 1 ? q[0] : q[0] + "_" + g.replaceAll("\\s+", "_"));
                labels.put(g);
                sd.put(JSONObject.NULL);
            }
            if (k > 0) {
                // The set is comparable and its label gains "per system" only when there is more
                // than one system. MTBF is on the positive scale and intensity on the rate scale.
                sets.put(set(q[0], q[1] + (k > 1 ? " per system" : ""),
                        q[0].equals("mtbf") ? "positive" : "rate", k > 1, nodes, labels, sd));
            }
        }
        return sets;
    }

    /** Normal models: a mean per group (with the population where learned
     *  and a new group where predicted) or one shared mean, then the
     *  within-group spread unless it is known. */
    static JSONArray normal(final JSONObject spec) {
        String th = spec.optString("parameter", "").trim();
        if (th.isEmpty()) {
            th = "theta";
        }
        // Defaults here differ from the other models. Pooling defaults to per group, and any value
        // other than "shared" counts as per group. The prior treatment defaults to learned, and
        // any value other than "fixed" counts as learned.
        final boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
        final boolean learned = !"fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned"));
        final String wv = spec.optString("withinVar", "known");
        // A fixed prior gives every mean the between-group SD from betweenSd, which defaults to
        // 1.0. A learned one leaves it open.
        final Object prior = learned ? JSONObject.NULL : (Object) spec.optDouble("betweenSd", 1.0);
        final LinkedHashSet<String> groups = new LinkedHashSet<String>();
        final JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                groups.add(String.valueOf(rows.getJSONObject(i).opt("group")));
            }
        }
        final JSONArray sets = new JSONArray();
        if (perGroup && !groups.isEmpty()) {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (final String g : groups) {
                // Group means use the parameter name as prefix, but the new-group node is always
                // the literal theta_pred.
                nodes.put(th + "_" + g.replaceAll("\\s+", "_"));
                labels.put(g);
                sd.put(prior);
            }
            final JSONObject set = set("groups", "Mean per group", "real", true, nodes, labels, sd);
            final JSONArray overall = new JSONArray();
            if (learned) {
                overall.put(new JSONObject().put("id", "population")
                        .put("label", "Population mean").put("node", "mu"));
            }
            if (spec.optJSONObject("predict") != null) {
                overall.put(new JSONObject().put("id", "newGroup")
                        .put("label", "A new group").put("node", "theta_pred"));
            }
            if (overall.length() > 0) {
                set.put("overall", overall);
            }
            if (learned) {
                // The learned population is described by its mean node mu and its between-group
                // spread node tau.
                set.put("populationOf", new JSONObject().put("mean", "mu").put("tau", "tau"));
            }
            sets.put(set);
        } else {
            sets.put(set(th, "Mean", "real", false, new JSONArray().put(th),
                    new JSONArray().put(th), new JSONArray().put(prior)));
        }
        // The within-group spread has three cases. "perGroup" with groups gives one sigma per
        // group, "known" adds nothing, and any other value gives one shared sigma. "perGroup"
        // without rows also ends in that shared case.
        if ("perGroup".equalsIgnoreCase(wv) && !groups.isEmpty()) {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (final String g : groups) {
                // Spread nodes are always prefixed "sigma_", whatever the parameter name.
                nodes.put("sigma_" + g.replaceAll("\\s+", "_"));
                labels.put(g);
                sd.put(JSONObject.NULL);
            }
            sets.put(set("sigmas", "Spread within each group (\u03c3)", "positive", true,
                    nodes, labels, sd));
        } else if (!"known".equalsIgnoreCase(wv)) {
            sets.put(set("sigma", "Spread within groups (\u03c3)", "positive", false,
                    new JSONArray().put("sigma"), new JSONArray().put("\u03c3"),
                    new JSONArray().put(JSONObject.NULL)));
        }
        return sets;
    }

    /**
     * Dirichlet model: one set of the category shares {@code <p>_<key>},
     * each with the SD of its Beta marginal from the Dirichlet
     * (alpha_k and the total alpha - alpha_k).
     */
    static JSONArray dirichlet(final JSONObject spec) {
        String p = spec.optString("parameter", "").trim();
        if (p.isEmpty()) {
            p = "p";
        }
        final JSONArray cats = spec.optJSONArray("categories");
        final JSONArray sets = new JSONArray();
        // Fewer than two categories, or none at all, give an empty array rather than an error.
        if (cats == null || cats.length() < 2) {
            return sets;
        }
        final int K = cats.length();
        final double[] alpha = new double[K];
        // alpha may be an array of per-category values, where a missing entry becomes 1.0, or a
        // single number used for every category. a0 accumulates the total of all the alphas.
        final Object al = spec.opt("alpha");
        double a0 = 0;
        for (int k = 0; k < K; k++) {
            alpha[k] = al instanceof JSONArray ? ((JSONArray) al).optDouble(k, 1.0)
                    : spec.optDouble("alpha", 1.0);
            a0 += alpha[k];
        }
        final JSONArray nodes = new JSONArray();
        final JSONArray labels = new JSONArray();
        final JSONArray sd = new JSONArray();
        for (int k = 0; k < K; k++) {
            final String label = String.valueOf(cats.opt(k));
            // The node key comes from PlateConstructBuilder.categoryKey with the label and the
            // index, so it matches the names that builder gives the shares.
            nodes.put(p + "_" + PlateConstructBuilder.categoryKey(label, k));
            labels.put(label);
            // Each share has a Beta(alpha_k, a0 - alpha_k) marginal. For example, three categories
            // with alpha 1 each give a0 = 3 and betaSd(1, 2) = sqrt(2 / (9 * 4)) ≈ 0.236.
            sd.put(betaSd(alpha[k], a0 - alpha[k]));
        }
        sets.put(set("shares", "Share of each category", "share", true,
                nodes, labels, sd));
        return sets;
    }

    /** Intercept prior SD: left open where the user has set the intercept's
     *  prior, the coefficient SD for non-Gaussian families, and ten times
     *  the observed outcome SD for the Gaussian family where it is known. */
    private static Object interceptSd(final JSONObject spec, final String family,
            final Object coefficientSd) {
        // Any non-blank interceptPrior text leaves the intercept's SD open.
        if (!spec.optString("interceptPrior", "").trim().isEmpty()) {
            return JSONObject.NULL;
        }
        if (!"gaussian".equals(family)) {
            return coefficientSd;
        }
        // outcomeMeanSd may return null, in which case the coefficient SD is reused. Otherwise
        // ms[1] is the outcome SD, so an outcome SD of 3 gives an intercept SD of 30.
        final double[] ms = PlateConstructBuilder.outcomeMeanSd(spec);
        return ms == null ? coefficientSd : (Object) (10 * ms[1]);
    }

    /** Autoregressive models: the Gaussian regression's sets relabelled for
     *  the lags and the noise, plus the forecasts where a horizon is set. */
    static JSONArray timeSeriesAr(final JSONObject spec) {
        // The AR model is run as a Gaussian regression over the spec that TimeSeriesBuilder
        // derives, so effects, intercept and sigma sets come from regression.
        final JSONArray sets = regression(TimeSeriesBuilder.regressionSpec(spec),
                "gaussian");
        for (int i = 0; i < sets.length(); i++) {
            final JSONObject s = sets.getJSONObject(i);
            if ("effects".equals(s.optString("id"))) {
                s.put("label", "Lag coefficients (\u03c6) and regressors");
                final JSONArray l = s.getJSONArray("labels");
                for (int j = 0; j < l.length(); j++) {
                    // Only labels of the form "lag" followed by digits are rewritten; other
                    // regressor labels are kept. substring(3) drops "lag", so "lag2" becomes "φ2
                    // (lag 2)".
                    if (l.getString(j).matches("lag\\d+")) {
                        l.put(j, "\u03c6" + l.getString(j).substring(3)
                                + " (lag " + l.getString(j).substring(3) + ")");
                    }
                }
            }
            if ("sigma".equals(s.optString("id"))) {
                s.put("label", "Noise standard deviation (\u03c3)");
            }
        }
        // The horizon defaults to 5 and negative values become 0. It only decides whether a
        // forecast set is added, while the steps themselves come from forecastSteps.
        final int h = Math.max(0, spec.optInt("horizon", 5));
        if (h > 0) {
            final JSONArray fn = new JSONArray();
            final JSONArray fl = new JSONArray();
            final JSONArray fs = new JSONArray();
            for (final int k : TimeSeriesBuilder.forecastSteps(spec)) {
                fn.put("forecast_" + k);
                fl.put(k + " step" + (k > 1 ? "s" : "") + " ahead");
                fs.put(JSONObject.NULL);
            }
            sets.put(set("forecast", "Forecasts", "real", false, fn, fl, fs));
        }
        return sets;
    }

    /** Other time-series models (VAR, Kalman, ARIMA, GARCH, counts and
     *  proportions, stochastic volatility, changepoint, trend and seasonal
     *  state): the model's own sets, then regressors, forecasts and the
     *  level at the last value where present. */
    static JSONArray timeSeriesStateSpace(final JSONObject spec) {
        final JSONArray sets = new JSONArray();
        // The model name is lower-cased once, and every comparison below uses the lower-case form.
        final String m = spec.optString("model", "").toLowerCase();
        final List<String> names = new ArrayList<String>();
        // The names of the model's parameters serve as a lookup for which optional nodes exist:
        // rho, mu, sens, noise SDs, damping and regressors.
        for (final TimeSeriesBuilder.Param p : TimeSeriesBuilder.params(spec)) {
            names.add(p.name);
        }
        // Builds one set from node ids, labelled by TimeSeriesBuilder.label and with open SDs.
        // meta holds id, label, scale and a Boolean comparable flag in that order. An empty id
        // list adds nothing, so callers may pass arrays that turn out empty.
        java.util.function.BiConsumer<String[], Object[]> add = (ids, meta) -> {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (final String id : ids) {
                nodes.put(id);
                labels.put(TimeSeriesBuilder.label(spec, id));
                sd.put(JSONObject.NULL);
            }
            if (nodes.length() > 0) {
                sets.put(set((String) meta[0], (String) meta[1], (String) meta[2],
                        (Boolean) meta[3], nodes, labels, sd));
            }
        };
        if ("var".equals(m)) {
            final String[] v = TimeSeriesBuilder
                    .varNames(spec);
            final int K = v.length;
            // K is the number of series and P the lag order, both taken from TimeSeriesBuilder.
            final int P = TimeSeriesBuilder.varOrder(spec);
            final String[] cs = new String[K], sg = new String[K];
            for (int i = 0; i < K; i++) {
                // Series are numbered from 1, giving intercepts c1..cK and shock SDs
                // sigma1..sigmaK.
                cs[i] = "c" + (i + 1);
                sg[i] = "sigma" + (i + 1);
            }
            add.accept(cs, new Object[]{"intercepts", "Intercepts (c)", "real", false});
            for (int l = 1; l <= P; l++) {
                // Each lag holds a K-by-K matrix stored row-major. For K = 2 and lag 1 this gives
                // a1_1_1, a1_1_2, a1_2_1 and a1_2_2.
                final String[] a = new String[K * K];
                for (int i = 0; i < K; i++) {
                    for (int j = 0; j < K; j++) {
                        a[i * K + j] = "a" + l + "_" + (i + 1) + "_" + (j + 1);
                    }
                }
                add.accept(a, new Object[]{"lag" + l, "Effects " + l + " step"
                    + (l > 1 ? "s" : "") + " back (a" + l + ")", "real", false});
            }
            add.accept(sg, new Object[]{"sigma", "Shock SDs (\u03c3)", "positive", true});
            // Shock correlations are whichever parameters start with "rho"; none means no rho set.
            final List<String> rh = new ArrayList<String>();
            for (final String n : names) {
                if (n.startsWith("rho")) {
                    rh.add(n);
                }
            }
            add.accept(rh.toArray(new String[0]), new Object[]{"rho",
                "Shock correlations (\u03c1)", "correlation", false});
            // Each series gets its own forecast set, with ids from varForecastId. VAR returns
            // before the shared regressor, forecast and level sets below.
            for (int i = 0; i < K; i++) {
                final JSONArray fn = new JSONArray();
                final JSONArray fl = new JSONArray();
                final JSONArray fs = new JSONArray();
                for (final int k : TimeSeriesBuilder.forecastSteps(spec)) {
                    fn.put(TimeSeriesBuilder.varForecastId(k, i));
                    fl.put(k + " step" + (k > 1 ? "s" : "") + " ahead");
                    fs.put(JSONObject.NULL);
                }
                if (fn.length() > 0) {
                    sets.put(set("forecast" + (i + 1), "Forecasts of " + v[i], "real", false, fn, fl, fs));
                }
            }
            return sets;
        }
        // The Kalman builder decides its own sets and the result is returned at once, so the
        // shared regressor, forecast and level sets below are not added. The callback splits meta
        // on "|" and needs at least three parts.
        if (uk.co.weltevik.minerva.model.constructs.KalmanSeriesBuilder.handles(m)) {
            // The builder supplies each set as "id|label|scale" with its nodes.
            return uk.co.weltevik.minerva.model.constructs.KalmanSeriesBuilder
                    .parameterSets(spec, (meta, ids) -> {
                        final String[] mt = meta.split("\\|");
                        final JSONArray nodes = new JSONArray();
                        final JSONArray labels = new JSONArray();
                        final JSONArray sd = new JSONArray();
                        for (final String id : ids) {
                            nodes.put(id);
                            labels.put(TimeSeriesBuilder.label(spec, id));
                            sd.put(JSONObject.NULL);
                        }
                        return set(mt[0], mt[1], mt[2], false, nodes, labels, sd);
                    });
        }
        if (TimeSeriesBuilder.isArima(m)) {
            // Only o[0], the AR order, and o[2], the MA order, are used here. The mean set is
            // added only when the model has a mu parameter.
            final int[] o = TimeSeriesBuilder.arimaOrders(spec);
            if (names.contains("mu")) {
                add.accept(new String[]{"mu"}, new Object[]{"mean", TimeSeriesBuilder.label(spec, "mu"), "real", false});
            }
            final String[] ar = new String[o[0]];
            final String[] ma = new String[o[2]];
            // This gives phi1..phip and theta1..thetaq. An order of 0 leaves the array empty, and
            // add then skips the set.
            for (int i = 0; i < o[0]; i++) {
                ar[i] = "phi" + (i + 1);
            }
            for (int j = 0; j < o[2]; j++) {
                ma[j] = "theta" + (j + 1);
            }
            add.accept(ar, new Object[]{"ar", "AR coefficients (\u03c6)", "real", false});
            add.accept(ma, new Object[]{"ma", "MA coefficients (\u03b8)", "real", false});
            add.accept(new String[]{"sigma"}, new Object[]{"sigma", "Noise SD (\u03c3)", "positive", false});
        } else if ("garch".equals(m)) {
            add.accept(new String[]{"mu"}, new Object[]{"mean", "Mean return (\u03bc)", "real", false});
            // The next-step volatility and the long-run SD share a scale and are marked
            // comparable.
            add.accept(new String[]{"volatility_next", "lrsd"},
                    new Object[]{"volatility", "Volatility: next value and long run", "positive", true});
            add.accept(new String[]{"alpha", "beta", "persistence"},
                    new Object[]{"dynamics", "How volatility moves (\u03b1, \u03b2)", "probability", false});
        } else if ("counts".equals(m) || "proportions".equals(m)) {
            add.accept(new String[]{"sw"}, new Object[]{"noise", TimeSeriesBuilder.label(spec, "sw"), "positive", false});
            // The node for the current value comes from nowNode. It is on the rate scale for
            // counts and the probability scale for proportions.
            add.accept(new String[]{TimeSeriesBuilder.nowNode(spec)}, new Object[]{"now",
                TimeSeriesBuilder.label(spec, TimeSeriesBuilder.nowNode(spec)),
                "counts".equals(m) ? "rate" : "probability", false});
            // The test-accuracy set appears only when the model has a sens parameter, and is then
            // assumed to have spec too.
            if (names.contains("sens")) {
                add.accept(new String[]{"sens", "spec"},
                        new Object[]{"test", "The test's accuracy", "probability", false});
            }
        } else if ("stochasticvolatility".equals(m)) {
            add.accept(new String[]{"mu", "persistence", "sigma"},
                    new Object[]{"volatility", "How volatility moves", "real", false});
            add.accept(new String[]{"volatility_now"}, new Object[]{"now", "Volatility now", "positive", false});
        } else if ("changepoint".equals(m) || "changerate".equals(m)) {
            final int K = TimeSeriesBuilder.changes(spec);
            final List<String> means = new ArrayList<String>();
            final List<String> sds = new ArrayList<String>();
            final List<String> times = new ArrayList<String>();
            for (final String n : names) {
                // Segment means are mu or rate followed by one digit, or a plain mu. Segment SDs
                // are sigma with an optional single digit.
                if (n.matches("(mu|rate)\\d") || "mu".equals(n)) {
                    means.add(n);
                }
                if (n.matches("sigma\\d?")) {
                    sds.add(n);
                }
            }
            // A single change uses change_time, while several use change_time_1..change_time_K.
            if (K == 1) {
                times.add("change_time");
            } else {
                for (int k = 1; k <= K; k++) {
                    times.add("change_time_" + k);
                }
            }
            // changePoisson switches the segment values between rates and means. They are
            // comparable only when there is more than one segment.
            add.accept(means.toArray(new String[0]), new Object[]{"means",
                TimeSeriesBuilder.changePoisson(spec) ? "Rate in each segment" : "Mean in each segment",
                TimeSeriesBuilder.changePoisson(spec) ? "rate" : "real", means.size() > 1});
            add.accept(sds.toArray(new String[0]), new Object[]{"sigma",
                sds.size() > 1 ? "SD in each segment" : "Noise SD (\u03c3)",
                "positive", sds.size() > 1});
            add.accept(times.toArray(new String[0]), new Object[]{"change",
                K == 1 ? "Time of the change" : "Times of the changes", "real", false});
        } else {
            // Trend or seasonal state.
            final List<String> noise = new ArrayList<String>();
            // Noise SDs are taken in the fixed order sw, sz, ss, sv, keeping only those the model
            // has.
            for (final String n : new String[]{"sw", "sz", "ss", "sv"}) {
                if (names.contains(n)) {
                    noise.add(n);
                }
            }
            add.accept(noise.toArray(new String[0]), new Object[]{"noise", "Noise standard deviations", "positive", true});
            if (names.contains("damping")) {
                add.accept(new String[]{"damping"}, new Object[]{"damping", "Damping (\u03c6)", "probability", false});
            }
        }
        final List<String> betas = new ArrayList<String>();
        for (final String n : names) {
            // Regressors are beta followed by digits, so the GARCH parameter beta alone is not
            // picked up as a regressor.
            if (n.matches("beta\\d+")) {
                betas.add(n);
            }
        }
        if (!betas.isEmpty()) {
            add.accept(betas.toArray(new String[0]), new Object[]{"regressors", "Regressors (\u03b2)", "real", false});
        }
        // Each requested step gets a node. For example, steps {1, 3} give forecast_1 "1 step
        // ahead" and forecast_3 "3 steps ahead". No steps means no forecast set.
        final int[] steps = TimeSeriesBuilder.forecastSteps(spec);
        if (steps.length > 0) {
            final JSONArray fn = new JSONArray();
            final JSONArray fl = new JSONArray();
            final JSONArray fs = new JSONArray();
            for (final int k : steps) {
                fn.put("forecast_" + k);
                fl.put(k + " step" + (k > 1 ? "s" : "") + " ahead");
                fs.put(JSONObject.NULL);
            }
            sets.put(set("forecast", "Forecasts", "real", false, fn, fl, fs));
        }
        // The level set is added only when the model's current-value node is level_last.
        if ("level_last".equals(TimeSeriesBuilder.nowNode(spec))) {
            sets.put(set("level", "Level at the last value", "real", false,
                    new JSONArray().put("level_last"), new JSONArray().put("level now"), new JSONArray().put(JSONObject.NULL)));
        }
        return sets;
    }

    static JSONArray regression(final JSONObject spec, final String family) {
        final JSONArray sets = new JSONArray();
        final JSONArray covArr = spec.optJSONArray("covariates");
        final List<String> covs = new ArrayList<String>();
        if (covArr != null) {
            for (int i = 0; i < covArr.length(); i++) {
                // Each covariate entry is turned into text, so a non-string entry is used as its
                // string form.
                covs.add(String.valueOf(covArr.opt(i)));
            }
        }
        boolean intercept = spec.optBoolean("intercept", true);
        // A missing standardise key counts as true. A present key is read with optBoolean, which
        // also falls back to true.
        final boolean standardised = !spec.has("standardise") || spec.optBoolean("standardise", true);
        // The coefficient prior SD: the prior's scale times the family's
        // SD scale; a learned treatment leaves it open.
        final JSONObject cp = spec.optJSONObject("coefPrior");
        final boolean learned = cp != null && "learned".equalsIgnoreCase(
                cp.optString("treatment", "fixed"));
        final double sdScale = PlateConstructBuilder.coefficientSdScale(spec, family);
        // For example, a family SD scale of 0.4 with no coefPrior gives 0.4 * 2.5 = 1.0, and any
        // learned treatment leaves every coefficient open.
        final Object prior = learned ? JSONObject.NULL
                : (Object) (sdScale * (cp == null ? 2.5 : cp.optDouble("scale", 2.5)));
        // Variable selection: each effect's prior SD is scaled by the
        // square root of the inclusion prior.
        final boolean selection = spec.optBoolean("selection", false) && !covs.isEmpty();
        // The inclusion prior is clamped to [0.01, 0.99]. For example, 0 becomes 0.01, and the
        // default 0.5 scales an SD of 2.5 to 2.5 * sqrt(0.5) ≈ 1.77.
        final double pi = Math.min(0.99, Math.max(0.01, spec.optDouble("inclusionPrior", 0.5)));

        // An ordinal outcome has no intercept; a categorical outcome carries
        // the regression block once per non-reference category.
        final boolean ordinal = "ordinal".equals(family);
        // This overrides the spec, so an ordinal model never gets an intercept set.
        if (ordinal) {
            intercept = false;
        }
        // Categories are fetched only for categorical or ordinal outcomes, and the first one is
        // the reference in labels.
        final List<String> cats = "categorical".equals(family) || ordinal
                ? PlateConstructBuilder.glmCategories(spec) : new ArrayList<String>();
        final List<String[]> classes = new ArrayList<String[]>();
        if ("categorical".equals(family)) {
            // The loop starts at 1, so each non-reference category gets the suffix "_<token>".
            // With fewer than two categories, no class is produced and no effect, intercept or
            // factor sets follow.
            for (int k = 1; k < cats.size(); k++) {
                classes.add(new String[]{"_" + PlateConstructBuilder.tokenName(cats.get(k)), cats.get(k)});
            }
        } else {
            // Other families use a single class with no suffix and no category label.
            classes.add(new String[]{"", null});
        }

        final String unit = standardised ? " (per standard deviation of each regressor)" : "";
        for (final String[] c : classes) {
            if (!covs.isEmpty()) {
                final JSONArray nodes = new JSONArray();
                final JSONArray labels = new JSONArray();
                final JSONArray sd = new JSONArray();
                final JSONArray inclusion = new JSONArray();
                for (final String cv : covs) {
                    // Effect nodes are b_<token><class suffix>, so a categorical model repeats
                    // each covariate once per non-reference category.
                    nodes.put("b_" + PlateConstructBuilder.tokenName(cv) + c[0]);
                    labels.put(cv);
                    // Learned priors are JSON null rather than Double, so the selection scaling
                    // never applies to them.
                    sd.put(selection && prior instanceof Double
                            ? (Object) ((Double) prior * Math.sqrt(pi)) : prior);
                    // Inclusion names carry no class suffix, so every class of a categorical model
                    // lists the same in_ names.
                    inclusion.put("in_" + PlateConstructBuilder.tokenName(cv));
                }
                final String id = "effects" + c[0];
                final String label = c[1] == null
                        ? "Effect of each regressor" + unit
                        : "Effect of each regressor on " + c[1] + " against "
                        + cats.get(0) + unit;
                // Effects count as comparable only when standardised and when there are at least
                // two of them.
                final JSONObject s = set(id, label, "real",
                        standardised && covs.size() >= 2, nodes, labels, sd)
                        .put("signTest", true);
                if (selection) {
                    s.put("inclusion", inclusion).put("inclusionPrior", pi);
                }
                sets.put(s);
            }
            if (intercept) {
                final String id = "intercept" + c[0];
                // The intercept node is b0 plus the class suffix, and its SD comes from
                // interceptSd.
                sets.put(set(id, c[1] == null ? "Intercept"
                        : "Intercept of " + c[1] + " against " + cats.get(0),
                        "real", false, new JSONArray().put("b0" + c[0]),
                        new JSONArray().put("Intercept"), new JSONArray().put(interceptSd(spec, family, prior)))
                        .put("signTest", true));
            }
        }

        // Factor levels: one set per factor and class of each non-reference
        // level's effect; only a fixed factor's effects get a sign test.
        for (final GlmFactors.Factor f : GlmFactors.of(spec)) {
            for (final String[] c : classes) {
                final String of = c[1] == null ? "" : " on " + c[1];
                final JSONArray nodes = new JSONArray();
                final JSONArray labels = new JSONArray();
                final JSONArray sd = new JSONArray();
                for (final java.util.Map.Entry<String, String> e : f.levels.entrySet()) {
                    // GlmFactors.reference decides the skipped level, given whether an intercept
                    // is present.
                    if (GlmFactors.reference(f, e.getValue(), intercept)) {
                        continue;
                    }
                    nodes.put(GlmFactors.effectKey(f, e.getValue(), c[0]));
                    labels.put(e.getKey());
                    // Levels of a random factor come from a shared population, so their SD is left
                    // open. Fixed levels take the coefficient prior.
                    sd.put(f.random() ? JSONObject.NULL : prior);
                }
                // The first level in the factor's own map order is named as the comparison level,
                // but only when there is an intercept.
                final String first = f.levels.isEmpty() ? "" : f.levels.keySet().iterator().next();
                // A factor whose every level is a reference adds no effect set.
                if (nodes.length() > 0) {
                    sets.put(set("factor_" + f.token + c[0], f.random()
                                ? "Effect of each " + f.name + of + " (random: drawn from one population)"
                                : "Effect of each " + f.name + of + (intercept ? " against " + first : "") + " (fixed)",
                            "real", true, nodes, labels, sd)
                            .put("signTest", !f.random()));
                }
                // A random factor brings its between-level spread and, per
                // slope on a listed regressor, that slope's spread.
                if (f.random()) {
                    // The spread set always holds the between-level τ node first, then one node
                    // for each slope.
                    final JSONArray sn = new JSONArray().put(GlmFactors.spreadKey(f, c[0]));
                    final JSONArray sl = new JSONArray().put(
                            "between " + f.name + "s (\u03c4)");
                    final JSONArray ss = new JSONArray().put(JSONObject.NULL);
                    for (final String cv : f.slopes) {
                        final String t = PlateConstructBuilder.tokenName(cv);
                        // A slope on a regressor missing from the covariates list gets no spread
                        // node.
                        if (!covs.contains(cv)) {
                            continue;
                        }
                        sn.put(GlmFactors.slopeSpreadKey(f, t, c[0]));
                        sl.put("of the " + cv + " slope between " + f.name + "s");
                        ss.put(JSONObject.NULL);
                    }
                    // The spread set is added for every random factor and class, even when it
                    // holds only τ.
                    sets.put(set("spread_" + f.token + c[0], "Spread" + of
                            + " between " + f.name + "s", "positive", false, sn, sl, ss));
                }
            }
        }

        // Cut points of an ordinal outcome on the latent scale; only the
        // lowest one carries the coefficient prior SD.
        if (ordinal && cats.size() >= 2) {
            // Cut points run k = 1..n-1 for n levels. For example, [low, mid, high] gives cut_1
            // "below mid" and cut_2 "below high".
            final JSONArray cn = new JSONArray();
            final JSONArray cl = new JSONArray();
            final JSONArray cs = new JSONArray();
            for (int k = 1; k < cats.size(); k++) {
                cn.put("cut_" + k);
                cl.put("below " + cats.get(k));
                // Only cut_1 gets the coefficient prior SD; the others stay open.
                cs.put(k == 1 ? prior : JSONObject.NULL);
            }
            sets.put(set("cutpoints",
                    "Cut points between the levels (on the latent scale)", "real",
                    false, cn, cl, cs));
        }

        // Only the Gaussian family has a residual spread.
        if ("gaussian".equals(family)) {
            sets.put(set("sigma", "Residual standard deviation (\u03c3)", "positive", false,
                    new JSONArray().put("sigma"), new JSONArray().put("\u03c3"), new JSONArray().put(JSONObject.NULL)));
        }
        return sets;
    }

    /** DBN model: one set of the learned static parameters; when they span
     *  more than one scale, also one set per scale holding at least two. */
    static JSONArray dbn(final JSONObject spec) {
        final JSONArray sets = new JSONArray();
        final JSONObject step = spec.optJSONObject("step");
        // Without a step object there is nothing to describe, and an empty array is returned.
        if (step == null) {
            return sets;
        }
        final List<String> ids = new ArrayList<String>();
        // An explicit learned list takes precedence over the statics listed by DbnHypothesis. Its
        // entries are read with getString, so they must be strings.
        final JSONArray learned = spec.optJSONArray("learned");
        if (learned != null) {
            for (int i = 0; i < learned.length(); i++) {
                ids.add(learned.getString(i));
            }
        } else {
            ids.addAll(DbnHypothesis.learnedStatics(step));
        }
        if (ids.isEmpty()) {
            return sets;
        }
        final JSONObject priors = spec.optJSONObject("priors");
        final Map<String, String> scaleOf = new LinkedHashMap<String, String>();
        final Map<String, Object> sdOf = new HashMap<String, Object>();
        for (final String id : ids) {
            // A prior in the spec's priors object overrides the one attached to the step.
            final String expr = priors != null && priors.has(id) ? priors.optString(id)
                    : DbnHypothesis.priorOf(step, id);
            String scale = "real";
            Object sd = JSONObject.NULL;
            // Matches Name(args) with no nested parentheses. A null or non-matching expression
            // keeps the real scale and an open SD.
            final Matcher m = Pattern.compile("^\\s*([A-Za-z]+)\\s*\\(([^)]*)\\)\\s*$")
                    .matcher(expr == null ? "" : expr);
            if (m.find()) {
                final String dist = m.group(1);
                // Arguments are split on commas and parsed. One non-numeric argument abandons the
                // whole classification.
                final String[] a = m.group(2).split(",");
                try {
                    final double[] p = new double[a.length];
                    for (int i = 0; i < a.length; i++) {
                        p[i] = Double.parseDouble(a[i].trim());
                    }
                    if ("Uniform".equals(dist) && p.length == 2) {
                        // The SD of a uniform is (hi - lo) / sqrt(12). Uniform(0, 1) gives ≈ 0.289
                        // on the probability scale, Uniform(0, 10) gives ≈ 2.89 on the positive
                        // scale, and a negative lower bound gives the real scale.
                        sd = (p[1] - p[0]) / Math.sqrt(12);
                        scale = p[0] >= 0 && p[1] <= 1 ? "probability" : p[0] >= 0 ? "positive" : "real";
                    } else if ("Normal".equals(dist) && p.length == 2) {
                        // The second Normal argument is read as a variance, and a negative value
                        // is clamped to 0. Normal(0, 4) gives SD 2 on the real scale.
                        sd = Math.sqrt(Math.max(p[1], 0));
                    } else if ("Beta".equals(dist)) {
                        scale = "probability";
                    } else if ("Gamma".equals(dist) || "Exponential".equals(dist)
                            || "LogNormal".equals(dist) || "Lognormal".equals(dist)
                            || "HalfNormal".equals(dist) || "Weibull".equals(dist)) {
                        // These positive families set only the scale; their SD stays open.
                        scale = "positive";
                    }
                } catch (final NumberFormatException e) {
                    // Non-numeric arguments: keep the real scale and no SD.
                }
            }
            scaleOf.put(id, scale);
            sdOf.put(id, sd);
        }
        // The distinct scales are kept in the order in which the ids first show them.
        final Set<String> scales = new LinkedHashSet<String>(scaleOf.values());
        // This add helper labels each node by its id and takes each node's SD from sdOf.
        java.util.function.BiConsumer<List<String>, Object[]> add = (ns, meta) -> {
            final JSONArray nodes = new JSONArray();
            final JSONArray labels = new JSONArray();
            final JSONArray sd = new JSONArray();
            for (final String id : ns) {
                nodes.put(id);
                labels.put(id);
                sd.put(sdOf.get(id));
            }
            sets.put(set((String) meta[0], (String) meta[1], (String) meta[2],
                    (Boolean) meta[3], nodes, labels, sd));
        };
        // The set of all statics always comes first. Its scale is the single scale or "mixed", and
        // it is comparable only when it has one scale and at least two ids.
        add.accept(ids, new Object[]{"statics", "Learned parameters",
            scales.size() == 1 ? scales.iterator().next() : "mixed",
            scales.size() == 1 && ids.size() >= 2});
        // For example, with a on the real scale and b and c on the positive scale, this adds
        // statics:positive holding b and c. The real scale has only one member, so it gets no set.
        if (scales.size() > 1) {
            for (final String sc : scales) {
                final List<String> ns = new ArrayList<String>();
                for (final String id : ids) {
                    if (sc.equals(scaleOf.get(id))) {
                        ns.add(id);
                    }
                }
                if (ns.size() >= 2) {
                    add.accept(ns, new Object[]{"statics:" + sc,
                        "Learned parameters on the " + sc + " scale", sc, true});
                }
            }
        }
        return sets;
    }

    /**
     * Every set shares this layout. Callers append to nodes, labels and priorSd together, so
     * position i in each array refers to the same node.
     */
    private static JSONObject set(final String id, final String label, final String scale,
            final boolean comparable, final JSONArray nodes, final JSONArray labels,
            final JSONArray priorSd) {
        return new JSONObject().put("id", id).put("label", label).put("scale", scale)
                .put("comparable", comparable).put("nodes", nodes)
                .put("labels", labels).put("priorSd", priorSd);
    }

    /**
     * The marginal prior SD of a Beta-distributed chance: directly from the
     * fixed Beta(a,b) (or mean and concentration), or, when learned, by
     * Monte-Carlo over the uniform hyperpriors with a fixed seed; null when
     * it cannot be worked out.
     */
    static Double betaPriorSd(final JSONObject spec, final boolean meanConc,
            final boolean learned) {
        if (!learned) {
            final double a;
            final double b;
            // For example, mean 0.3 and concentration 10 give a = 3 and b = 7, and betaSd(3, 7) =
            // sqrt(21 / (100 * 11)) ≈ 0.138.
            if (meanConc) {
                final double m = spec.optDouble("mean", 0.5);
                final double c = spec.optDouble("concentration", 2.0);
                a = m * c;
                b = (1 - m) * c;
            } else {
                a = spec.optDouble("alpha", 1);
                b = spec.optDouble("beta", 1);
            }
            // A non-positive shape gives no defined Beta, so null is returned and the prior stays
            // open.
            return a > 0 && b > 0 ? betaSd(a, b) : null;
        }
        // The defaults are Uniform hyperpriors for the mean and concentration, or for alpha and
        // beta. Text that uniform cannot read gives null.
        final double[] ua = uniform(spec.optString(meanConc ? "meanPrior" : "alphaPrior",
                meanConc ? "Uniform(0.0, 1.0)" : "Uniform(0.0, 999.0)"));
        final double[] ub = uniform(spec.optString(meanConc ? "concentrationPrior" : "betaPrior",
                meanConc ? "Uniform(1.0, 100.0)" : "Uniform(0.0, 999.0)"));
        if (ua == null || ub == null) {
            return null;
        }
        // The fixed seed makes the result the same on every call with the same spec, so the
        // reported SD does not change between runs.
        final Random rnd = new Random(20261006L);
        final int n = 40000;
        double sumVar = 0;
        double sumM = 0;
        double sumM2 = 0;
        int used = 0;
        for (int i = 0; i < n; i++) {
            final double u = ua[0] + rnd.nextDouble() * (ua[1] - ua[0]);
            final double v = ub[0] + rnd.nextDouble() * (ub[1] - ub[0]);
            // Under mean and concentration, u is the mean and v the concentration. Otherwise u is
            // alpha and v is beta.
            final double a = meanConc ? u * v : u;
            final double b = meanConc ? (1 - u) * v : v;
            // Draws with a non-positive shape are skipped and do not count towards used.
            if (a <= 0 || b <= 0) {
                continue;
            }
            final double m = a / (a + b);
            // Each accepted draw adds its Beta variance a*b / ((a+b)^2 (a+b+1)) to the running
            // sum.
            sumVar += a * b / ((a + b) * (a + b) * (a + b + 1));
            sumM += m;
            sumM2 += m * m;
            used++;
        }
        if (used == 0) {
            return null;
        }
        final double em = sumM / used;
        // This is the law of total variance: the average conditional variance plus the variance of
        // the conditional means, found from E[m²] minus E[m]².
        return Math.sqrt(sumVar / used + (sumM2 / used - em * em));
    }

    /**
     * The marginal prior SD of a chance given by mean and spread: fixed, it
     * is spread * sqrt(mean*(1-mean)); learned, it is found by Monte-Carlo
     * over the uniform hyperpriors with a fixed seed; null when it cannot
     * be worked out.
     */
    static Double spreadPriorSd(final JSONObject spec, final boolean learned) {
        if (!learned) {
            final double m = spec.optDouble("mean", 0.5);
            final double s = spec.optDouble("spread", 0.5);
            // For example, mean 0.5 and spread 0.5 give 0.5 * sqrt(0.25) = 0.25. Means or spreads
            // outside (0, 1) give null.
            return m > 0 && m < 1 && s > 0 && s < 1
                    ? s * Math.sqrt(m * (1 - m)) : null;
        }
        final double[] um = uniform(spec.optString("meanPrior", "Uniform(0.0, 1.0)"));
        // The default spread hyperprior keeps the spread strictly inside (0, 1).
        final double[] us = uniform(spec.optString("spreadPrior", "Uniform(0.02, 0.95)"));
        if (um == null || us == null) {
            return null;
        }
        final Random rnd = new Random(20261006L);
        double sumVar = 0;
        double sumM = 0;
        double sumM2 = 0;
        int used = 0;
        for (int i = 0; i < 40000; i++) {
            final double m = um[0] + rnd.nextDouble() * (um[1] - um[0]);
            final double s = us[0] + rnd.nextDouble() * (us[1] - us[0]);
            if (m <= 0 || m >= 1 || s <= 0 || s >= 1) {
                continue;
            }
            // Each draw's conditional variance is s² m(1 - m), the square of the fixed-case SD.
            sumVar += s * s * m * (1 - m);
            sumM += m;
            sumM2 += m * m;
            used++;
        }
        if (used == 0) {
            return null;
        }
        final double em = sumM / used;
        // The SD is combined by the law of total variance, as in betaPriorSd.
        return Math.sqrt(sumVar / used + (sumM2 / used - em * em));
    }

    /**
     * The standard Beta(a, b) SD. Callers in this class check that a and b are positive before
     * relying on it, except dirichlet, which passes the total minus alpha_k.
     */
    static double betaSd(final double a, final double b) {
        return Math.sqrt(a * b / ((a + b) * (a + b) * (a + b + 1)));
    }

    private static double[] uniform(final String expr) {
        final Matcher m = UNIFORM.matcher(expr == null ? "" : expr);
        // Text not of the form Uniform(lo, hi) gives null.
        if (!m.matches()) {
            return null;
        }
        final double lo = Double.parseDouble(m.group(1));
        final double hi = Double.parseDouble(m.group(2));
        // An empty or reversed interval (hi ≤ lo) gives null, so every caller treats it as an
        // unusable prior.
        return hi > lo ? new double[]{lo, hi} : null;
    }

    private static Object uniformSd(final String expr) {
        final double[] u = uniform(expr);
        // The SD of a uniform is (hi - lo) / sqrt(12), or JSON null when the text is not a usable
        // uniform.
        return u == null ? JSONObject.NULL : (Object) ((u[1] - u[0]) / Math.sqrt(12));
    }
}
