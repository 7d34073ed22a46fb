package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.DbnUnroller;
import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;
import uk.co.weltevik.minerva.model.particle.SeriesModels;

/**
 * The DBN routing layer: decides which class a graph belongs to and runs that calculation,
 * so a person building a DBN never has to choose an engine. Given a DBN it
 * <ol>
 *   <li>classifies it, so the calculation matching its complexity can be chosen;</li>
 *   <li>runs that calculation and assembles the results into one outcome: per-node results,
 *       a route and calculation label (exact or sampled), and a class label.</li>
 * </ol>
 */
public final class DbnEngine {

    private DbnEngine() {
    }

    /**
     * Calculate a DBN: route it, run the matching calculation, and return the uniform result
     * structure, per-node results, a calculation label, and a class label.
     *
     * @param step    the flattened DBN step
     * @param options optional settings (seed, unroll, particles, parameter draws and the like); may be null
     */
    public static JSONObject calculate(JSONObject step, JSONObject options) {
        JSONObject o = options == null ? new JSONObject() : options;
        // The step is kept as given before materialisation, because the unroll route unrolls the
        // original step.
        JSONObject given = step;
        // The calculation runs on the materialised discrete tables; the unroller keeps the step as given.
        step = DiscreteTables.materialise(step);
        long seed = o.optLong("seed", 1L);

        // Unrolling returns before any classification and carries no class, method or exact label.
        if (o.optBoolean("unroll", false)) {
            JSONObject u = DbnUnroller.unroll(given);
            return new JSONObject().put("route", "unrolled")
                    .put("subgraph", u.getJSONObject("subgraph"))
                    .put("observations", u.getJSONArray("observations"));
        }

        // A step built from a series model runs as that series' own calculation when recognition is on
        // and the series is recognised; otherwise the reason is recorded and the step runs as a DBN.
        JSONObject fs = step.optJSONObject("fromSeries");
        String notRecognised = null;
        // `notRecognised` can become non-null only inside this block, where `fs` is non-null. The
        // later `fs.optString` is therefore reached only with a series present.
        if (fs != null && SeriesRecognition.ON) {
            List<String> adapted = new ArrayList<>();
            Map<String, String> priorOverrides = new HashMap<>();
            notRecognised = SeriesRecognition.edited(step, fs, adapted, priorOverrides);
            if (notRecognised == null) {
                try {
                    return SeriesRecognition.calculate(step, fs, o, seed, adapted, priorOverrides);
                } catch (Exception e) {
                    // The series' own calculation could not run, so the step records why and is run as a
                    // step instead of failing the whole model.
                    notRecognised = "the series' own calculation failed (" + e.getMessage() + "); run as a step";
                }
            }
        }

        JSONObject cls = DbnRouter.classify(step);
        String c = cls.getString("class");
        JSONObject out = new JSONObject().put("class", c).put("method", cls.optString("method"));
        if (cls.has("reason")) {
            out.put("reason", cls.getString("reason"));
        }
        // A recognition failure does not stop the calculation. The step is still classified and
        // run below, with the reason recorded.
        if (notRecognised != null) {
            out.put("recognition", "from a " + fs.optString("model")
                    + " series, not run as one: " + notRecognised);
        }
        switch (c) {
            case "A":
            case "A'":
                if (cls.has("mixture")) {
                    return KalmanMixture.calculate(step, out, o, seed);
                }
                // Where the sequential calculation supports the step it runs it, with more parameter
                // draws by default; otherwise the Kalman compiler runs Class A or A'.
                if (NonlinearDbn.unsupportedReason(step) == null) {
                    // The options are copied before the default of 200 parameter draws is put in,
                    // so the caller's options object is not changed. An explicit `parameterDraws`
                    // still wins.
                    JSONObject r = sequential(step, out, new JSONObject(o.toString())
                            .put("parameterDraws", o.optInt("parameterDraws", 200)), seed);
                    return r.put("route", "kalman");
                }
                // Class A is compiled directly. A' first fits its statics and then runs under
                // draws of them.
                return "A".equals(c) ? classA(step, out) : classA2(step, out, o, seed);
            case "B":
                return classB(step, out);
            case "B'":
                return classB2(step, out, o, seed);
            default:
                // Any other class: a sequential filter where the router says so, otherwise the unrolled graph.
                if ("sequential".equals(cls.optString("route"))) {
                    return sequential(step, out, o, seed);
                }
                JSONObject u = DbnUnroller.unroll(step);
                return out.put("route", "unrolled").put("exact", "sampled")
                        .put("subgraph", u.getJSONObject("subgraph"))
                        .put("observations", u.getJSONArray("observations"));
        }
    }

