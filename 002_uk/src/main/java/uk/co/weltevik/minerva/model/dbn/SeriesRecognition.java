/*
 * Decides whether a dynamic-network step carrying a fromSeries tag is the step its time-series
 * spec would build, and if so runs it as the series rather than as a step. classification and
 * edited rebuild the reference step from the tag's spec through regenerate and diff the nodes.
 * Horizon, time-table and static-prior differences are kept as accepted edits; any other
 * difference rejects the step with a reason. calculate rebinds the spec to the step with specOf
 * and propagates the series network on the particle engine. It then feeds the parameter draws to
 * the time-series analysis and reshapes the analysis's quantile paths into per-node results over
 * the data plus the horizon. The adapted list and priorOverrides map that edited fills are passed
 * on to calculate, which reads them but does not change them.
 */
package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.SeriesStep;

/**
 * Recognition of steps built by a time-series construct: such a step is the
 * construct's series model, so its query can be run as the series instead.
 */
public final class SeriesRecognition {
    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private SeriesRecognition() {
    }

    /**
     * Master switch: {@code -Dagena.seriesrecognition.off=true} disables
     * series recognition.
     */
    static final boolean ON = !Boolean.getBoolean("weltevik.seriesrecognition.off");

    /** One sentence describing how the step is recognised and calculated. */
    static String describe(JSONObject fs, List<String> adapted, boolean done) {
        // The edits are named only when there are some; e.g. adapted ["the horizon"] gives "...
        // with edits the series takes (the horizon)", and several edits are joined with
        // semicolons.
        String head = adapted.isEmpty()
            ? "unedited step of a " + fs.optString("model") + " series"
            : "step of a " + fs.optString("model") + " series, with edits the series takes ("
            + String.join("; ", adapted) + ")";
        // done is false when the step is only classified and true when it comes from calculate,
        // which turns "when run" into a claim about the finished run.
        return head + (done ? ": calculated as the series, not as a step"
            : ": calculated as the series when run, not as a step");
    }

    /** Classifies a step tagged fromSeries; null when untagged or recognition is off. */
    static JSONObject classification(JSONObject step) {
        // An absent or non-object fromSeries tag gives null, and so does the switch being off, so
        // callers treat the step as ordinary.
        JSONObject fs = step.optJSONObject("fromSeries");
        if (fs == null || !ON) {
            return null;
        }
        List<String> adapted = new ArrayList<String>();
        // A throwaway overrides map is passed because classification needs only the verdict and
        // the list of accepted edits.
        String why = edited(step, fs, adapted, new HashMap<String, String>());
        // A non-null reason still returns an object, but it holds only a recognition sentence and
        // no class or route, so the step is reported as tagged yet run normally.
        if (why != null) {
            return new JSONObject().put("recognition",
                "from a " + fs.optString("model") + " series, not run as one: " + why);
        }
        // class and route both set to "series" mark the step for the series calculation.
        return new JSONObject()
            .put("class", "series").put("route", "series")
            .put("method", "the series' own calculation (the step is the series' model)")
            .put("recognition", describe(fs, adapted, false));
    }

    /** Null when the step IS the series' own regenerated step, else the reason. */
    static String edited(JSONObject step, JSONObject fs) {
        // A fresh list and map discard the accepted edits and prior overrides, leaving only the
        // verdict.
        return edited(step, fs, new ArrayList<String>(), new HashMap<String, String>());
    }

