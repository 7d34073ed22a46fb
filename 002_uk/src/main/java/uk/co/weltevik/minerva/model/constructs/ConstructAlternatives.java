package uk.co.weltevik.minerva.model.constructs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which statistical constructs are interchangeable over the data they fit, and
 * the alternative forms of a construct instance (pure JSON).
 *
 * A construct can be modelled several ways over the same data: Beta-Binomial
 * pooled, per group, or hierarchical, and the same counts can arrive as
 * enumerated trials or as a summary. Each alternative is offered with the spec
 * that runs it.
 *
 * Two forms of one construct are interchangeable only if they fit the same
 * data. {@link #dataSignature} is what pins that down: an alternative may change
 * how the construct is modelled (the pooling) but never what it fits.
 */
public final class ConstructAlternatives {

    private ConstructAlternatives() { }

    /**
     * The data a construct instance fits together with the form it arrives in,
     * or null for a construct with no data to alternate over. Instances of the
     * same construct with the same signature fit the same data.
     */
    public static String dataSignature(String construct, JSONObject spec) {
        String content = dataContent(construct, spec);
        if (content == null) return null;
        // the same numbers delivered in different forms are not interchangeable
        return content + "|" + dataForm(construct, spec);
    }

    /**
     * The shape of that data as the binding delivers it: a summary-form object
     * and an enumerated array are different, so the forms are not
     * interchangeable even over the same numbers. Modelling choices belong in
     * {@link #alternatives}, not here.
     */
    public static String dataForm(String construct, JSONObject spec) {
        // A null spec is reported as "summary" here, although dataContent returns null for it, so
        // its signature is null anyway.
        if (spec == null) return "summary";
        // a regression always takes per-observation rows
        if (Constructs.regressionFamily(construct, spec) != null) return "rows";
        // a normal with Known variance has only the summary form
        boolean oneForm = "normal".equalsIgnoreCase(construct)
            && "known".equalsIgnoreCase(spec.optString("withinVar", "known"));
        if ("distributionFit".equalsIgnoreCase(construct)) {
            // discrete families take counts, continuous ones each value
            return DistributionFitBuilder.discrete(spec.optString("family", "normal").toLowerCase())
                ? "counts" : "each";
        }
        // a lifetime is a summary only when compact and Exponential, else rows
        if ("lifetime".equalsIgnoreCase(construct)) {
            return "exponential".equalsIgnoreCase(spec.optString("family", "exponential"))
                && spec.optBoolean("compact", false) ? "summary" : "each";
        }
        // Constructs without a case of their own default to compact = true and so to "summary";
        // only an explicit compact = false yields "each". A Known-variance normal is "summary"
        // even then.
        return !oneForm && !spec.optBoolean("compact", true) ? "each" : "summary";
    }

    /**
     * The data content of a construct instance, with the modelling choices
     * (prior, pooling) factored out so that two models of the same data share
     * it and an alternative always changes the model, never the data.
     */
    public static String dataContent(String construct, JSONObject spec) {
        if (spec == null) return null;
        JSONArray out = new JSONArray();
        if ("betaBinomial".equalsIgnoreCase(construct)) {
            JSONArray rows = spec.optJSONArray("rows");
            if (rows == null) return null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                // The group is stringified, so a missing group reads "null" and group 1 and "1"
                // become the same key.
                out.put(new JSONArray().put(String.valueOf(r.opt("group")))
                    .put(count(r, "n", "nBound")).put(count(r, "x", "xBound")));
            }
            return "betaBinomial:" + out;
        }
        if ("normal".equalsIgnoreCase(construct)) {
            JSONArray rows = spec.optJSONArray("rows");
            if (rows == null) return null;
            // Known-variance rows carry estimates, unknown-variance rows raw
            // values: different data, so the two must not swap
            boolean raw = !"known".equalsIgnoreCase(spec.optString("withinVar", "known"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                out.put(raw
                    ? new JSONArray().put(String.valueOf(r.opt("group")))
                        .put(r.optJSONArray("values") == null
                            ? new JSONArray() : r.getJSONArray("values"))
                    : new JSONArray().put(String.valueOf(r.opt("group")))
                        .put(r.optDouble("estimate")).put(r.optDouble("se")));
            }
            return (raw ? "normal-values:" : "normal-estimates:") + out;
        }
        if ("eventRate".equalsIgnoreCase(construct)) {
            JSONArray rows = spec.optJSONArray("rows");
            if (rows == null) return null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                out.put(new JSONArray().put(String.valueOf(r.opt("group")))
                    .put(r.optDouble("events", 0)).put(r.optDouble("exposure", 0)));
            }
            return "eventRate:" + out;
        }
        if ("lifetime".equalsIgnoreCase(construct)) {
            JSONArray rows = spec.optJSONArray("rows");
            if (rows == null) return null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                out.put(new JSONArray().put(String.valueOf(r.opt("group")))
                    .put(r.optDouble("time", 0)).put(r.optBoolean("survived", false)));
            }
            return "lifetime:" + out;
        }
        if ("distributionFit".equalsIgnoreCase(construct)) {
            JSONArray rows = spec.optJSONArray("rows");
            if (rows == null) return null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                JSONObject b = r.optJSONObject("bound");
                out.put(new JSONArray().put(String.valueOf(r.opt("group")))
                    .put(b != null
                        ? new JSONObject().put("min", b.opt("min")).put("max", b.opt("max")).toString()
                        : r.optDouble("value", 0)));
            }
            return "values:" + out;
        }
        String regFamily = Constructs.regressionFamily(construct, spec);
        if (regFamily != null) {
            JSONArray rows = spec.optJSONArray("rows");
            if (rows == null) return null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                // The response goes through valueText, so 1 and 1.0 agree. Missing trials or
                // exposure default to 1, making an explicit 1 and an absent key the same data.
                out.put(new JSONArray().put(valueText(r.opt("y")))
                    .put(r.has("trials") ? r.optDouble("trials") : 1)
                    .put(r.has("exposure") ? r.optDouble("exposure") : 1));
            }
            // The family is part of the content, so regressions of different families never share
            // a signature.
            return "regression-" + regFamily + ":" + out;
        }
        if ("dbn".equalsIgnoreCase(construct)) {
            JSONObject step = spec.optJSONObject("step");
            JSONObject table = step == null ? null : step.optJSONObject("table");
            JSONArray cols = table == null ? null : table.optJSONArray("columns");
            JSONArray rows = table == null ? null : table.optJSONArray("rows");
            // A dbn fits only the step table's columns that name a node of the step, in table
            // order; with no such column there is no data to alternate over.
            if (cols == null || rows == null) return null;
            Set<String> ids = new HashSet<>();
            JSONArray ns = step.optJSONArray("nodes");
            for (int i = 0; ns != null && i < ns.length(); i++) {
                ids.add(ns.getJSONObject(i).optString("id"));
            }
            List<Integer> oc = new ArrayList<>();
            for (int i = 0; i < cols.length(); i++) {
                if (ids.contains(cols.optString(i))) oc.add(i);
            }
            if (oc.isEmpty()) return null;
            // With one observed column the dbn reads as a series, prefixed "series:" like a
            // timeSeries, so a single-node dbn built from a series can match that series.
            if (oc.size() == 1) {
                JSONObject fs = step.optJSONObject("fromSeries");
                JSONObject ss = fs == null ? null : fs.optJSONObject("spec");
                int start = 0;
                if (ss != null) {
                    try {
                        // The start skips the lag rows, as timeSeries does below. If the series
                        // spec cannot be measured, the whole column counts from row 0.
                        start = TimeSeriesBuilder.firstExplained(ss) * TimeSeriesBuilder.width(ss);
                    } catch (RuntimeException ignore) {
                        start = 0;
                    }
                }
                for (int t = start; t < rows.length(); t++) {
                    JSONArray r = rows.optJSONArray(t);
                    // Short rows and JSON nulls become NaN rather than being skipped, which keeps
                    // the row positions aligned.
                    Object v = r == null || oc.get(0) >= r.length() ? null : r.opt(oc.get(0));
                    out.put(valueText(v == null || JSONObject.NULL.equals(v)
                        ? Double.NaN : PlateConstructBuilder.asDouble(v)));
                }
                return "series:" + out;
            }
            JSONArray names = new JSONArray();
            for (int i : oc) names.put(cols.optString(i));
            for (int t = 0; t < rows.length(); t++) {
                JSONArray r = rows.optJSONArray(t);
                JSONArray row = new JSONArray();
                for (int i : oc) {
                    Object v = r == null || i >= r.length() ? null : r.opt(i);
                    row.put(valueText(v == null || JSONObject.NULL.equals(v)
                        ? Double.NaN : PlateConstructBuilder.asDouble(v)));
                }
                out.put(row);
            }
            // With several columns the column names come first, so the same numbers under other
            // names are different data.
            return "dbn:" + names + out;
        }
        if ("timeSeries".equalsIgnoreCase(construct)) {
            double[] y = TimeSeriesBuilder.values(spec);
            // The start is firstExplained times the width, so with more than one value per step it
            // counts flat positions. The same product is used for the dbn case above.
            int start = TimeSeriesBuilder.firstExplained(spec) * TimeSeriesBuilder.width(spec);
            // only the explained steps are the data: the lags before them
            // condition without being modelled, so changing the order changes
            // the model over the same series, not the data
            for (int t = start; t < y.length; t++) {
                out.put(valueText(y[t]));
            }
            return "series:" + out;
        }
        if ("multiResponse".equalsIgnoreCase(construct)) {
            MultiResponseBuilder.Classical cd = MultiResponseBuilder.classicalData(spec);
            if (cd == null) return null;
            // the outcomes and their values: two models of the same data share
            // the content and only the independence assumption differs
            out.put(new JSONArray(cd.outcomes));
            for (double[] r : cd.y) out.put(new JSONArray(r));
            return "multiResponse:" + out;
        }
        if ("multivariateNormal".equalsIgnoreCase(construct)
                || "factorModel".equalsIgnoreCase(construct)) {
            // same variables and same complete cases: the models differ in the
            // dependence assumption, not the data
            String[] vars = MultivariateNormalBuilder.variables(spec);
            for (double[] r : MultivariateNormalBuilder.complete(
                    MultivariateNormalBuilder.rows(spec, vars.length))) {
                JSONArray row = new JSONArray();
                for (double v : r) row.put(valueText(v));
                out.put(row);
            }
            return "mvn:" + new JSONArray(vars) + out;
        }
        if ("dirichletMultinomial".equalsIgnoreCase(construct)
                || "multinomial".equalsIgnoreCase(construct)) {
            JSONArray cats = spec.optJSONArray("categories");
            JSONArray counts = spec.optJSONArray("counts");
            if (cats == null || counts == null) return null;
            // The categories and counts are compared as given, so a reordered category list gives
            // a different signature.
            return "proportions:" + cats + counts;
        }
        if ("reliabilityGrowth".equalsIgnoreCase(construct)) {
            JSONArray systems = spec.optJSONArray("systems");
            if (systems == null) return null;
            for (int i = 0; i < systems.length(); i++) {
                JSONObject s = systems.getJSONObject(i);
                out.put(new JSONArray().put(String.valueOf(s.opt("group")))
                    .put(s.optDouble("testTime", 0))
                    .put(s.optJSONArray("failures") == null
                        ? new JSONArray() : s.getJSONArray("failures")));
            }
            return "growth:" + out;
        }
        return null;
    }

    /**
     * A bound counts only when it states min or max; an empty bound object falls back to the plain
     * count.
     */
    private static Object count(JSONObject r, String key, String boundKey) {
        JSONObject b = r.optJSONObject(boundKey);
        if (b != null && (b.has("min") || b.has("max"))) {
            return new JSONObject().put("min", b.opt("min")).put("max", b.opt("max")).toString();
        }
        // A missing count reads as 0.
        return r.optDouble(key, 0);
    }

    /**
     * The interchangeable alternatives of a construct instance. Every entry's
     * spec runs the same data, so no alternative can silently drop points.
     *
     * @param spec the construct's spec, or null
     * @return a (possibly empty) JSONArray of alternatives, the current one marked
     */
    public static JSONArray alternatives(String construct, JSONObject spec) {
        JSONArray out = new JSONArray();
        if (spec == null) return out;

        if ("betaBinomial".equalsIgnoreCase(construct)) {
            String now = pooling(spec);
            // a learned prior has no fixed counterpart to carry over, so the
            // fixed forms then fall back to a flat Beta(1, 1)
            boolean fixedNow = !"learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
            JSONObject fixedPrior = fixedNow ? priorOf(spec)
                : new JSONObject().put("priorParam", "ab").put("alpha", 1).put("beta", 1);
            out.put(alt("pooled", "Pooled",
                "One chance of success shared by every group.",
                base(spec).put("pooling", "shared").put("priorTreatment", "fixed"),
                fixedPrior, now));
            out.put(alt("separate", "Separate",
                "A chance per group, each with the same fixed prior; the groups do not inform each other.",
                base(spec).put("pooling", "perGroup").put("priorTreatment", "fixed"),
                fixedPrior, now));
            // learned priors stay learned; otherwise the hierarchy gets
            // default priors on the population mean and spread
            JSONObject learned = !fixedNow ? priorOf(spec)
                : new JSONObject().put("priorParam", "meanSpread")
                    .put("meanPrior", "Uniform(0.0, 1.0)")
                    .put("spreadPrior", "Uniform(0.02, 0.95)");
            out.put(alt("hierarchical", "Hierarchical",
                "A chance per group drawn from a population whose average and spread are learned; each group is pulled towards the average.",
                base(spec).put("pooling", "perGroup").put("priorTreatment", "learned"),
                learned, now));
        } else if ("normal".equalsIgnoreCase(construct)) {
            // Unlike pooling(), normal treats a missing pooling as perGroup and a missing
            // priorTreatment as learned, so a bare normal spec is hierarchical.
            String now = "shared".equalsIgnoreCase(spec.optString("pooling", "perGroup")) ? "pooled"
                : "fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned")) ? "separate" : "hierarchical";
            boolean fixedNow = !"hierarchical".equals(now);
            // the mean and spread carry across the forms, so they start close
            // to where this one was rather than re-centring at zero
            double[] ms = fixedNow
                ? new double[] { spec.optDouble("mean", 0.0), spec.optDouble("betweenSd", Double.NaN) }
                : meanSdOf(spec.optString("meanPrior", DEFAULT_NORMAL_MEAN_PRIOR));
            // The negated test also catches NaN, replacing it with sqrt(1000), about 31.6.
            if (!(ms[1] > 0.0)) {
                ms[1] = Math.sqrt(DEFAULT_NORMAL_MEAN_VARIANCE);
            }
            JSONObject fixedPrior = new JSONObject().put("mean", ms[0]).put("betweenSd", ms[1]);
            JSONObject learned = fixedNow
                ? new JSONObject().put("meanPrior", "Normal(" + ms[0] + ", " + ms[1] * ms[1] + ")")
                        .put("betweenSdPrior", DEFAULT_NORMAL_BETWEEN_SD_PRIOR)
                : normalPriorOf(spec);
            out.put(alt("pooled", "Pooled", "One mean shared by every group.",
                normalBase(spec).put("pooling", "shared").put("priorTreatment", "fixed"), fixedPrior, now));
            out.put(alt("separate", "Separate",
                "A mean per group, each with the same fixed prior; the groups do not inform each other.",
                normalBase(spec).put("pooling", "perGroup").put("priorTreatment", "fixed"), fixedPrior, now));
            out.put(alt("hierarchical", "Hierarchical",
                "A mean per group drawn from a population whose mean and spread are learned; each group is pulled towards the population mean.",
                normalBase(spec).put("pooling", "perGroup").put("priorTreatment", "learned"), learned, now));
        } else if ("eventRate".equalsIgnoreCase(construct)) {
            String now = pooling(spec);
            boolean fixedNow = !"hierarchical".equals(now);
            // A hierarchical rate takes its mean from the mean prior; the default Uniform(0.0,
            // 10.0) gives 5.
            double m = fixedNow ? spec.optDouble("mean", 1.0)
                : meanSdOf(spec.optString("meanPrior", "Uniform(0.0, 10.0)"))[0];
            // A zero, negative or NaN rate mean falls back to 1, which keeps the 2 * m bound below
            // positive.
            if (!(m > 0.0)) m = 1.0;
            JSONObject fixedPrior = new JSONObject().put("mean", m)
                .put("strength", fixedNow ? spec.optDouble("strength", 1.0) : 1.0);
            JSONObject learned = fixedNow
                ? new JSONObject().put("meanPrior", "Uniform(0.0, " + (2 * m) + ")")
                    .put("spreadPrior", "Uniform(0.05, 3.0)")
                : rateLearnedPriorOf(spec);
            out.put(alt("pooled", "Pooled", "One event rate shared by every group.",
                base(spec).put("pooling", "shared").put("priorTreatment", "fixed"), fixedPrior, now));
            out.put(alt("separate", "Separate",
                "A rate per group, each with the same fixed prior; the groups do not inform each other.",
                base(spec).put("pooling", "perGroup").put("priorTreatment", "fixed"), fixedPrior, now));
            out.put(alt("hierarchical", "Hierarchical",
                "A rate per group drawn from a population whose average and spread are learned; each group is pulled towards the average.",
                base(spec).put("pooling", "perGroup").put("priorTreatment", "learned"), learned, now));
        } else if ("lifetime".equalsIgnoreCase(construct)) {
            lifetimeAlternatives(spec, out);
        } else if ("distributionFit".equalsIgnoreCase(construct)) {
            fitAlternatives(spec, out);
        } else if ("reliabilityGrowth".equalsIgnoreCase(construct)) {
            boolean none = spec.optBoolean("noGrowth", false);
            // b is a JSON copy with noGrowth removed; each offer takes a further copy, so the two
            // specs share nothing.
            JSONObject b = new JSONObject(spec.toString());
            b.remove("noGrowth");
            out.put(new JSONObject().put("id", "growth").put("label", "Growth")
                .put("description", "The failure rate changes with test time (β learned): reliability growth when β is below 1.")
                .put("spec", new JSONObject(b.toString())).put("current", !none).put("type", "pooling"));
            out.put(new JSONObject().put("id", "noGrowth").put("label", "No growth")
                .put("description", "A constant failure rate (β = 1): the fixes made no difference.")
                .put("spec", new JSONObject(b.toString()).put("noGrowth", true))
                .put("current", none).put("type", "pooling"));
        } else if ("timeSeries".equalsIgnoreCase(construct)) {
            timeSeriesAlternatives(spec, out);
        } else if (Constructs.regressionFamily(construct, spec) != null) {
            // regressionFamily is called twice with the same arguments here and in the branch
            // test.
            regressionAlternatives(spec, Constructs.regressionFamily(construct, spec), out);
        } else if ("factorModel".equalsIgnoreCase(construct)) {
            // the number of factors is the choice and it moves only the model:
            // every count up to the most the variables allow is offered
            int d = MultivariateNormalBuilder.variables(spec).length;
            int now = FactorModelBuilder.factors(spec);
            // Offers count from 1 to maxFactors(d), and the current count is marked only if it
            // lies in that range.
            for (int k = 1; k <= FactorModelBuilder.maxFactors(d); k++) {
                out.put(new JSONObject().put("id", "factors:" + k)
                    .put("label", k + (k == 1 ? " factor" : " factors"))
                    .put("description", "The same variables explained by " + k
                        + " latent factor" + (k == 1 ? "" : "s") + ".")
                    .put("spec", new JSONObject(spec.toString()).put("factors", k))
                    .put("current", k == now).put("type", "pooling"));
            }
        } else if ("multiResponse".equalsIgnoreCase(construct)) {
            multiResponseAlternatives(spec, out);
        } else if ("multivariateNormal".equalsIgnoreCase(construct)) {
            boolean indep = spec.optBoolean("independent", false);
            JSONObject b = new JSONObject(spec.toString());
            b.remove("independent");
            out.put(new JSONObject().put("id", "correlated").put("label", "Correlated")
                .put("description", "The variables learned together: their means, SDs and every correlation.")
                .put("spec", new JSONObject(b.toString())).put("current", !indep).put("type", "pooling"));
            out.put(new JSONObject().put("id", "independent").put("label", "Independent")
                .put("description", "Each variable on its own: no correlation between them.")
                .put("spec", new JSONObject(b.toString()).put("independent", true))
                .put("current", indep).put("type", "pooling"));
        } else if ("dirichletMultinomial".equalsIgnoreCase(construct)
            || "multinomial".equalsIgnoreCase(construct)) {
            // Only the exact, case-sensitive "equal" counts as equal shares.
            boolean equal = "equal".equals(spec.optString("shares", ""));
            JSONObject b = new JSONObject(spec.toString());
            b.remove("shares");
            out.put(new JSONObject().put("id", "learned").put("label", "Learned shares")
                .put("description", "Each category's share learned from the counts.")
                .put("spec", new JSONObject(b.toString())).put("current", !equal).put("type", "pooling"));
            out.put(new JSONObject().put("id", "equal").put("label", "Equal shares")
                .put("description", "Every category equally likely: the counts differ by chance alone.")
                .put("spec", new JSONObject(b.toString()).put("shares", "equal"))
                .put("current", equal).put("type", "pooling"));
        }
        return out;
    }

    /**
     * The alternatives of a multi-response construct:
     * <ul>
     *   <li>correlated or independent residuals across the outcomes;</li>
     *   <li>without the group intercepts, when a group is declared;</li>
     *   <li>each covariate left out in turn.</li>
     * </ul>
     */
    static void multiResponseAlternatives(JSONObject spec, JSONArray out) {
        boolean indep = spec.optBoolean("independent", false);
        JSONObject b = new JSONObject(spec.toString());
        b.remove("independent");
        out.put(new JSONObject().put("id", "correlated").put("label", "Correlated")
            .put("description", "The outcomes' residuals correlated: what one outcome leaves unexplained tells about the others.")
            .put("spec", new JSONObject(b.toString())).put("current", !indep).put("type", "pooling"));
        out.put(new JSONObject().put("id", "independent").put("label", "Independent")
            .put("description", "Each outcome's residuals on their own: no correlation between the outcomes beyond the covariates.")
            .put("spec", new JSONObject(b.toString()).put("independent", true))
            .put("current", indep).put("type", "pooling"));

        // A blank group name counts as none.
        String group = spec.optString("group", "").trim();
        if (!group.isEmpty()) {
            JSONObject ng = new JSONObject(spec.toString());
            ng.remove("group");
            out.put(new JSONObject().put("id", "noGroups").put("label", "Without " + group)
                .put("description", "No group intercepts: every " + group + " shares the same intercepts.")
                .put("spec", ng).put("current", false).put("type", "factor"));
        }

        JSONArray covs = spec.optJSONArray("covariates");
        for (int j = 0; covs != null && j < covs.length(); j++) {
            String name = String.valueOf(covs.opt(j));
            JSONObject w = new JSONObject(spec.toString());
            JSONArray keep = new JSONArray();
            // Every other covariate keeps its order, and each offer drops exactly one.
            for (int k = 0; k < covs.length(); k++) if (k != j) keep.put(covs.opt(k));
            w.put("covariates", keep);
            // The dropped covariate's predict value is removed by name, which assumes
            // predict.values is keyed by covariate name.
            if (w.optJSONObject("predict") != null
                    && w.getJSONObject("predict").optJSONObject("values") != null) {
                w.getJSONObject("predict").getJSONObject("values").remove(name);
            }
            out.put(new JSONObject().put("id", "without:" + name).put("label", "Without " + name)
                .put("description", "The same outcomes with " + name + " left out: compared with the full one, whether " + name + " is needed.")
                .put("spec", w).put("current", false).put("type", "regressor"));
        }
    }

    /**
     * The alternatives of a regression: the covariate set as it stands, the
     * same data with each regressor left out, the intercept-only model, each
     * held-out regressor or grouping factor put back, each grouping factor
     * switched between fixed and random effects or left out, and for a
     * Bernoulli or Binomial response the other link.
     */
    static void regressionAlternatives(JSONObject spec, String family, JSONArray out) {
        JSONArray covs = spec.optJSONArray("covariates");
        int p = covs == null ? 0 : covs.length();
        out.put(new JSONObject().put("id", "current").put("label", "As it is")
            .put("description", "Every regressor it has now.")
            .put("spec", new JSONObject(spec.toString())).put("current", true).put("type", "regressor"));
        for (int j = 0; j < p; j++) {
            String name = String.valueOf(covs.opt(j));
            out.put(new JSONObject().put("id", "without:" + name).put("label", "Without " + name)
                .put("description", "The same regression with " + name + " left out: compared with the full one, whether " + name + " is needed.")
                .put("spec", withoutRegressors(spec, Collections.singleton(j)))
                .put("current", false).put("type", "regressor"));
        }
        // intercept-only differs from the single-regressor drop above only
        // when there are two regressors or more
        if (p >= 2 || p == 1 && spec.optBoolean("intercept", true)) {
            Set<Integer> all = new HashSet<>();
            for (int j = 0; j < p; j++) all.add(j);
            if (spec.optBoolean("intercept", true)) {
                out.put(new JSONObject().put("id", "interceptOnly").put("label", "Intercept only")
                    .put("description", "No regressor at all: does any of them matter?")
                    .put("spec", withoutRegressors(spec, all)).put("current", false).put("type", "regressor"));
            }
        }
        // each held-out regressor back in; withoutRegressors archives exactly
        // this shape, so putting one back is its inverse
        JSONArray leftOut = spec.optJSONArray("leftOut");
        if (leftOut != null) for (int k = 0; k < leftOut.length(); k++) {
            String name = leftOut.getJSONObject(k).optString("name");
            out.put(new JSONObject().put("id", "with:" + name).put("label", "With " + name)
                .put("description", "The regression with " + name + " put back: whether it is needed after all.")
                .put("spec", withRegressorBack(spec, k)).put("current", false).put("type", "restore"));
        }
        // each held-out grouping factor back in likewise
        JSONArray leftOutF = spec.optJSONArray("leftOutFactors");
        if (leftOutF != null) for (int k = 0; k < leftOutF.length(); k++) {
            String fname = leftOutF.getJSONObject(k).getJSONObject("factor").optString("name");
            out.put(new JSONObject().put("id", "withFactor:" + fname).put("label", "With " + fname)
                .put("description", "The regression with the grouping factor " + fname + " put back.")
                .put("spec", GlmFactors.withFactorBack(spec, k)).put("current", false).put("type", "restore"));
        }
        // each grouping factor with its other kind of effect, and left out
        List<GlmFactors.Factor> fs = GlmFactors.of(spec);
        for (int f = 0; f < fs.size(); f++) {
            GlmFactors.Factor fa = fs.get(f);
            String other = fa.random() ? "fixed" : "random";
            out.put(new JSONObject().put("id", other + ":" + fa.name)
                .put("label", fa.name + " " + other)
                .put("description", "fixed".equals(other)
                    ? "An effect per " + fa.name + " that the levels do not share (fixed effects)."
                    : "The " + fa.name + "s' effects drawn from one population (random effects): partial pooling.")
                .put("spec", GlmFactors.withEffect(spec, f, other))
                .put("current", false).put("type", "factor"));
            out.put(new JSONObject().put("id", "withoutFactor:" + fa.name)
                .put("label", "Without " + fa.name)
                .put("description", "No " + fa.name + " effect at all: does the " + fa.name + " matter?")
                .put("spec", GlmFactors.withoutFactor(spec, f)).put("current", false).put("type", "factor"));
        }
        if ("bernoulli".equals(family) || "binomial".equals(family)) {
            String link = Constructs.regressionLink(spec, family);
            // Any link other than logit, including probit or one unknown here, is offered logit.
            String other = "logit".equals(link) ? "probit" : "logit";
            out.put(new JSONObject().put("id", "link:" + other)
                .put("label", ("logit".equals(other) ? "Logit" : "Probit") + " link")
                .put("description", "The same regressors through the " + other + " link instead of the " + link + ".")
                .put("spec", new JSONObject(spec.toString()).put("link", other))
                .put("current", false).put("type", "link"));
        }
    }

    /** Put per-observation predictor {@code k} (one entry of {@code leftOut}) back
     *  into the covariate set: its held-out values are appended to every row, its
     *  held-out predict value (else the column mean) to {@code predict.x}, and it
     *  leaves the leftOut list. */
    public static JSONObject withRegressorBack(JSONObject spec, int k) {
        JSONObject s = new JSONObject(spec.toString());
        // k must index leftOut; an absent leftOut throws.
        JSONArray lo = s.getJSONArray("leftOut");
        JSONObject entry = lo.getJSONObject(k);

        // Once the last entry is removed, leftOut is dropped entirely, so a round trip through
        // withoutRegressors ends with no empty list.
        lo.remove(k);                                    // off the held-out list
        if (lo.length() == 0) s.remove("leftOut");
        JSONArray covs = s.optJSONArray("covariates") == null
            ? new JSONArray() : s.getJSONArray("covariates");
        // The regressor is appended at the end rather than at its old position, so x columns and
        // covariates stay aligned but the order can change.
        covs.put(entry.opt("name"));                     // one more regressor
        s.put("covariates", covs);

        // append its held-out value to every row, summing the finite ones
        JSONArray vals = entry.optJSONArray("values");
        JSONArray rows = s.optJSONArray("rows");
        double sum = 0;
        int n = 0;
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            JSONArray x = r.optJSONArray("x") == null ? new JSONArray() : r.getJSONArray("x");
            // Rows beyond the stored values get null, and a null never enters the mean.
            Object v = vals != null && i < vals.length() ? vals.opt(i) : JSONObject.NULL;
            x.put(v);
            r.put("x", x);
            double d = v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
            if (Double.isFinite(d)) {
                sum += d;
                n++;
            }
        }

        // restore its value in predict.x: the held-out predict value, else
        // the column mean
        JSONObject pr = s.optJSONObject("predict");
        // Without a predict.x array, prediction is left untouched.
        if (pr != null && pr.optJSONArray("x") != null) {
            pr.getJSONArray("x").put(entry.has("predict") ? entry.opt("predict")
                : (n > 0 ? sum / n : 0.0));
        }
        return s;
    }

    /**
     * A copy of a regression spec with the columns in {@code drop} removed
     * everywhere they are consumed: the covariates array, each row's {@code x}
     * and {@code predict.x}. Each dropped column becomes a {@code leftOut}
     * entry carrying its values (and its predict value), so
     * {@link #withRegressorBack} can put it back.
     */
    public static JSONObject withoutRegressors(JSONObject spec, Set<Integer> drop) {
        JSONObject s = new JSONObject(spec.toString());
        // covs comes from the original spec, not the copy, so the indices in drop refer to the
        // spec as it was given.
        JSONArray covs = spec.optJSONArray("covariates");

        // keep set, in ascending old-index order
        JSONArray nc = new JSONArray();
        if (covs != null) for (int j = 0; j < covs.length(); j++) if (!drop.contains(j)) nc.put(covs.opt(j));
        s.put("covariates", nc);

        JSONArray rows = s.optJSONArray("rows");
        // New entries are appended after any earlier ones, so withRegressorBack indices stay valid
        // for entries already held out.
        JSONArray leftOut = s.optJSONArray("leftOut") == null
            ? new JSONArray() : s.getJSONArray("leftOut");
        if (covs != null) for (int j = 0; j < covs.length(); j++) if (drop.contains(j)) {
            // record the values the regressor held
            JSONArray vals = new JSONArray();
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONArray x = rows.getJSONObject(i).optJSONArray("x");
                // Rows too short for the column record null, keeping the values aligned by row.
                vals.put(x != null && j < x.length() ? x.opt(j) : JSONObject.NULL);
            }
            JSONObject lo = new JSONObject().put("name", covs.opt(j)).put("values", vals);
            JSONObject pr0 = spec.optJSONObject("predict");
            // The predict value is read from the original spec before predict.x is pruned below.
            if (pr0 != null && pr0.optJSONArray("x") != null && j < pr0.getJSONArray("x").length())
                lo.put("predict", pr0.getJSONArray("x").opt(j));
            leftOut.put(lo);
        }
        if (leftOut.length() > 0) s.put("leftOut", leftOut);

        // prune each row's x down to the kept columns
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            JSONArray x = r.optJSONArray("x");
            if (x == null) continue;
            JSONArray nx = new JSONArray();
            // A row's x is pruned by index, so x must be aligned with the covariates for the right
            // columns to go.
            for (int j = 0; j < x.length(); j++) if (!drop.contains(j)) nx.put(x.opt(j));
            r.put("x", nx);
        }

        // prune predict.x the same way
        JSONObject pr = s.optJSONObject("predict");
        if (pr != null && pr.optJSONArray("x") != null) {
            JSONArray x = pr.getJSONArray("x");
            JSONArray nx = new JSONArray();
            for (int j = 0; j < x.length(); j++) if (!drop.contains(j)) nx.put(x.opt(j));
            pr.put("x", nx);
        }
        return s;
    }

    /** A finite number as exact plain text without trailing zeros; anything else as its string. */
    static String valueText(Object v) {
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            // new BigDecimal(double) keeps the exact binary value, so 0.1 prints as its full
            // binary expansion, not "0.1"; every signature must go through this same conversion or
            // equal numbers will not compare equal.
            if (Double.isFinite(d)) return new BigDecimal(d).stripTrailingZeros().toPlainString();
        }
        // NaN, the infinities and non-numbers fall through to String.valueOf, so a missing value
        // reads "NaN" and does not collide with a number.
        return String.valueOf(v);
    }

    // -------------------------------------------------------------------
    //  Distribution fit: which family describes the values best.
    // -------------------------------------------------------------------

    private static void fitAlternatives(JSONObject spec, JSONArray out) {
        String fam = spec.optString("family", "normal").toLowerCase();
        String now = pooling(spec);

        // the data without the pooling and prior choices; a nuisance prior is
        // carried into every form
        JSONObject b = new JSONObject(spec.toString());
        for (String k : new String[] { "pooling", "priorTreatment",
                "paramPrior", "nuisancePrior", "meanPrior", "spreadPrior",
                "predict", "threshold" }) b.remove(k);
        JSONObject keepN = spec.has("nuisancePrior") ? new JSONObject().put("nuisancePrior", spec.get("nuisancePrior")) : new JSONObject();
        JSONObject fixed = new JSONObject(keepN.toString());
        JSONObject learned = new JSONObject(keepN.toString());
        // paramPrior carries only from a fixed spec, and mean and spread priors only from a
        // hierarchical one; the other forms get none, leaving their defaults to whatever runs
        // them.
        if (!"hierarchical".equals(now) && spec.has("paramPrior"))
            fixed.put("paramPrior", spec.get("paramPrior"));
        if ("hierarchical".equals(now))
            for (String k : new String[] { "meanPrior", "spreadPrior" })
                if (spec.has(k)) learned.put(k, spec.get(k));

        // the mixture is the same family over a different number of classes
        // (or its spread per class), not a different family
        if ("normalmix".equals(fam)) {
            int k = DistributionFitBuilder.classes(spec);
            boolean perClass = "perClass".equalsIgnoreCase(
                    spec.optString("spreads", "shared"));
            // Mixtures of two to four classes are offered, except the current count.
            for (int j = 2; j <= 4; j++) if (j != k)
                out.put(alt("classes" + j, j + " classes",
                    "A mixture of " + j + " Normals.",
                    new JSONObject(b.toString()).put("classes", j),
                    new JSONObject(), "-").put("type", "classes"));
            out.put(alt(perClass ? "sharedSpread" : "perClassSpread",
                perClass ? "One spread" : "A spread per class",
                perClass ? "Every class with the same standard deviation."
                         : "Each class with its own standard deviation.",
                new JSONObject(b.toString()).put("spreads",
                    perClass ? "shared" : "perClass"), new JSONObject(),
                "-").put("type", "classes"));
        } else {
        // the three pooling forms of the current family
        out.put(alt("pooled", "Pooled", "One parameter shared by every group.",
            new JSONObject(b.toString()).put("pooling", "shared")
                .put("priorTreatment", "fixed"), fixed, now).put("type", "pooling"));
        out.put(alt("separate", "Separate",
            "Each group with its own parameter, from the same fixed prior; "
            + "the groups do not inform each other.",
            new JSONObject(b.toString()).put("pooling", "perGroup")
                .put("priorTreatment", "fixed"), fixed, now).put("type", "pooling"));
        out.put(alt("hierarchical", "Hierarchical",
            "Each group's parameter drawn from a population whose average and "
            + "spread are learned.",
            new JSONObject(b.toString()).put("pooling", "perGroup")
                .put("priorTreatment", "learned"), learned, now).put("type", "pooling"));
        }
        // each other FAMILY as a candidate over the data, offered only where
        // every observed value lies in its support
        boolean positive = true, unit = true, count = true, count1 = true;
        JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // A bound without min reads as minus infinity, which fails every support test; a row
            // with neither a value nor a bound gives NaN, which fails them too.
            double lo = r.has("value") ? r.optDouble("value")
                : (r.optJSONObject("bound") != null
                    ? r.getJSONObject("bound").optDouble("min", Double.NEGATIVE_INFINITY) : Double.NaN);
            double hi = r.has("value") ? r.optDouble("value")
                : (r.optJSONObject("bound") != null
                    ? r.getJSONObject("bound").optDouble("max", Double.POSITIVE_INFINITY) : Double.NaN);
            if (!(lo > 0)) positive = false;
            // Unit support needs values strictly between 0 and 1, so an exact 0 or 1 rules out
            // Beta.
            if (!(lo > 0) || !(hi < 1)) unit = false;
            // counts need whole non-negative values; count1 adds that every
            // count is at least one
            if (!(r.has("value") && lo >= 0 && lo == Math.rint(lo))) count = false;
            if (!(r.has("value") && lo >= 1 && lo == Math.rint(lo))) count1 = false;
        }
        double c = spec.optDouble("center", Double.NaN);
        double d = spec.optDouble("spread", 1);
        for (String f : DistributionFitBuilder.FAMILIES) {
            if (f.equals(fam)) continue;
            String sup = DistributionFitBuilder.support(f);
            if ("positive".equals(sup) && !positive) continue;
            if ("unit".equals(sup) && !unit) continue;
            if ("count".equals(sup) && !count) continue;
            if ("count1".equals(sup) && !count1) continue;
            // counts and continuous values are different data: do not offer a
            // swap that would cross the line
            if (DistributionFitBuilder.discrete(f)
                    != DistributionFitBuilder.discrete(fam)) continue;
            // Negative binomial with known r needs r in the spec
            if ("negbinr".equals(f) && !spec.has("r")) continue;
            JSONObject s = new JSONObject(b.toString())
                .put("family", f).put("pooling",
                    spec.optString("pooling", "shared"))
                .put("priorTreatment",
                    spec.optString("priorTreatment", "fixed"));
            // a family without real support needs a positive centre, else 1
            if (!"real".equals(sup) && !(c > 0)) s.put("center", 1);
            else if (Double.isFinite(c)) s.put("center", c);
            // The spread defaults to 1 when the spec has none.
            s.put("spread", d);
            if ("normalmix".equals(f)) {
                // A mixture offer is always pooled with a fixed prior, whatever the current
                // pooling.
                s.put("pooling", "shared")
                    .put("priorTreatment", "fixed");
            }
            out.put(alt(f, fitLabel(f), "The values as " + fitLabel(f)
                + ": " + fitWhat(f), s, new JSONObject(), "-").put("type", "family"));
        }
    }

    static String fitLabel(String f) {
        switch (f) {
            case "lognormal": return "LogNormal";
            case "gamma": return "Gamma";
            case "weibull": return "Weibull";
            case "exponential": return "Exponential";
            case "logistic": return "Logistic";
            case "gumbel": return "Gumbel";
            case "cauchy": return "Cauchy";
            case "beta": return "Beta";
            case "pareto": return "Pareto";
            case "laplace": return "Laplace";
            case "gev": return "GEV";
            case "gpd": return "Generalised Pareto";
            case "poisson": return "Poisson";
            case "negbin": return "Negative Binomial";
            case "geometric": return "Geometric";
            case "negbinr": return "Negative Binomial (r known)";
            case "normalmix": return "Mixture of Normals";
            default: return "Normal";
        }
    }

    private static String fitWhat(String f) {
        switch (f) {
            case "lognormal": return "positive, skewed: Normal on the log scale.";
            case "gamma": return "positive, skewed, with a shape learned from the data.";
            case "weibull": return "positive, with a shape learned from the data.";
            case "exponential": return "positive, the most skewed: a constant rate.";
            case "logistic": return "symmetric, with heavier tails than the Normal.";
            case "gumbel": return "skewed to the right: the distribution of maxima (annual peaks, largest losses).";
            case "cauchy": return "symmetric, with very heavy tails: robust to outliers.";
            case "beta": return "values between 0 and 1.";
            case "pareto": return "a power-law tail above a threshold.";
            case "laplace": return "symmetric and sharply peaked, with exponential tails (double exponential).";
            case "gev": return "block maxima (annual peaks, largest losses), with a tail shape learned from the data.";
            case "gpd": return "excesses over a threshold (peaks over threshold), with a tail shape learned from the data.";
            case "poisson": return "counts of independent events at a steady rate.";
            case "negbin": return "counts more variable than a Poisson (overdispersed), by a dispersion learned from the data.";
            case "geometric": return "the number of demands (trials) up to and including the first failure.";
            case "negbinr": return "the number of failures before the r-th success, with r known.";
            case "normalmix": return "several Normal classes (latent classes), each value from one of them.";
            default: return "symmetric, bell-shaped.";
        }
    }

    // -------------------------------------------------------------------
    //  Lifetime: which failure model the exposure and failures suit.
    // -------------------------------------------------------------------

    static final String[] LIFE_FAMILIES = { "exponential", "weibull", "lognormal", "gamma" };

    private static String familyLabel(String f) {
        switch (f) {
            case "weibull": return "Weibull";
            case "lognormal": return "LogNormal";
            case "gamma": return "Gamma";
            default: return "Exponential";
        }
    }

    private static String familyDescription(String f) {
        switch (f) {
            case "weibull": return "A failure rate that changes with age: rising (wear-out) or falling (early failures), by a shape learned from the data.";
            case "lognormal": return "Lives spread on a log scale: most fail around a typical life, a few last much longer; the failure rate rises, then falls.";
            case "gamma": return "A failure rate that rises (or falls) with age and then levels off, by a shape learned from the data.";
            default: return "A constant failure rate: a unit's chance of failing does not change with its age.";
        }
    }

    /**
     * The typical life the spec states: the typical life of a Weibull or
     * LogNormal, the reciprocal of the rate otherwise. It is carried across
     * the alternatives so that swapping the family does not re-centre the
     * model at the default.
     */
    static double typicalLifeOf(JSONObject spec) {
        String fam = spec.optString("family", "exponential").toLowerCase();
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        double t;
        if ("weibull".equals(fam) || "lognormal".equals(fam)) {
            t = spec.optDouble("typicalLife", Double.NaN);
            // Without a stated typicalLife, the life is exp of the mean of the log-life prior; the
            // default Normal(0.0, 4.0) gives exp(0) = 1.
            if (!(t > 0)) t = Math.exp(meanSdOf(
                spec.optString("logLifePrior", "Normal(0.0, 4.0)"))[0]);
        } else {
            // A learned rate takes the mean of meanPrior divided by 2.5. This inverts
            // familyPrior's Uniform(0, 5/T), whose mean is 2.5/T: Uniform(0.0, 10.0) gives a rate
            // of 2 and a life of 0.5.
            double rate = learned ? meanSdOf(
                spec.optString("meanPrior", "Uniform(0.0, 10.0)"))[0] / 2.5
                : spec.optDouble("mean", 1.0);
            // A non-positive or NaN rate falls back to a life of 1 instead of dividing by zero.
            t = rate > 0 ? 1 / rate : 1;
        }
        return t > 0 && Double.isFinite(t) ? t : 1;
    }

    /** Prior keys for {@code fam}, expressed as a life near {@code T}. */
    private static JSONObject familyPrior(String fam, double T, boolean learned) {
        JSONObject p = new JSONObject();
        if ("weibull".equals(fam) || "lognormal".equals(fam)) {
            p.put("typicalLife", sig(T));
            // A Weibull or LogNormal with a learned prior centres its log-life prior on log T with
            // variance 4, the same default typicalLifeOf assumes.
            if (learned) p.put("logLifePrior", "Normal(" + sig(Math.log(T)) + ", 4.0)")
                .put("spreadPrior", "Uniform(0.05, 3.0)");
            else p.put("lifeSpread", 2);
        } else {
            // For a learned rate, the upper bound 5/T puts the uniform's mean at 2.5/T, which
            // typicalLifeOf maps back to T. Changing either constant breaks the round trip.
            if (learned) p.put("meanPrior", "Uniform(0.0, " + sig(5.0 / T) + ")")
                .put("spreadPrior", "Uniform(0.05, 3.0)");
            else p.put("mean", sig(1.0 / T)).put("strength", 1);
        }
        return p;
    }

    private static void lifetimeAlternatives(JSONObject spec, JSONArray out) {
        String fam = spec.optString("family", "exponential").toLowerCase();
        String now = pooling(spec);
        boolean learnedNow = "hierarchical".equals(now);
        double T = typicalLifeOf(spec);

        // the data and the family, shared by every fitted model
        JSONObject b = base(spec);
        // These life-scale keys belong to the old family and are dropped so that familyPrior's
        // keys are the only prior in each offer.
        for (String k : new String[] { "typicalLife", "lifeSpread", "logLifePrior", "spreadPrior", "sigmaPrior" }) b.remove(k);
        // compact is forced to false, so every offer uses the per-row "each" form. A compact
        // Exponential, which dataForm reports as "summary", therefore has a different signature
        // from its own offers.
        b.put("compact", false).put("family", fam);
        // the shape and sigma priors are carried into the pooling forms
        JSONObject keep = new JSONObject();
        // keep is merged first, so a family-prior key of the same name would override it; merge
        // lets its second argument win.
        for (String k : new String[] { "shapePrior", "sigmaPrior" }) if (spec.has(k)) keep.put(k, spec.get(k));

        // the three forms of the CURRENT family, expressed about the current
        // life. Pooled and Separate share the fixed prior; Hierarchical learns
        // it, pulling the groups towards the population.
        JSONObject fixedPrior = merge(keep, learnedNow ? familyPrior(fam, T, false) : sourcePrior(spec, fam, false, T));
        JSONObject learned = merge(keep, learnedNow ? sourcePrior(spec, fam, true, T) : familyPrior(fam, T, true));
        String what = "rate".equals(paramKind(fam)) ? "a failure rate" : "a typical life";
        out.put(alt("pooled", "Pooled",
            "One " + what.substring(2) + " shared by every group.",
            new JSONObject(b.toString()).put("pooling", "shared")
                .put("priorTreatment", "fixed"), fixedPrior, now).put("type", "pooling"));
        out.put(alt("separate", "Separate",
            "Each group with " + what + " of its own, from the same fixed "
            + "prior; the groups do not inform each other.",
            new JSONObject(b.toString()).put("pooling", "perGroup")
                .put("priorTreatment", "fixed"), fixedPrior, now).put("type", "pooling"));
        out.put(alt("hierarchical", "Hierarchical",
            "Each group with " + what + " drawn from a population whose "
            + "average and spread are learned.",
            new JSONObject(b.toString()).put("pooling", "perGroup")
                .put("priorTreatment", "learned"), learned, now).put("type", "pooling"));

        // each other failure model as a candidate over the same data
        for (String f : LIFE_FAMILIES) {
            if (f.equals(fam)) continue;
            // The other families keep the current pooling, and their prior is built around the
            // same life T with the same learned/fixed choice, so only the family changes.
            JSONObject s = new JSONObject(b.toString()).put("family", f)
                .put("pooling", spec.optString("pooling", "shared"))
                .put("priorTreatment", spec.optString("priorTreatment", "fixed"));
            out.put(alt(f, familyLabel(f), familyDescription(f), s,
                familyPrior(f, T, learnedNow), "-").put("type", "family"));
        }
    }

    /** The kind of parameter a family is stated in: a "rate" or a "life". */
    private static String paramKind(String fam) {
        return "weibull".equals(fam) || "lognormal".equals(fam) ? "life" : "rate";
    }

    /**
     * The family's prior keys, each taken from this spec where it is stated
     * and from the default about {@code T} otherwise.
     */
    private static JSONObject sourcePrior(JSONObject spec, String fam, boolean learned, double T) {
        JSONObject d = familyPrior(fam, T, learned);
        JSONObject p = new JSONObject();
        // Each key the family needs is taken from the spec when present and from the default
        // around T otherwise. Keys of the spec that the family does not use are not copied.
        for (String k : d.keySet()) p.put(k, spec.has(k) ? spec.get(k) : d.get(k));
        // a learned rate keeps its strength prior in place of the default spread
        if (!learned || !spec.has("strengthPrior") || "life".equals(paramKind(fam))) return p;
        p.remove("spreadPrior");
        p.put("strengthPrior", spec.get("strengthPrior"));
        return p;
    }

    private static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject m = new JSONObject(a.toString());
        // Keys present in both arguments take b's value; a is copied through a JSON round trip, so
        // the result does not share structure with it.
        for (String k : b.keySet()) m.put(k, b.get(k));
        return m;
    }

    /** Round to four significant figures. */
    private static double sig(double v) {
        // sig works on the exact binary value and rounds HALF_UP to four significant figures: 1/3
        // becomes 0.3333 and 12345.6 becomes 12350. NaN or an infinity makes new BigDecimal throw.
        return new BigDecimal(v)
            .round(new MathContext(4)).doubleValue();
    }

    // -------------------------------------------------------------------
    //  Time series: which lag structure the fluctuation suits.
    // -------------------------------------------------------------------

    static void timeSeriesAlternatives(JSONObject spec, JSONArray out) {
        String model = spec.optString("model", "ar").toLowerCase();
        if ("var".equals(model)) {
            // Measure the conditioning first: changing the order changes the
            // rows explained. Every model is then expressed over the latest
            // start, so taking an offer never produces a different data set.
            int K = TimeSeriesBuilder.varNames(spec).length;
            int own = TimeSeriesBuilder.varOrder(spec);
            List<Integer> orders = new ArrayList<>();
            for (int p = 1; p <= 3; p++)
                if (K * K * p <= 18 || p == own) orders.add(p);
            int start = 0;
            for (int p : orders) start = Math.max(start, TimeSeriesBuilder.firstExplained(
                new JSONObject(spec.toString()).put("order", p)));
            // The start used is the latest any offered order needs. The current spec is marked
            // current only if its own first explained row equals that start; otherwise taking its
            // own offer would change the data.
            boolean sameStart = TimeSeriesBuilder.firstExplained(spec) == start;

            for (int p : orders) {
                JSONObject s = new JSONObject(spec.toString()).put("order", p).put("start", start);
                for (String k : new ArrayList<>(s.keySet()))
                    if (k.endsWith("Prior")) s.remove(k);
                out.put(new JSONObject()
                    .put("id", "var" + p).put("label", "VAR(" + p + ")")
                    .put("description", "Each series from the "
                        + (p == 1 ? "values" : p + " rows of values")
                        + " of every series before it.")
                    .put("spec", s).put("current", p == own && sameStart).put("type", "model"));
            }
            return;
        }
        List<Object[]> forms = new ArrayList<>();
        // every offer keeps the current spec's other options, with the model
        // keys and the model priors (bar the intercept's) replaced by its own
        Function<JSONObject, JSONObject> base = s -> {
            JSONObject c = new JSONObject(spec.toString());
            for (String k : new String[] { "model", "order", "p", "d", "q", "trend", "damped",
                    "mean", "start", "changes", "changeIn", "family" }) c.remove(k);
            for (String k : new ArrayList<>(c.keySet()))
                if (k.endsWith("Prior") && !"interceptPrior".equals(k)) c.remove(k);
            // The form's keys are applied last, so they override anything left over from the spec.
            for (String k : s.keySet()) c.put(k, s.get(k));
            return c;
        };
        // Orders below 1 are clamped to 1, matching formKey.
        int order = Math.max(1, spec.optInt("order", 1));
        if ("counts".equals(model) || "changerate".equals(model)) {
            forms.add(new Object[] { "counts", "Count series",
                "A rate that wanders from step to step (a latent level on the log scale).",
                base.apply(new JSONObject().put("model", "counts")) });
            forms.add(new Object[] { "changeRate0", "Constant rate",
                "One rate throughout: no change (the baseline a change is weighed against).",
                base.apply(new JSONObject().put("model", "changeRate").put("changes", 0)) });
            for (int k = 1; k <= 3; k++)
                forms.add(new Object[] { "changeRate" + k, k == 1 ? "Change in rate" : k + " changes in rate",
                    "A rate that holds, then jumps " + (k == 1 ? "once" : k + " times") + " at unknown times.",
                    base.apply(new JSONObject().put("model", "changeRate").put("changes", k)) });
        } else if ("stochasticvolatility".equals(model) || "garch".equals(model)) {
            // volatility models are offered only against each other
            forms.add(new Object[] { "garch", "GARCH(1, 1)",
                "Volatility driven by the last surprise and the last volatility.",
                base.apply(new JSONObject().put("model", "garch")) });
            forms.add(new Object[] { "stochasticVolatility", "Stochastic volatility",
                "Volatility that wanders on its own (a latent log-variance).",
                base.apply(new JSONObject().put("model", "stochasticVolatility")) });
        } else if ("changepoint".equals(model)) {
            String cin = TimeSeriesBuilder.changeIn(spec);
            String what = "level".equals(cin) ? "level" : "variance".equals(cin) ? "spread" : "level and spread";
            for (int k = 0; k <= 3; k++) {
                forms.add(new Object[] { "change" + k,
                    k == 0 ? "No change" : (k == 1 ? "Change in " + what : k + " changes in " + what),
                    k == 0 ? "One level throughout: no change (the baseline a change is weighed against)."
                           : "The " + what + " changes " + (k == 1 ? "once" : k + " times") + " at unknown times.",
                    base.apply(new JSONObject().put("model", "changePoint").put("changes", k).put("changeIn", cin)) });
            }
        } else if ("proportions".equals(model)) {
            // proportions have no other forms; only their own model is offered
        } else {
            forms.add(new Object[] { "ar1", "AR(1)", "Each value pulled towards a long-run mean from the one before it (autoregression of order 1).",
                base.apply(new JSONObject().put("model", "ar").put("order", 1)) });
            forms.add(new Object[] { "ar2", "AR(2)", "Each value from the two before it: allows a cycle.",
                base.apply(new JSONObject().put("model", "ar").put("order", 2)) });
            if ("ar".equals(model) && order > 2)
                forms.add(new Object[] { "ar" + order, "AR(" + order + ")", "Each value from the " + order + " before it.",
                    base.apply(new JSONObject().put("model", "ar").put("order", order)) });
            forms.add(new Object[] { "arma11", "ARMA(1, 1)", "Each value from the one before it and the last surprise.",
                base.apply(new JSONObject().put("model", "arma").put("p", 1).put("q", 1)) });
            forms.add(new Object[] { "localLevel", "Local level", "A level that wanders as a random walk, seen through noise (the model behind simple exponential smoothing).",
                base.apply(new JSONObject().put("model", "localLevel")) });
            forms.add(new Object[] { "localTrend", "Local trend", "A level that moves by a slope which itself drifts (the model behind Holt's linear trend).",
                base.apply(new JSONObject().put("model", "localTrend")) });
            forms.add(new Object[] { "dampedTrend", "Damped trend", "A trend that fades out (damped-trend smoothing).",
                base.apply(new JSONObject().put("model", "dampedTrend")) });
            // a seasonal pattern is offered only where the model is seasonal
            // or the spec names a period
            if ("seasonal".equals(model) || spec.has("period")) {
                forms.add(new Object[] { "seasonalLevel", "Seasonal level", "A wandering level plus a seasonal pattern.",
                    base.apply(new JSONObject().put("model", "seasonal").put("trend", false)) });
                forms.add(new Object[] { "holtWinters", "Holt-Winters", "A trend plus a seasonal pattern (the model behind Holt-Winters smoothing).",
                    base.apply(new JSONObject().put("model", "seasonal").put("trend", true)) });
            }
        }
        // a spec none of the forms describes still gets offered: the current model
        // must always be a choice
        String own = formKey(spec);
        boolean found = false;
        // The forms are compared by formKey, not by id, so the current model is found whatever
        // name it was given.
        for (Object[] f : forms) if (formKey((JSONObject) f[3]).equals(own)) found = true;
        if (!found) {
            JSONObject s = new JSONObject(spec.toString());
            // The start is removed so the common start computed below applies to the current model
            // too.
            s.remove("start");
            forms.add(new Object[] { "own", TimeSeriesBuilder.title(spec), "This network's own model.", s });
        }
        // one start across the choices: the latest any of them needs
        int start = 0;
        for (Object[] f : forms) {
            JSONObject s = new JSONObject(((JSONObject) f[3]).toString());
            // The spec's explicit start is applied to each candidate before measuring, so a start
            // the user set still pushes the common start later.
            if (spec.has("start")) s.put("start", spec.get("start"));
            start = Math.max(start, TimeSeriesBuilder.firstExplained(s));
        }
        boolean sameStart = TimeSeriesBuilder.firstExplained(spec) == start;
        for (Object[] f : forms) {
            // This changes each form's spec in place; that is safe because base.apply and the
            // "own" branch each made a fresh copy.
            JSONObject s = ((JSONObject) f[3]).put("start", start);
            // a different start than the current spec's is not the current model
            boolean current = formKey(s).equals(own) && sameStart;
            out.put(new JSONObject().put("id", f[0]).put("label", f[1])
                .put("description", f[2]).put("spec", s).put("current", current).put("type", "model"));
        }
    }

    /** A key that is equal for two specs of the same model form. */
    static String formKey(JSONObject s) {
        String m = s.optString("model", "ar").toLowerCase();
        StringBuilder k = new StringBuilder(m);
        // AR orders are clamped to at least 1, the same as timeSeriesAlternatives, so an order of
        // 0 matches AR(1).
        if ("ar".equals(m)) k.append(":").append(Math.max(1, s.optInt("order", 1)));
        if ("var".equals(m)) k.append(":").append(TimeSeriesBuilder.varOrder(s));
        if ("changepoint".equals(m) || "changerate".equals(m)) k.append(":")
            .append(TimeSeriesBuilder.changes(s)).append(TimeSeriesBuilder.changeIn(s))
            .append(TimeSeriesBuilder.changePoisson(s));
        if (TimeSeriesBuilder.isArima(m)) k.append(":")
            .append(Arrays.toString(TimeSeriesBuilder.arimaOrders(s)))
            .append(TimeSeriesBuilder.arimaMean(s));
        if ("seasonal".equals(m))
            k.append(":").append(TimeSeriesBuilder.period(s))
             .append(TimeSeriesBuilder.hasTrend(s)).append(s.optBoolean("damped", false));
        // AR ignores the log scale in its key; every other model distinguishes a log-scale series.
        if (!"ar".equals(m) && TimeSeriesBuilder.logScale(s)) k.append(":log");
        return k.toString();
    }

    // -------------------------------------------------------------------
    //  Parameter alternatives: how the priors are declared.
    // -------------------------------------------------------------------

    /** The current pooling expressed in the shared vocabulary. */
    private static String pooling(JSONObject spec) {
        // Any pooling value other than perGroup, including a missing one, counts as pooled
        // whatever priorTreatment says.
        if (!"perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"))) return "pooled";
        return "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"))
            ? "hierarchical" : "separate";
    }

    /** The spec with every prior and pooling choice removed: the data the
     * forms alternate over. */
    private static JSONObject base(JSONObject spec) {
        JSONObject b = new JSONObject(spec.toString());
        // This strips pooling and every prior key, leaving the data and the other options. predict
        // is removed too, so the pooling offers carry no prediction.
        for (String k : new String[] { "pooling", "priorTreatment", "priorParam",
                "alpha", "beta", "mean", "concentration", "spread", "alphaPrior", "betaPrior",
                "meanPrior", "concentrationPrior", "strength", "strengthPrior", "spreadPrior",
                "predict" }) b.remove(k);
        return b;
    }

    static final String DEFAULT_NORMAL_MEAN_PRIOR = "Normal(0.0, 1000.0)";
    static final String DEFAULT_NORMAL_BETWEEN_SD_PRIOR = "Uniform(0.0, 100.0)";
    private static final double DEFAULT_NORMAL_MEAN_VARIANCE = 1000.0;

    /**
     * The mean and standard deviation of a {@code Normal(mean, variance)} or
     * {@code Uniform(lower, upper)} prior; {@code {0, sqrt(1000)}} when the
     * expression is neither or is degenerate.
     */
    public static double[] meanSdOf(String expr) {
        // The pattern matches only a bare Normal(a, b) or Uniform(a, b) with numeric arguments;
        // anything else, including a Beta or a prior with named parameters, falls through to the
        // default {0, sqrt(1000)}.
        Matcher m = Pattern
            .compile("^\\s*(Normal|Uniform)\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)\\s*$")
            .matcher(expr == null ? "" : expr);
        if (m.find()) {
            // The character class also admits strings such as "1e" or "+-", and parseDouble throws
            // NumberFormatException on them rather than falling back to the default.
            double a = Double.parseDouble(m.group(2));
            double b = Double.parseDouble(m.group(3));
            // Normal is stated as (mean, variance), so the SD is the square root of the second
            // argument: Normal(0.0, 4.0) gives {0, 2}.
            if ("Normal".equals(m.group(1)) && b > 0) return new double[] {a, Math.sqrt(b)};
            // A Uniform's mean is its midpoint and its SD is the width over sqrt(12): Uniform(0.0,
            // 10.0) gives {5, about 2.887}.
            if ("Uniform".equals(m.group(1)) && b > a) return new double[] {(a + b) / 2,
                (b - a) / Math.sqrt(12)};
        }
        return new double[] {0, Math.sqrt(DEFAULT_NORMAL_MEAN_VARIANCE)};
    }

    /** A Normal's base with its between-group parameters removed as well. */
    private static JSONObject normalBase(JSONObject spec) {
        JSONObject b = base(spec);
        for (String k : new String[] { "betweenSd", "betweenSdPrior", "betweenSpread" }) b.remove(k);
        return b;
    }

    private static JSONObject normalPriorOf(JSONObject spec) {
        JSONObject p = new JSONObject();
        for (String k : new String[] { "meanPrior", "betweenSdPrior", "betweenSpread" })
            if (spec.has(k)) p.put(k, spec.get(k));
        return p;
    }

    /** The learned-prior keys of a rate model that the spec states. */
    private static JSONObject rateLearnedPriorOf(JSONObject spec) {
        JSONObject p = new JSONObject();
        for (String k : new String[] { "meanPrior", "spreadPrior", "strengthPrior" }) {
            if (spec.has(k)) p.put(k, spec.get(k));
        }
        return p;
    }

    private static JSONObject priorOf(JSONObject spec) {
        JSONObject p = new JSONObject();
        for (String k : new String[] { "priorParam", "alpha", "beta", "mean", "concentration",
                "alphaPrior", "betaPrior", "meanPrior", "concentrationPrior", "spread", "spreadPrior" }) {
            if (spec.has(k)) p.put(k, spec.get(k));
        }
        return p;
    }

    private static JSONObject alt(String id, String label, String description, JSONObject spec,
            JSONObject prior, String now) {
        // The prior's keys are written into the spec passed in, which is changed in place. Callers
        // therefore pass a fresh copy for every alternative.
        for (String k : prior.keySet()) spec.put(k, prior.get(k));
        return new JSONObject().put("id", id).put("label", label)
            .put("description", description).put("spec", spec).put("current", id.equals(now));
    }
}