    // ---- Class A: Kalman recursion, exact ------------------------------

    /** Run a Class A model through the Kalman recursion and emit the uniform per-node result. */
    static JSONObject classA(JSONObject step, JSONObject out) {
        DbnCompiler.Compiled cmp = DbnCompiler.compile(step);
        JSONObject res = DbnResults.classA(cmp, null);
        out.put("route", "kalman").put("exact", "exact")
                .put("logEvidence", res.optDouble("logEvidence", Double.NaN))
                .put("quantiles", res.get("quantiles"));
        JSONObject nodes = res.getJSONObject("nodes");
        // The filtered (pre-evidence) distribution per node is recorded only when the sequential
        // calculation supports the step and it has no sampled nodes and no parameters.
        NonlinearDbn d = NonlinearDbn.unsupportedReason(step) == null ? new NonlinearDbn(step) : null;
        // The filtered means and sds come from a single-particle run at seed 1. This runs only
        // when nothing is sampled and there are no parameters. Otherwise `f` is null and these
        // fields are omitted.
        NonlinearDbn.Result f = (d != null && d.sampled().isEmpty() && d.parameters().isEmpty())
                ? d.solve(1, 1L, new double[0], false, 0)
                : null;
        // Approximate each step's sd from the 5%-95% band width, as for a normal distribution
        for (String id : nodes.keySet()) {
            JSONObject nd = nodes.getJSONObject(id);
            JSONArray b = nd.getJSONArray("bands");
            JSONArray sd = new JSONArray();
            for (int t = 0; t < b.length(); t++) {
                JSONArray q = b.getJSONArray(t); // five quantiles, 5% to 95%
                // The 5%-95% band of a normal spans 2 × 1.6448536269514722 standard deviations, so
                // the width is divided by about 3.29. For example, bands running from -1.645 to
                // 1.645 give an sd of 1.0. A band without exactly five quantiles records NaN, so
                // the sd array keeps one entry per step.
                sd.put(q.length() == 5
                        ? (q.getDouble(4) - q.getDouble(0)) / (2.0 * 1.6448536269514722)
                        : Double.NaN);
            }
            nd.put("sd", sd);
            // Nodes missing from the filtered result simply get no filteredMean or filteredSd.
            if (f != null && f.filteredMean.containsKey(id)) { // a predicted state, before the data
                nd.put("filteredMean", new JSONArray(f.filteredMean.get(id)))
                        .put("filteredSd", new JSONArray(f.filteredSd.get(id)));
            }
        }
        out.put("nodes", nodes).put("steps", stepsOf(nodes));
        return out;
    }

    /**
     * The step count is the length of the first node's mean array that is found. When no node has
     * a mean, it is 0.
     */
    static int stepsOf(JSONObject nodes) {
        for (String id : nodes.keySet()) {
            JSONArray m = nodes.getJSONObject(id).optJSONArray("mean");
            if (m != null) {
                return m.length();
            }
        }
        return 0;
    }

    // ---- Class A': recover the statics, then run the Kalman recursion --