    /**
     * Diffs the step node by node against the series' own regenerated step.
     * Null when it matches up to edits the series takes (listed in adapted; a
     * static node whose prior alone changed goes to priorOverrides), else the
     * reason it is not the series.
     */
    static String edited(JSONObject step, JSONObject fs, List<String> adapted, Map<String, String> priorOverrides) {
        // Any runtime failure while rebuilding or reading the nodes becomes a reason in the catch
        // below instead of propagating, so a malformed tag makes the step ordinary.
        try {
            JSONObject spec = fs.optJSONObject("spec");
            if (spec == null) {
                return "the fromSeries tag has no spec";
            }
            JSONObject ref = regenerate(spec);
            if (ref == null) {
                return "the series' own step could not be rebuilt";
            }
            // Both node arrays are indexed by id; getJSONArray throws when either step has no
            // nodes array, and that lands in the catch.
            Map<String, JSONObject> given = byId(step.getJSONArray("nodes"));
            Map<String, JSONObject> want = byId(ref.getJSONArray("nodes"));
            // Missing nodes are checked before added ones. Both maps are HashMaps, so when several
            // nodes differ, which one the reason names is not fixed.
            for (String id : want.keySet()) {
                if (!given.containsKey(id)) {
                    return "the node " + id + " is missing";
                }
            }
            for (String id : given.keySet()) {
                if (!want.containsKey(id)) {
                    return "the node " + id + " was added";
                }
            }
            // Each listed field is compared as its JSON text, so a number 1 and a string "1"
            // differ. A field present on one side only also counts as a change.
            String[] keys = {"role", "expression", "initial", "expressions",
                "partitions", "states", "probabilities", "nodeType", "fromPrior"};
            List<String> priors = new ArrayList<String>();
            for (String id : want.keySet()) {
                JSONObject g = given.get(id);
                JSONObject w = want.get(id);
                // The role defaults to dynamic when absent, the same default calculate uses when
                // it lists unavailable nodes.
                boolean isStatic = "static".equals(w.optString("role", "dynamic"));
                for (String k : keys) {
                    String gv = g.has(k) ? g.get(k).toString() : null;
                    String wv = w.has(k) ? w.get(k).toString() : null;
                    boolean same = (gv == null) ? (wv == null) : gv.equals(wv);
                    if (!same) {
                        // Only a static node's expression may differ, and only while the step
                        // still has one. Any other change, including a removed expression, rejects
                        // the step.
                        if (!isStatic || !"expression".equals(k) || gv == null) {
                            return "the node " + id + "'s " + k + " changed";
                        }
                        // Under model "ar", or no model at all, even a prior change rejects the
                        // step: a static node b0 with a different expression gives the
                        // prior-changed reason there, while under "locallevel" it is accepted as
                        // an override.
                        if ("ar".equalsIgnoreCase(spec.optString("model", "ar"))) {
                            return "the node " + id + "'s prior changed (an"
                                + " autoregression's priors are the series' own)";
                        }
                        // The step's own expression becomes the override, keyed by node id, for
                        // specOf to write into the spec.
                        priors.add(id);
                        priorOverrides.put(id, gv);
                    }
                }
            }
            // Sorting makes the message independent of map order; e.g. overrides on b_lag1 and b0
            // give "the priors of b0, b_lag1".
            Collections.sort(priors);
            if (!priors.isEmpty()) {
                adapted.add("the " + (priors.size() == 1 ? "prior of " : "priors of ")
                    + String.join(", ", priors));
            }
            // Horizon and table differences never reject the step. A missing horizon counts as 0
            // on both sides, and tables are compared as whole JSON text, so a table absent on both
            // sides reads "null" for each.
            if (step.optInt("horizon", 0) != ref.optInt("horizon", 0)) {
                adapted.add("the horizon");
            }
            String gt = String.valueOf(step.optJSONObject("table"));
            String wt = String.valueOf(ref.optJSONObject("table"));
            if (!gt.equals(wt)) {
                adapted.add("the time table");
            }
            // Null means the step is recognised, though adapted may still hold edits.
            return null;
        } catch (RuntimeException ex) {
            return "the series' own step could not be rebuilt: " + ex.getMessage();
        }
    }

    /** Rebuilds the series' own step from its spec through the step builder. */
    static JSONObject regenerate(JSONObject spec) {
        // The construct's dynamic network is wrapped as a one-network document with its data table
        // and empty links and data sets, then built for that network's id.
        JSONObject dn = SeriesStep.dynamicNetwork(spec, null);
        JSONObject wrap = new JSONObject()
            .put("networks", new JSONArray().put(dn.getJSONObject("network")))
            .put("links", new JSONArray())
            .put("dataTables", new JSONArray().put(dn.getJSONObject("dataTable")))
            .put("dataSets", new JSONArray());
        DbnStepBuilder.Build b = DbnStepBuilder.build(wrap,
            dn.getJSONObject("network").getString("id"), null);
        // Whatever the builder puts in step is returned, null included, and edited reports null as
        // a step that could not be rebuilt.
        return b.step;
    }

    /**
     * The series' own spec rebound to the step: the step's table as the
     * observed series, the step's own horizon, and the overridden priors.
     */
    static JSONObject specOf(JSONObject step, JSONObject fs, Map<String, String> priorOverrides) {
        // The spec is copied through its JSON text, so the puts below leave the tag's own spec
        // untouched.
        JSONObject spec = new JSONObject(fs.getJSONObject("spec").toString());
        JSONObject table = step.optJSONObject("table");
        // Without a rows array the spec keeps its own series.
        if (table != null && table.optJSONArray("rows") != null) {
            JSONArray cols = table.optJSONArray("columns");
            JSONArray rows = table.getJSONArray("rows");
            // The last column named y wins, and with no y column a single-column table uses that
            // column. Columns ["t","y"] give index 1 and ["value"] gives 0, while ["t","value"]
            // finds none and leaves the series alone.
            int yi = -1;
            if (cols != null) {
                for (int i = 0; i < cols.length(); i++) {
                    if ("y".equals(cols.optString(i))) {
                        yi = i;
                    }
                }
            }
            if (yi < 0 && cols != null && cols.length() == 1) {
                yi = 0;
            }
            if (yi >= 0) {
                JSONArray series = new JSONArray();
                for (int t = 0; t < rows.length(); t++) {
                    JSONArray row = rows.optJSONArray(t);
                    // A short or non-array row gives a null y, so 40 rows always yield 40 series
                    // points, with gaps kept as JSON null.
                    Object v = row != null && yi < row.length() ? row.opt(yi) : null;
                    series.put(new JSONObject().put("y",
                        v == null || JSONObject.NULL.equals(v) ? JSONObject.NULL : v));
                }
                spec.put("series", series);
            }
        }
        // The step's horizon wins, then the spec's, then 0.
        spec.put("horizon", step.optInt("horizon", spec.optInt("horizon", 0)));
        // Each prior override is written under the key the series builder uses for that node's
        // prior, so the rebuilt network carries the step's edited priors.
        for (Map.Entry<String, String> e : priorOverrides.entrySet()) {
            spec.put(uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.priorKey(
                e.getKey()), e.getValue());
        }
        return spec;
    }