    /** Fit Class A' statics on the series' marginal likelihood, then run the Kalman recursion under draws of them. */
    static JSONObject classA2(JSONObject step, JSONObject out, JSONObject o, long seed) {
        DbnCompiler.Compiled cmp = DbnCompiler.compile(step);
        JSONObject spec = cmp.seriesSpec;
        int code = TimeSeriesBuilder.code(spec);                  // the series-model code
        Map<String, Double> cs = TimeSeriesBuilder.seriesConstants(spec);
        double[] y = TimeSeriesBuilder.values(spec);
        List<String> ids = cmp.statics;
        List<String> priors = new ArrayList<>();
        for (String s : ids) {
            priors.add(spec.getJSONObject("priors").getString(s));
        }
        // The series' marginal log-likelihood is exact (Kalman), so the fit scores each parameter point directly.
        DbnStatics.Fit fit = DbnStatics.fit(ids, priors,
                th -> {
                    Map<String, Double> p = new HashMap<>();
                    for (int j = 0; j < th.length; j++) {
                        p.put(ids.get(j), th[j]);
                    }
                    return SeriesModels.of(code, cs, y, 0, p).logLik();
                },
                o.optInt("perRound", 200), o.optInt("rounds", 6), seed);

        // Forecast: filter with the inferred-parameter posterior, mixing the components so the
        // spread shows both the state uncertainty and the uncertainty about the parameters.
        int R = o.optInt("parameterDraws", 400);
        // The resampling seed is seed + 1, so it differs from the seed the fit itself used.
        double[][] draws = fit.resample(R, seed + 1);
        JSONObject res = DbnResults.classA(cmp, id -> {
            // The statics ids and the draw columns share one order, so a node's index in `ids`
            // selects its column across all R draws.
            int j = ids.indexOf(id);
            double[] v = new double[R];
            for (int r = 0; r < R; r++) {
                v[r] = draws[r][j];
            }
            return v;
        });
        JSONObject nodes = res.getJSONObject("nodes");
        out.put("route", "kalman given the parameters").put("exact", "exact given the parameters")
                .put("logEvidence", fit.logEvidence)
                .put("quantiles", res.get("quantiles"))
                .put("nodes", nodes)
                .put("steps", stepsOf(nodes))
                .put("parameters", parameters(fit, priors, o))
                .put("diagnostics", new JSONObject().put("parameterEss", fit.ess).put("evaluations", fit.evaluations));
        return out;
    }

    /** Recorded parameters: mean, sd, bands, the prior, and optionally the posterior draws. */
    static JSONObject parameters(DbnStatics.Fit fit, List<String> priors, JSONObject options) {
        JSONObject p = parameters(fit, priors);
        // Posterior draws are recorded only when `statics` is true and the fit has draws.
        // Otherwise only the summary is returned.
        if (options == null || !options.optBoolean("statics", false) || fit.draws == null
                || fit.draws.length == 0) {
            return p;
        }
        // At least one draw is taken, even when `staticsDraws` is zero or negative.
        int R = Math.max(1, options.optInt("staticsDraws", 2000));
        // Seed + 17 keeps these recorded draws separate from the seed + 1 forecast draws.
        double[][] rs = fit.resample(R, options.optLong("seed", 1L) + 17);
        for (int j = 0; j < fit.ids.size(); j++) {
            JSONArray d = new JSONArray();
            for (double[] r : rs) {
                d.put(r[j]);
            }
            p.getJSONObject(fit.ids.get(j)).put("draws", d);
        }
        return p;
    }

    /** JSON summary of the inferred statics. */
    static JSONObject parameters(DbnStatics.Fit fit, List<String> priors) {
        JSONObject p = new JSONObject();
        for (int j = 0; j < fit.ids.size(); j++) {
            JSONArray b = new JSONArray();
            for (double q : DbnResults.Q) {
                b.put(fit.quantile(j, q));
            }
            JSONObject o = new JSONObject().put("mean", fit.mean(j)).put("sd", fit.sd(j))
                    .put("bands", b).put("prior", priors.get(j));
            JSONArray dens = parameterDensity(fit, j, priors.get(j));
            if (dens != null) {
                o.put("density", dens);
            }
            p.put(fit.ids.get(j), o);
        }
        return p;
    }

    /** KDE of a statics draws, restricted to the prior's admissible range, as [x, f]. */
    static JSONArray parameterDensity(DbnStatics.Fit fit, int j, String prior) {
        try {
            int n = fit.draws.length;
            double[] m = new double[n];
            double[] s = new double[n];
            for (int i = 0; i < n; i++) {
                // The zero-filled `s` array gives every kernel centre a zero sd of its own.
                m[i] = fit.draws[i][j]; // sd 0: a parameter is a value, not a distribution
            }
            JSONArray d = DbnResults.density(fit.weights, m, s);
            if (d == null) {
                return null;
            }
            DbnStatics.Prior pr = DbnStatics.prior(fit.ids.get(j), prior);
            double lo = pr == null ? Double.NEGATIVE_INFINITY : pr.lo; // one admissible range, from the prior;
            double hi = pr == null ? Double.POSITIVE_INFINITY : pr.hi; // the KDE never invents one
            JSONArray xs = d.getJSONArray(0), fs = d.getJSONArray(1);
            JSONArray x2 = new JSONArray(), f2 = new JSONArray();
            for (int g = 0; g < xs.length(); g++) {
                double x = xs.getDouble(g);
                // Grid points outside the prior's range are dropped and the rest are kept
                // unchanged. With no prior found, the range is unbounded.
                if (x < lo || x > hi) {
                    continue;
                }
                x2.put(x);
                f2.put(fs.getDouble(g));
            }
            // Fewer than two remaining points cannot form a curve, so null is returned and no
            // density is recorded.
            return x2.length() < 2 ? null : new JSONArray().put(x2).put(f2);
        } catch (RuntimeException e) {
            return null; // a bad shape or a too-small draw just has no density to record
        }
    }

    // ---- Class B: forward-backward exact; B' resamples the statics -----

    /** Class B: forward-backward over a fully discrete DBN, per-node smoothed/most-probable states. */
    static JSONObject classB(JSONObject step, JSONObject out) {
        DiscreteDbn d = new DiscreteDbn(step);
        DiscreteDbn.Result r = d.solve();
        JSONObject nodes = new JSONObject();
        for (int i = 0; i < d.nodes.size(); i++) {
            DiscreteDbn.DNode nd = d.nodes.get(i);
            JSONArray sm = new JSONArray(), fl = new JSONArray();
            for (double[] row : r.smoothed.get(nd.id)) {
                sm.put(new JSONArray(row));
            }
            for (double[] row : r.filtered.get(nd.id)) {
                fl.put(new JSONArray(row));
            }
            JSONObject o = new JSONObject().put("states", new JSONArray(nd.states))
                    .put("probabilities", sm).put("filtered", fl)
                    .put("mostProbable", new JSONArray(r.mostProbable.get(nd.id)));
            discretePit(o, r.predictive.get(nd.id), d.evidence, i, nd.states);
            nodes.put(nd.id, o);
        }
        return out.put("route", "forward-backward").put("exact", "exact")
                .put("logEvidence", r.logEvidence).put("steps", d.T).put("nodes", nodes);
    }