    /** The expression of the step's node with the given id, or empty. */
    private static String priorOfStatic(JSONObject step, String id) {
        // The first node with a matching id wins; no nodes array or no match gives an empty
        // string.
        JSONArray ns = step.optJSONArray("nodes");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            if (id.equals(ns.getJSONObject(i).optString("id"))) {
                return ns.getJSONObject(i).optString("expression", "");
            }
        }
        return "";
    }

    /**
     * A node without an id lands under the empty string, and a repeated id keeps the later node.
     */
    private static Map<String, JSONObject> byId(JSONArray ns) {
        Map<String, JSONObject> out = new HashMap<String, JSONObject>();
        for (int i = 0; i < ns.length(); i++) {
            out.put(ns.getJSONObject(i).optString("id"), ns.getJSONObject(i));
        }
        return out;
    }

    /**
     * Runs a recognised step as the series: the series' model on the particle
     * engine, the series analysis's paths per node, the parameters' draws and
     * the log-evidence.
     */
    static JSONObject calculate(JSONObject step, JSONObject fs, JSONObject o, long seed) throws Exception {
        // With no accepted edits or prior overrides, the step runs as the unedited series and its
        // recognition sentence names no edits.
        return calculate(step, fs, o, seed, new ArrayList<String>(),
            new HashMap<String, String>());
    }

    /**
     * Works in a fixed order: rebind the spec, build and propagate the series network, collect the
     * parameter draws by name, and ask the analysis for its fan. Then it assembles y, the latent
     * node, the slope, the residual, the placeholders, the parameters and the log-evidence. A
     * failed propagation or analysis throws instead of returning a partial result.
     */
    static JSONObject calculate(JSONObject step, JSONObject fs, JSONObject o,
            long seed, List<String> adapted, Map<String, String> priorOverrides) throws Exception {
        JSONObject spec = specOf(step, fs, priorOverrides);
        String model = spec.optString("model", "ar").toLowerCase();
        int h = spec.optInt("horizon", 0);
        // T is the table's row count and L adds the horizon, e.g. 40 rows and horizon 5 give 45
        // steps; every path built below has exactly L entries. A step without a table throws here.
        int T = step.getJSONObject("table").getJSONArray("rows").length();
        int L = T + h;
        // Timing starts before the build, so ms covers building, propagation and the analysis but
        // not the assembly that follows.
        long t0 = System.nanoTime();
        JSONObject sub = uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.build(spec);
        uk.co.weltevik.minerva.model.Model m = uk.co.weltevik.minerva.model.constructs.SubgraphModel.load(sub);
        uk.co.weltevik.minerva.model.extendedbn.ExtendedBN bn = m.getExtendedBNAtIndex(0);
        // The particle settings are fixed before propagating: automatic sizing off, a count from
        // the seriesParticles option (1000 by default), the caller's seed, a zero target standard
        // error and no sharpening.
        int count = o.optInt("seriesParticles", 1000);
        m.setParticleAutoCount(false);
        m.setParticleCount(count);
        m.setParticleSeed(seed);
        m.setParticleTargetSe(0.0);
        m.setParticleSharpen(null);
        m.propagateDDAlgorithm(null, null, uk.co.weltevik.minerva.model.Model.PropagationFlag.USE_PARTICLE_ENGINE);
        // A failed propagation aborts here, before any draws are read.
        if (!m.isLastPropagationSuccessful()) {
            throw new IllegalStateException("the series' network did not calculate");
        }
        java.util.Map<String, double[]> samples = new HashMap<String, double[]>();
        List<uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.Param> params;
        // For an autoregression, the reported parameter names are mapped onto the network's node
        // ids instead of coming from params(spec).
        if ("ar".equals(model)) {
            params = new ArrayList<uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.Param>();
            JSONObject g = uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.regressionSpec(spec);
            boolean intercept = g.optBoolean("intercept", true);
            boolean precision = "precision".equalsIgnoreCase(g.optString("spreadForm", "sd"));
            // An order below 1 is raised to 1, so at least one lag is always mapped.
            int order = Math.max(1, spec.optInt("order", 1));
            // Insertion order fixes the order of params. With an intercept, order 2 and an sd
            // spread the map is c→b0, phi1→b_lag1, phi2→b_lag2, tau→sigma.
            java.util.LinkedHashMap<String, String> map = new java.util.LinkedHashMap<String, String>();
            if (intercept) {
                map.put("c", "b0");
            }
            for (int i = 1; i <= order; i++) {
                map.put("phi" + i, "b_lag" + i);
            }
            map.put("tau", precision ? "sigma_prec" : "sigma");
            for (Map.Entry<String, String> e : map.entrySet()) {
                uk.co.weltevik.minerva.model.extendedbn.ExtendedNode n
                    = bn.getExtendedNodeWithUniqueIdentifier(e.getValue());
                double[] v = n == null ? null
                    : m.getParticleSampleValues(bn.getId(), 0, n.getId());
                // A node absent from the network, or one with no draws, is skipped and so gets no
                // parameter entry.
                if (v == null) {
                    continue;
                }
                // tau is reported as a precision, so standard-deviation draws become 1/σ², e.g. σ
                // = 0.5 gives 4; precision draws pass through unchanged.
                if ("tau".equals(e.getKey()) && !precision) {
                    double[] t = new double[v.length];
                    for (int i = 0; i < v.length; i++) {
                        t[i] = 1.0 / (v[i] * v[i]);
                    }
                    v = t;
                }
                samples.put(e.getKey(), v);

                // a parameter reports its node's declared prior beside the posterior
                params.add(new uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.Param(
                    e.getKey(), priorOfStatic(step, e.getKey()),
                    "tau".equals(e.getKey()) ? "pos" : "real", Double.NaN));
                // The raw draws are also stored under the node id, so the analysis can look them
                // up by either name; for tau this keeps the untransformed sigma draws beside the
                // precision.
                samples.put(e.getValue(), m.getParticleSampleValues(bn.getId(), 0, n.getId()));
            }
            // Both spread nodes are looked up whatever the spreadForm, and whichever the network
            // has is stored under its own id.
            for (String own : new String[] {"sigma", "sigma_prec"}) {
                uk.co.weltevik.minerva.model.extendedbn.ExtendedNode n
                    = bn.getExtendedNodeWithUniqueIdentifier(own);
                double[] v = n == null ? null : m.getParticleSampleValues(bn.getId(), 0, n.getId());
                if (v != null) {
                    samples.put(own, v);
                }
            }
        } else {
            // Other models take their parameter list from the series builder and read each
            // parameter's draws from the node of the same name.
            params = uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.params(spec);
            for (uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.Param p : params) {
                uk.co.weltevik.minerva.model.extendedbn.ExtendedNode n
                    = bn.getExtendedNodeWithUniqueIdentifier(p.name);
                double[] v = n == null ? null
                    : m.getParticleSampleValues(bn.getId(), 0, n.getId());
                if (v != null) {
                    samples.put(p.name, v);
                }
            }
        }
        // The analysis pulls draws by name through samples::get, which answers null for any name
        // not collected above.
        JSONObject fan = uk.co.weltevik.minerva.model.hypothesis.TimeSeriesAnalysis.fan(
            new JSONObject().put("analysis", "timeSeries").put("spec", spec), samples::get);
        // An error in the fan is thrown, so no partial result is returned.
        if (fan.has("error")) {
            throw new IllegalStateException(fan.getString("error"));
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        // ---- the step's nodes with their series-calculated paths ----
        JSONObject nodes = new JSONObject();
        JSONArray observed = fan.getJSONArray("observed");
        // Forecast rows are indexed from the end of the data, at t − T.
        JSONArray fq = fan.optJSONArray("forecast");
        // Where a mean or sd array is present, it takes precedence over the value read from the
        // band.
        double[] fMean = doubles(fan.optJSONArray("forecastMean"));
        double[] fSd = doubles(fan.optJSONArray("forecastSd"));
        boolean smoothedExact = fan.optBoolean("smoothedExact", false);
        boolean forecastExact = fan.optBoolean("forecastExact", false);
        List<String> sampled = new ArrayList<String>();
        List<String> exactGiven = new ArrayList<String>();
        JSONArray mean = new JSONArray();
        JSONArray sd = new JSONArray();
        JSONArray bands = new JSONArray();
        JSONArray obsFlags = new JSONArray();
        // Each step takes the first case that applies. An observed value gives a flat band with
        // zero sd. A forecast row past the data gives its mean and sd, or else the band's entry at
        // index 2 and the spread from its first to its fifth entry over a fixed divisor. Anything
        // else uses the one-step path.
        for (int t = 0; t < L; t++) {
            if (t < T && !observed.isNull(t)) {
                double v = observed.getDouble(t);
                mean.put(v);
                sd.put(0.0);
                bands.put(repeat(v));
                obsFlags.put(true);
            } else if (t >= T && fq != null && (t - T) < fq.length() && !fq.isNull(t - T)) {
                JSONArray q = fq.getJSONArray(t - T);
                mean.put(fMean != null && (t - T) < fMean.length ? fMean[t - T] : q.getDouble(2));
                sd.put(fSd != null && (t - T) < fSd.length ? fSd[t - T] : (q.getDouble(4) - q.getDouble(0)) / 3.2897);
                bands.put(q);
                obsFlags.put(false);
            } else {
                // neither observed nor forecast: the one-step path
                JSONArray q = fan.getJSONArray("oneStep").optJSONArray(Math.min(t, T - 1));
                double[] om = doubles(fan.optJSONArray("oneStepMean"));
                double[] os = doubles(fan.optJSONArray("oneStepSd"));
                mean.put(om != null && t < om.length ? om[t]
                    : (q == null ? 0.0 : q.getDouble(2)));
                // Without one-step sds the sd is zero, and without a band the band is flat at
                // zero.
                sd.put(os != null && t < os.length ? os[t] : 0.0);
                bands.put(q == null ? repeat(0.0) : q);
                obsFlags.put(false);
            }
        }
        // y is marked sampled unless the analysis says its forecast is exact.
        JSONObject yn = new JSONObject()
            .put("observed", obsFlags)
            .put("sampled", !forecastExact)
            .put("mean", mean).put("sd", sd).put("bands", bands);
        // The PIT is padded with nulls to L, and observedValues repeats the observed means, so
        // both line up step by step with mean.
        if (fan.has("pit")) {
            JSONArray pit = fan.getJSONArray("pit");
            JSONArray values = new JSONArray();
            for (int t = 0; t < L; t++) {
                values.put(t < pit.length() ? pit.opt(t) : JSONObject.NULL);
            }
            yn.put("pit", values);
            // the observed values beside the PIT, null where unobserved
            JSONArray ov = new JSONArray();
            for (int t = 0; t < L; t++) {
                ov.put(obsFlags.optBoolean(t, false) ? Double.valueOf(mean.getDouble(t)) : JSONObject.NULL);
            }
            yn.put("observedValues", ov);
        }
        nodes.put("y", yn);
        (forecastExact ? exactGiven : sampled).add("y");
        String latentId = null;
        JSONArray latBands = null;
        double[] latMean = null, latSd = null;
        boolean latExact = false;
        // Only these models set a latent node; any other leaves latentId null, and hidden Markov
        // output becomes a separate regime node instead.
        switch (model) {
        case "locallevel":
        case "localtrend":
            latentId = "level";
            latBands = fan.optJSONArray("smoothed");
            latMean = doubles(fan.optJSONArray("smoothedMean"));
            latSd = doubles(fan.optJSONArray("smoothedSd"));
            latExact = smoothedExact;
            break;
        case "garch": {
            latentId = "h";
            // the volatility quantiles, squared into variance quantiles
            JSONArray vq = fan.optJSONArray("volatility");
            if (vq != null) {
                latBands = new JSONArray();
                // A volatility quantile of 0.2, for example, becomes a variance quantile of 0.04.
                for (int t = 0; t < vq.length(); t++) {
                    JSONArray q = vq.getJSONArray(t);
                    JSONArray sq = new JSONArray();
                    for (int i = 0; i < q.length(); i++) {
                        sq.put(q.getDouble(i) * q.getDouble(i));
                    }
                    latBands.put(sq);
                }
            }
            latMean = doubles(fan.optJSONArray("varianceMean"));
            latSd = doubles(fan.optJSONArray("varianceSd"));
            latExact = fan.optBoolean("volatilityExact", false);
            break; }
        case "stochasticvolatility":
            // the log-variance path, else the volatility
            latentId = "x";
            latBands = fan.optJSONArray("logVariance");
            latMean = doubles(fan.optJSONArray("logVarianceMean"));
            latSd = doubles(fan.optJSONArray("logVarianceSd"));
            // The log-variance path is never treated as exact.
            latExact = false;
            if (latBands == null) {
                latBands = fan.optJSONArray("volatility");
                latMean = doubles(fan.optJSONArray("latentMean"));
                latSd = doubles(fan.optJSONArray("latentSd"));
            }
            break;

            case "hiddenmarkov": {
                // the regime probabilities per step, the last carried over the tail
                JSONArray rp = fan.optJSONArray("regimes");
                if (rp != null) {
                    JSONArray probs = new JSONArray();
                    JSONArray states = new JSONArray();
                    // State names run from "1" to K, with K taken from the first row's length, so
                    // the regimes array must hold at least one row.
                    int K = rp.getJSONArray(0).length();
                    for (int k = 1; k <= K; k++) {
                        states.put(String.valueOf(k));
                    }
                    for (int t = 0; t < L; t++) {
                        probs.put(t < rp.length() ? rp.getJSONArray(t)
                            : rp.getJSONArray(rp.length() - 1));
                    }
                    // Regime probabilities are reported as exact, and the regime node is not
                    // marked fixed.
                    nodes.put("regime", new JSONObject()
                        .put("states", states).put("probabilities", probs)
                        .put("sampled", false).put("fixed", false));
                    exactGiven.add("regime");
                }
                break;
            }

        default:
            break;
        }
        // The series' own forecast of the latent node, where the analysis
        // carries one.
        JSONArray sfq = null;
        double[] sfMean = null, sfSd = null;
        boolean expectedVariance = false;
        // Only these three models carry a forecast of their own latent node; for them the latent
        // tail comes from it rather than from the value forecast.
        if ("locallevel".equals(model) || "localtrend".equals(model)) {
            // the signal forecast
            sfq = fan.optJSONArray("signalForecast");
            sfMean = doubles(fan.optJSONArray("signalForecastMean"));
            sfSd = doubles(fan.optJSONArray("signalForecastSd"));
        } else if ("garch".equals(model)) {
            // the variance forecast
            sfq = fan.optJSONArray("varianceForecast");
            sfMean = doubles(fan.optJSONArray("varianceForecastMean"));
            sfSd = doubles(fan.optJSONArray("varianceForecastSd"));
            // The expected-variance flag is raised only when the variance forecast is present.
            expectedVariance = sfq != null;
        } else if ("stochasticvolatility".equals(model)) {
            // the log-variance forecast
            sfq = fan.optJSONArray("logVarianceForecast");
            sfMean = doubles(fan.optJSONArray("logVarianceForecastMean"));
            sfSd = doubles(fan.optJSONArray("logVarianceForecastSd"));
        }
        boolean ownForecast = sfq != null;
        // Without latent bands, for an unlisted model or an analysis that gave none, no latent
        // node is added, and a dynamic step node of that id is later listed as unavailable.
        if (latentId != null && latBands != null) {
            JSONArray mean1 = new JSONArray();
            JSONArray sd1 = new JSONArray();
            JSONArray bands1 = new JSONArray();
            // Each step takes its own band if there is one. Otherwise it takes the latent's own
            // forecast past the data, then the value forecast past the data. Failing all of those,
            // it repeats the previous mean (0.0 at the start) with zero sd and a flat band.
            for (int t = 0; t < L; t++) {
                if (t < latBands.length() && !latBands.isNull(t)) {
                    JSONArray q = latBands.getJSONArray(t);
                    mean1.put(latMean != null && t < latMean.length ? latMean[t] : q.getDouble(2));
                    sd1.put(latSd != null && t < latSd.length ? latSd[t] : (q.getDouble(4) - q.getDouble(0)) / 3.2897);
                    bands1.put(q);
                } else if (ownForecast && (t - T) >= 0 && (t - T) < sfq.length() && !sfq.isNull(t - T)) {
                    JSONArray q = sfq.getJSONArray(t - T);
                    mean1.put(sfMean != null && (t - T) < sfMean.length ? sfMean[t - T] : q.getDouble(2));
                    sd1.put(sfSd != null && (t - T) < sfSd.length ? sfSd[t - T] : 0.0);
                    bands1.put(q);
                } else if (fq != null && (t - T) >= 0 && (t - T) < fq.length() && !fq.isNull(t - T)) {
                    // tail fallback: the value forecast
                    JSONArray q = fq.getJSONArray(t - T);
                    mean1.put(fMean != null && (t - T) < fMean.length ? fMean[t - T] : q.getDouble(2));
                    sd1.put(fSd != null && (t - T) < fSd.length ? fSd[t - T] : 0.0);
                    bands1.put(q);
                } else {
                    mean1.put(mean1.length() > 0 ? mean1.getDouble(mean1.length() - 1) : 0.0);
                    sd1.put(0.0);
                    bands1.put(repeat(mean1.getDouble(mean1.length() - 1)));
                }
            }
            // forecastIsValueForecast marks a tail that shows the value's forecast, true when
            // there is a horizon and the model has no latent forecast of its own.
            JSONObject rec = new JSONObject()
                .put("observed", false).put("sampled", !latExact)
                .put("mean", mean1).put("sd", sd1).put("bands", bands1)
                .put("forecastIsValueForecast", h > 0 && !ownForecast);
            if (expectedVariance && h > 0) {
                rec.put("forecastIsExpectedVariance", true);
            }
            JSONArray ftq = fan.optJSONArray("filtered");
            // Only the level of a local-level or local-trend model gets a filtered path.
            if (ftq != null && "level".equals(latentId)) {
                double[] ftMean = doubles(fan.optJSONArray("filteredMean"));
                double[] ftSd = doubles(fan.optJSONArray("filteredSd"));
                JSONArray fm = new JSONArray();
                JSONArray fsd = new JSONArray();
                JSONArray fb = new JSONArray();
                for (int t = 0; t < L; t++) {
                    if (t < ftq.length() && !ftq.isNull(t)) {
                        JSONArray q = ftq.getJSONArray(t);
                        fm.put(ftMean != null && t < ftMean.length ? ftMean[t] : q.getDouble(2));
                        fsd.put(ftSd != null && t < ftSd.length ? ftSd[t] : (q.getDouble(4) - q.getDouble(0)) / 3.2897);
                        fb.put(q);
                    } else if (t >= T) {
                        fm.put(mean1.get(t));
                        fsd.put(sd1.get(t));
                        fb.put(bands1.get(t));
                    } else {
                        // Within the data, a missing filtered band repeats the last filtered mean
                        // with zero sd.
                        fm.put(fm.length() > 0 ? fm.getDouble(fm.length() - 1) : 0.0);
                        fsd.put(0.0);
                        fb.put(repeat(fm.getDouble(fm.length() - 1)));
                    }
                }
                rec.put("filtered", new JSONObject().put("mean", fm).put("sd", fsd).put("bands", fb));
            }
            nodes.put(latentId, rec);
            (latExact ? exactGiven : sampled).add(latentId);
        }
        JSONArray slq = fan.optJSONArray("slope");
        // Only a local-trend model gets a slope node, and its exactness follows the smoothed
        // paths.
        if (slq != null && "localtrend".equals(model)) {
            JSONObject sn = path(slq, doubles(fan.optJSONArray("slopeMean")),
                doubles(fan.optJSONArray("slopeSd")), L);
            JSONArray fsq = fan.optJSONArray("slopeFiltered");
            if (fsq != null) {
                // the filtered slope stops at the data; the smoothed path
                // continues it over the tail
                JSONObject fl = path(fsq, doubles(fan.optJSONArray("slopeFilteredMean")),
                    doubles(fan.optJSONArray("slopeFilteredSd")), Math.min(T, L));
                // Only the steps from min(T, L) onward are copied, so the filtered slope also ends
                // with L entries.
                for (int t = Math.min(T, L); t < L; t++) {
                    fl.getJSONArray("mean").put(sn.getJSONArray("mean").get(t));
                    fl.getJSONArray("sd").put(sn.getJSONArray("sd").get(t));
                    fl.getJSONArray("bands").put(sn.getJSONArray("bands").get(t));
                }
                sn.put("filtered", fl);
            }
            nodes.put("slope", sn.put("observed", false).put("sampled", !smoothedExact));
            (smoothedExact ? exactGiven : sampled).add("slope");
        }
        // ---- e: the value less mu, through mu's draws ----
        if ("garch".equals(model) && samples.get("mu") != null && nodes.has("y")) {
            double[] mu = samples.get("mu");
            double[] wm = new double[mu.length];
            // All mu draws weigh the same, so its mean and sd are plain averages: E[mu], and the
            // root of E[mu²] − E[mu]² floored at zero.
            java.util.Arrays.fill(wm, 1.0 / mu.length);
            double muMean = 0, mu2 = 0;
            for (double v : mu) {
                muMean += v / mu.length;
                mu2 += v * v / mu.length;
            }
            double muSd = Math.sqrt(Math.max(mu2 - muMean * muMean, 0));
            double[] muQ = doubles(SeriesContinuation
                .weightedQuantiles(mu, wm, uk.co.weltevik.minerva.model.dbn.DbnResults.Q));
            JSONObject yNode = nodes.getJSONObject("y");
            JSONArray ym = yNode.getJSONArray("mean");
            JSONArray ysd = yNode.getJSONArray("sd");
            JSONArray yb = yNode.getJSONArray("bands");
            JSONArray yo = yNode.getJSONArray("observed");
            JSONArray em = new JSONArray();
            JSONArray esd = new JSONArray();
            JSONArray eb = new JSONArray();
            for (int t = 0; t < L; t++) {
                boolean obs = t < yo.length() && yo.optBoolean(t, false);
                JSONArray q = new JSONArray();
                if (obs) {
                    // observed y: the spread is mu's alone
                    double yt = ym.getDouble(t);
                    em.put(yt - muMean);
                    esd.put(muSd);
                    // Walking mu's quantiles backwards keeps the band in the order mu's bands had,
                    // because subtracting them from yt reverses that order.
                    for (int i = muQ.length - 1; i >= 0; i--) {
                        q.put(yt - muQ[i]);
                    }
                } else {
                    // unobserved y: its own bands shifted by mu's mean
                    em.put(ym.getDouble(t) - muMean);
                    // Here e keeps y's own sd unchanged.
                    esd.put(ysd.getDouble(t));
                    JSONArray yq = yb.getJSONArray(t);
                    for (int i = 0; i < yq.length(); i++) {
                        q.put(yq.getDouble(i) - muMean);
                    }
                }
                eb.put(q);
            }
            nodes.put("e", new JSONObject()
                .put("observed", false).put("sampled", !forecastExact)
                .put("mean", em).put("sd", esd).put("bands", eb)
                .put("forecastIsValueForecast", h > 0));
            (forecastExact ? exactGiven : sampled).add("e");
        }
        // ---- dynamic nodes of the step the analysis did not cover are named
        // as unavailable rather than left out
        JSONArray stepNodes = step.getJSONArray("nodes");
        // A dynamic node with no path yet gets a placeholder (an absent role counts as dynamic);
        // static nodes are not listed here.
        for (int i = 0; i < stepNodes.length(); i++) {
            JSONObject n = stepNodes.getJSONObject(i);
            String id = n.optString("id");
            if (!nodes.has(id) && "dynamic".equals(n.optString("role", "dynamic"))) {
                nodes.put(id, new JSONObject().put("observed", false)
                    .put("sampled", false)
                    .put("unavailable", "the series analysis does not expose this"
                        + " node's path yet; unroll the step to see it"));
            }
        }

            // ---- the parameters: equally weighted draws ----
            JSONObject parameters = new JSONObject();
            // A parameter with no draws is left out of the result.
            for (uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.Param p : params) {
                double[] v = samples.get(p.name);
                if (v == null) {
                    continue;
                }
                double[] w = new double[v.length];
                java.util.Arrays.fill(w, 1.0 / v.length);
                // For example, draws 1, 2, 3 give mean 2, E[x²] = 14/3 and sd √(2/3) ≈ 0.816.
                double m1 = 0, m2 = 0;
                for (double x : v) {
                    m1 += x / v.length;
                    m2 += x * x / v.length;
                }
                JSONObject po = new JSONObject().put("mean", m1)
                    .put("sd", Math.sqrt(Math.max(m2 - m1 * m1, 0)))
                    .put("bands", SeriesContinuation
                        .weightedQuantiles(v, w, uk.co.weltevik.minerva.model.dbn.DbnResults.Q))
                    .put("prior", p.prior);
                // The density is optional: a null result or a runtime exception leaves it out.
                try {
                    org.json.JSONArray dens = uk.co.weltevik.minerva.model.dbn.DbnResults.density(
                        w, v, new double[v.length]);
                    if (dens != null) {
                        po.put("density", dens);
                    }
                } catch (RuntimeException re) {
                }
                // Raw draws are included only when the caller's options set statics.
                if (o.optBoolean("statics", false)) {
                    po.put("draws", new JSONArray(v));
                }
                parameters.put(p.name, po);
            }
            // The exactness label follows the latent node when there is one, else the y forecast.
            String exact = latentId == null ? (forecastExact ? "exact given the particles" : "sampled")
                : (latExact ? "exact given the particles" : "sampled");
            JSONObject out = new JSONObject()
                .put("class", "series").put("route", "series")
                .put("exact", exact)
                .put("method", "recognised as the series' own " + fs.optString("model")
                    + " step: the collapsed series node on the particle engine (" + count
                    + " particles, the exact likelihood of the whole series) and the series analysis's "
                    + (latExact ? "exact" : "drawn") + " paths; " + ms + " ms")
                .put("recognition", describe(fs, adapted, true))
                .put("quantiles", new JSONArray(uk.co.weltevik.minerva.model.dbn.DbnResults.Q))
                .put("nodes", nodes)
                .put("steps", L)
                .put("sampled", new JSONArray(sampled))
                .put("exactGiven", new JSONArray(exactGiven))
                .put("parameters", parameters)
                .put("diagnostics", new JSONObject().put("particles", count).put("ms", ms)
                    .put("smoothedExact", smoothedExact)
                    .put("forecastExact", forecastExact));
        // The log-evidence: the series node's own, plus the start values'
        // evidence (for an autoregression, under a wide normal around the
        // series' mean).
        double lz = m.getParticleLogEvidence(bn.getId(), 0);
        double lse = m.getParticleLogEvidenceSe(bn.getId(), 0);
        // Outside autoregressions, the start evidence and count come from the analysis, NaN and 0
        // when it gives none.
        double sle = fan.optDouble("startLogEvidence", Double.NaN);
        int startValues = fan.optInt("startValues", 0);
        // For an autoregression, the first order values are scored under a normal with the series'
        // mean and 100 times its variance, e.g. an sd of 2 gives v0 = 400. Their log-densities are
        // added to the construct's evidence offset; a non-finite value, or zero variance, adds
        // nothing.
        if ("ar".equals(model)) {
            double[] yv = uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.values(spec);
            double[] msd = uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder.meanSd(yv);
            int order = Math.max(1, spec.optInt("order", 1));
            double evidenceSum = uk.co.weltevik.minerva.model.constructs.Constructs
                .evidenceOffset("timeSeries", spec);
            double v0 = 100.0 * msd[1] * msd[1];
            // With fewer values than the order, only the values there are get scored, and
            // startValues counts them.
            for (int t = 0; t < Math.min(order, yv.length); t++) {
                if (Double.isFinite(yv[t]) && v0 > 0) {
                    evidenceSum += -0.5 * Math.log(2 * Math.PI * v0) - 0.5 * (yv[t] - msd[0]) * (yv[t] - msd[0]) / v0;
                }
            }
            sle = evidenceSum;
            startValues = Math.min(order, yv.length);
        }
        // A non-finite series evidence leaves every evidence field out; otherwise the total adds
        // the start evidence only when that is finite.
        if (Double.isFinite(lz)) {
            out.put("logEvidence", Double.isFinite(sle) ? lz + sle : lz)
                .put("seriesLogEvidence", lz);
            if (Double.isFinite(sle)) {
                out.put("startLogEvidence", sle).put("startValues", startValues);
            }
        }
        if (Double.isFinite(lse)) {
            out.put("logEvidenceSe", lse);
        }
        return out;
    }

    /**
     * Missing or null rows past the band repeat the last mean (0.0 at the start) with zero sd and
     * a flat band. The sd fallback uses the same first-to-fifth-entry spread over a fixed divisor
     * as calculate.
     */
    private static JSONObject path(JSONArray q, double[] mean, double[] sd, int L) {
        JSONArray m = new JSONArray();
        JSONArray s = new JSONArray();
        JSONArray b = new JSONArray();
        for (int t = 0; t < L; t++) {
            if (t < q.length() && !q.isNull(t)) {
                JSONArray row = q.getJSONArray(t);
                m.put(mean != null && t < mean.length ? mean[t] : row.getDouble(2));
                s.put(sd != null && t < sd.length ? sd[t] : (row.getDouble(4) - row.getDouble(0)) / 3.2897);
                b.put(row);
            } else {
                double last = m.length() > 0 ? m.getDouble(m.length() - 1) : 0.0;
                m.put(last);
                s.put(0.0);
                b.put(repeat(last));
            }
        }
        return new JSONObject().put("mean", m).put("sd", s).put("bands", b);
    }

    /**
     * Null stays null so callers can tell an absent array from an empty one; entries that are not
     * numbers become NaN.
     */
    private static double[] doubles(JSONArray a) {
        if (a == null) {
            return null;
        }
        double[] out = new double[a.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.optDouble(i, Double.NaN);
        }
        return out;
    }

    /**
     * Puts one copy of the value per quantile level in DbnResults.Q, giving a zero-width band for
     * a value known exactly.
     */
    private static JSONArray repeat(double v) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < uk.co.weltevik.minerva.model.dbn.DbnResults.Q.length; i++) {
            a.put(v);
        }
        return a;
    }
}