    /**
     * A discrete node's randomised PIT, from its predictive before each observation: the probability
     * below the observed state plus half its own mass, and the total probability of the states no more
     * probable than the observed one. Recorded only where the step's observation named a known state.
     */
    static void discretePit(JSONObject o, double[][] pred, int[][] evidence, int i, String[] states) {
        if (pred == null) {
            return;
        }
        JSONArray pit = new JSONArray(), tail = new JSONArray(), obs = new JSONArray();
        boolean any = false;
        for (int t = 0; t < pred.length; t++) {
            // A step with no evidence row, or an evidence index of -1 or out of range, records
            // nulls. This keeps pit, pitTail and observed aligned with the step index t.
            int s = evidence != null && t < evidence.length ? evidence[t][i] : -1;
            if (s < 0 || s >= pred[t].length) {
                pit.put(JSONObject.NULL);
                tail.put(JSONObject.NULL);
                obs.put(JSONObject.NULL);
                continue;
            }
            double p = pred[t][s], tl = 0, below = 0;
            for (double q : pred[t]) {
                if (q <= p) {
                    tl += q;
                }
                if (q < p) {
                    below += q;
                }
            }
            // Randomised PIT: the mass strictly below the observed state's probability plus half
            // of that state's own mass. For example, with a predictive of [0.2, 0.5, 0.3] and the
            // third state observed, below is 0.2 and the PIT is 0.35. The tail (states with
            // probability ≤ 0.3) is 0.5. Math.min keeps rounding from pushing either value past 1.
            pit.put(Math.min(1.0, below + 0.5 * p));
            tail.put(Math.min(1.0, tl));
            obs.put(states[s]);
            any = true;
        }
        // When no step had a usable observation, no PIT fields are added at all.
        if (any) {
            o.put("pit", pit).put("pitTail", tail).put("observed", obs).put("discrete", true);
        }
    }

    /** Class B': resample the statics, run forward-backward under each, average the discrete marginals. */
    static JSONObject classB2(JSONObject step, JSONObject out, JSONObject o, long seed) {
        // This probe is built with an empty parameter map. It is used only to read the statics'
        // ids and priors.
        DiscreteDbn probe = new DiscreteDbn(step, new HashMap<>());
        List<String> ids = probe.statIds;
        List<String> priors = probe.statPriors;
        // The marginal likelihood is exact (forward-backward), so the fit scores each parameter point directly.
        DbnStatics.Fit fit = DbnStatics.fit(ids, priors,
                th -> {
                    Map<String, Double> paramValues = new HashMap<>();
                    for (int idx = 0; idx < th.length; idx++) {
                        paramValues.put(ids.get(idx), th[idx]);
                    }
                    // A parameter point that gives an impossible table scores NEGATIVE_INFINITY.
                    try {
                        // The fit's score for a parameter point is the exact forward-backward log
                        // evidence. A table rejected by `DiscreteDbn` becomes negative infinity
                        // rather than an exception.
                        return new DiscreteDbn(step, paramValues).solve().logEvidence;
                    } catch (IllegalArgumentException e) {
                        return Double.NEGATIVE_INFINITY;
                    }
                },
                o.optInt("perRound", 200), o.optInt("rounds", 6), seed);

        // Average the discrete marginals over draws from the inferred-parameter posterior, so the spread
        // shows both the discrete uncertainty and the uncertainty about the statics.
        int R = Math.max(1, o.optInt("parameterDraws", 200));
        double[][] draws = fit.resample(R, seed + 1);
        Map<String, double[][]> sm = new LinkedHashMap<>(), fl = new LinkedHashMap<>(),
                pr = new LinkedHashMap<>();
        DiscreteDbn first = null;
        int used = 0;
        for (int r = 0; r < R; r++) {
            Map<String, Double> v = new HashMap<>();
            for (int j = 0; j < ids.size(); j++) {
                v.put(ids.get(j), draws[r][j]);
            }
            DiscreteDbn d = new DiscreteDbn(step, v);
            DiscreteDbn.Result res = d.solve();
            // A draw with non-finite log evidence is left out entirely, and `used` counts only the
            // draws that contribute. The averages below therefore divide by `used`, not R.
            if (!Double.isFinite(res.logEvidence)) {
                // The step's data are impossible under this draw: it contributes nothing to the average.
                continue;
            }
            if (first == null) {
                first = d;
            }
            used++;
            for (DiscreteDbn.DNode nd : d.nodes) {
                // Each accumulator is sized from the first contributing draw's step count and
                // state count. Every later draw is added cell by cell into those same shapes.
                double[][] a = sm.computeIfAbsent(nd.id, key -> new double[d.T][nd.states.length]);
                double[][] f = fl.computeIfAbsent(nd.id, key -> new double[d.T][nd.states.length]);
                double[][] pa = pr.computeIfAbsent(nd.id, key -> new double[d.T][nd.states.length]);
                double[][] rs = res.smoothed.get(nd.id);
                double[][] rf = res.filtered.get(nd.id);
                double[][] rp = res.predictive.get(nd.id);
                for (int t = 0; t < d.T; t++) {
                    for (int k = 0; k < nd.states.length; k++) {
                        a[t][k] += rs[t][k];
                        f[t][k] += rf[t][k];
                        pa[t][k] += rp[t][k];
                    }
                }
            }
        }
        // `first` is null only when every one of the R draws was skipped, which also means `used`
        // is 0. Throwing here avoids dividing by zero.
        if (first == null) {
            // Every draw impossible is an input failure to report, not a neutral result.
            throw new IllegalArgumentException(
                    "No draw of the learned statics gave a possible table.");
        }
        JSONObject nodes = new JSONObject();
        for (int i = 0; i < first.nodes.size(); i++) {
            DiscreteDbn.DNode nd = first.nodes.get(i);
            JSONArray s = new JSONArray(), f = new JSONArray(), mp = new JSONArray();
            double[][] pavg = new double[first.T][];
            for (int t = 0; t < first.T; t++) {
                // The rows are cloned so the division below leaves the running sums in the maps
                // unchanged.
                double[] row = sm.get(nd.id)[t].clone(), frow = fl.get(nd.id)[t].clone(),
                        prow = pr.get(nd.id)[t].clone();
                int arg = 0;
                for (int k = 0; k < row.length; k++) {
                    row[k] /= used;
                    frow[k] /= used;
                    prow[k] /= used;
                    // The most probable state is taken from the averaged smoothed row. On a tie,
                    // the lower-indexed state is kept.
                    if (row[k] > row[arg]) {
                        arg = k;
                    }
                }
                s.put(new JSONArray(row));
                f.put(new JSONArray(frow));
                mp.put(nd.states[arg]);
                pavg[t] = prow;
            }
            // The averaged predictive over the parameter draws gives the PIT of that averaged forecast
            JSONObject rec = new JSONObject().put("states", new JSONArray(nd.states)).put("probabilities", s)
                    .put("filtered", f).put("mostProbable", mp);
            discretePit(rec, pavg, first.evidence, i, nd.states);
            nodes.put(nd.id, rec);
        }
        return out.put("route", "forward-backward given the parameters").put("exact", "exact given the parameters")
                .put("logEvidence", fit.logEvidence).put("steps", first.T).put("nodes", nodes)
                .put("parameters", parameters(fit, priors, o))
                .put("diagnostics", new JSONObject().put("parameterEss", fit.ess)
                        .put("evaluations", fit.evaluations).put("parameterDraws", used));
    }

    // ---- Sequential: a particle filter ---------------------------------

    /**
     * Run a sequential (particle-filter) calculation. Without parameters it is one filter run; with
     * parameters the statics are fitted first and the forecast is mixed over draws from their
     * posterior, so the quantile bands carry the parameter uncertainty.
     */
    static JSONObject sequential(JSONObject step, JSONObject out, JSONObject o, long seed) {
        NonlinearDbn d = new NonlinearDbn(step);
        d.recordPit(o.optBoolean("pit", false)); // opt-in diagnostic: the randomised PIT of each evidenced node
        // When the step carries a particle prior, the fit below is skipped and the given draws are
        // used.
        if (step.has("particlePrior")) {
            // Parameter draws given up front: the calculation mixes the forecast over them.
            return SeriesContinuation.sequentialFromDraws(step, out, o, seed, d);
        }
        int N = o.optInt("particles", 1000);
        int M = o.optInt("trajectories", 100);
        // The label is exact only with no sampled nodes. It is exact given the parameters when
        // statics exist but nothing is sampled.
        out.put("route", "sequential").put("exact",
                d.sampled().isEmpty() ? (d.parameters().isEmpty() ? "exact" : "exact given the parameters") : "sampled");
        JSONObject diag = new JSONObject();
        if (d.parameters().isEmpty()) { // single fixed-parameter calculation
            NonlinearDbn.Result r = d.solve(N, seed, new double[0], true, M);
            JSONObject j = r.json(d);
            diag.put("particles", r.particles).put("trajectories", r.trajectories).put("resamples", r.resamples);
            if (r.distinctPaths != null) {
                diag.put("distinctPaths", new JSONArray(r.distinctPaths));
            }
            return out.put("logEvidence", r.logEvidence).put("quantiles", j.get("quantiles"))
                    .put("nodes", j.getJSONObject("nodes")).put("steps", d.steps())
                    .put("sampled", j.get("sampled")).put("exactGiven", j.get("exactGiven")).put("diagnostics", diag);
        }
        // The statics are scored at a lighter particle count than the forecast runs. The first scorer
        // advances the seed on every call so each evaluation gets a fresh run; the second scores at a
        // fixed seed.
        int Np = o.optInt("staticsParticles", Math.max(100, N / 2));
        long[] counter = {0L};
        DbnStatics.Fit fit = DbnStatics.fit(d.parameters(), d.parameterPriors(),
                th -> {
                    long s;
                    synchronized (counter) {
                        // Each call of this scorer takes the next seed under the lock, so no two
                        // evaluations share a particle run. With seed 1 the seeds run 1000004,
                        // 1000005, and so on. The second scorer always uses 1000003 × seed, with
                        // no counter added.
                        s = seed * 1000003L + (counter[0] += 1L);
                    }
                    return d.solve(Np, s, th, false, 0).logEvidence;
                },
                th -> d.solve(Np, seed * 1000003L, th, false, 0).logEvidence,
                o.optInt("perRound", 100), o.optInt("rounds", 5), seed);
        // Forecast: run the filter under each parameter draw and mix the components
        int R = Math.max(1, o.optInt("parameterDraws", 20));
        double[][] draws = fit.resample(R, seed + 1);
        // The trajectory budget is split across the parameter draws. For example, 100 trajectories
        // and 20 draws give 5 per draw. When there are more draws than trajectories, each draw
        // still keeps one.
        int per = Math.max(1, M / R);
        int n0 = d.n, steps = d.steps();
        NonlinearDbn.Result[] rs = new NonlinearDbn.Result[R];
        for (int r = 0; r < R; r++) {
            // Each draw's filter gets its own seed, seed + 7 + r, so the components are not copies
            // of one run. Component r runs under parameter row r.
            rs[r] = d.solve(N, seed + 7 + r, draws[r], true, per);
        }
        // The mixture pools the R component runs. Its log evidence is the fit's log evidence, not
        // any single run's.
        DbnResults.Mixture mx = DbnResults.mixRows(rs, null, null, d.ids, n0, steps);
        NonlinearDbn.Result mix = new NonlinearDbn.Result();
        mix.sampled = d.sampled();
        mix.exactGiven = d.exactGiven();
        mix.logEvidence = fit.logEvidence;
        d.summarise(mix, mx.pm, mx.pv, null);
        mix.filteredMean.putAll(mx.filteredMean);
        mix.filteredSd.putAll(mx.filteredSd);
        // The PIT here is the pooled value from the mixture, not one taken from a single
        // component.
        mix.pit = mx.pit; // mixture-pooled pointwise PIT
        JSONObject j = mix.json(d);
        diag.put("particles", N).put("staticsParticles", Np)
                .put("parameterEss", fit.ess).put("evaluations", fit.evaluations)
                .put("parameterDraws", R);
        return out.put("logEvidence", fit.logEvidence).put("quantiles", j.get("quantiles"))
                .put("nodes", j.getJSONObject("nodes")).put("steps", steps).put("sampled", j.get("sampled"))
                .put("exactGiven", j.get("exactGiven")).put("parameters", parameters(fit, d.parameterPriors(), o))
                .put("diagnostics", diag);
    }
}
