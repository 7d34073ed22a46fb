package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;
import uk.co.weltevik.minerva.model.particle.ForwardSampler;
import uk.co.weltevik.minerva.model.particle.LatentSeries;
import uk.co.weltevik.minerva.model.particle.SeriesModels;

/** The parameter draws become each series' end state, a series's end state re-started. */
final class SeriesContinuation
{
    private SeriesContinuation()
    {
    }   // a namespace of related static helpers

    /** The parameter draws become each series' end state, a series's end state re-started. */
    static JSONObject sequentialFromDraws(JSONObject step, JSONObject out, JSONObject o, long seed,
                                          NonlinearDbn d)
    {
        JSONObject pp   = step.getJSONObject("particlePrior");
        JSONArray names = pp.getJSONArray("names");
        JSONArray rows  = pp.getJSONArray("draws");
        JSONArray wts   = pp.optJSONArray("weights");
        int R0 = rows.length();
        // An empty prior would make every later division by R and by useRows meaningless, so it is
        // rejected up front.
        if (R0 == 0) throw new IllegalArgumentException("particlePrior holds no draw.");
        // Evaluate at a thinned subset of the draws, each with several end-state draws.
        int useRows = Math.min(R0, Math.max(1, o.optInt("parameterDraws", 200)));
        // At least one end-state draw per row is kept, so R is never zero.
        int S = Math.max(1, o.optInt("endStateDraws", 5));
        List<String> params = d.parameters();
        Map<String, Integer> col = new HashMap<>();
        for (int j = 0; j < names.length(); j++) col.put(names.getString(j), j);
        // Parameters that are the end state of a series.
        Map<String, JSONObject> series = new LinkedHashMap<>();
        JSONArray ns = step.getJSONArray("nodes");
        for (int i = 0; i < ns.length(); i++)
        {
            JSONObject n = ns.getJSONObject(i);
            if ("link".equals(n.optString("role")) && n.has("series"))
                series.put(n.getString("id"), n.getJSONObject("series"));
        }
        // A static parameter that is neither drawn nor a series link is evaluated from its
        // expression, from each row's draws.
        Map<String, String> derived = new LinkedHashMap<>();
        for (int i = 0; i < ns.length(); i++)
        {
            JSONObject n = ns.getJSONObject(i);
            if (!"static".equals(n.optString("role"))) continue;
            String id = n.getString("id");
            if (col.containsKey(id) || series.containsKey(id) || !params.contains(id)) continue;
            String e = n.optString("expression", "").trim();
            if (e.isEmpty()) throw new IllegalArgumentException(
                "Parameter " + id + " is neither in particlePrior nor a series link, and has no expression.");
            derived.put(id, e);
        }
        // Every parameter the model reads must be known to the draws, the series, or a defined static.
        for (String p : params)
            if (!col.containsKey(p) && !series.containsKey(p) && !derived.containsKey(p))
                throw new IllegalArgumentException(
                    "Parameter " + p + " is neither in particlePrior nor a series link.");
        // Compute every series's end state once per used draw.
        int grid = Math.max(32, o.optInt("endStateGrid", 256));
        long t0 = System.nanoTime();
        int R = useRows * S;
        double[][] draws = new double[R][params.size()];
        double[] w = new double[R];
        // The stream is seeded from the caller's seed, so a given seed and input give the same
        // end-state and static draws. It is drawn only in the serial loop, never inside the
        // parallel stream, which keeps the order of draws fixed.
        Random rng = new Random(seed * 7919L + 17L);
        // The end states of distinct draws are independent, so compute them in parallel; each slot
        // is written by index, never in arrival order.
        @SuppressWarnings("unchecked")
        Map<String, JSONObject>[] endsOf = new Map[useRows];
        IntStream.range(0, useRows).parallel().forEach(slot ->
        {
            // Each slot maps to a source row by stratified spacing: with R0 = 1000 and useRows =
            // 200, slot 3 reads row floor(3 * 1000 / 200) = 15. The serial loop below recomputes
            // the same index, so both must keep one formula.
            int sourceRow = (int) Math.floor((double) slot * R0 / useRows);
            JSONArray rowValues = rows.getJSONArray(sourceRow);
            Map<String, Double> valuesByName = new HashMap<>();
            for (int c = 0; c < names.length(); c++)
                valuesByName.put(names.getString(c), rowValues.getDouble(c));
            Map<String, JSONObject> endStates = new HashMap<>();
            for (Map.Entry<String, JSONObject> seriesEntry : series.entrySet())
                endStates.put(seriesEntry.getKey(), endState(seriesEntry.getValue(), valuesByName, grid));
            endsOf[slot] = endStates;
        });
        long endStateMs = (System.nanoTime() - t0) / 1_000_000L;
        int k = 0;
        for (int u = 0; u < useRows; u++)
        {
            // This matches the row index the parallel stage used for slot u, so endsOf[u] belongs
            // to this row.
            int r = (int) Math.floor((double) u * R0 / useRows);   // stratify over the draws
            JSONArray row = rows.getJSONArray(r);
            double wr = wts == null ? 1d : wts.getDouble(r);
            Map<String, Double> byName = new HashMap<>();
            for (int j = 0; j < names.length(); j++) byName.put(names.getString(j), row.getDouble(j));
            Map<String, JSONObject> ends = endsOf[u];
            for (int sdraw = 0; sdraw < S; sdraw++)
            {
                Map<String, Double> vals = new HashMap<>(byName);
                for (String p : series.keySet()) vals.put(p, drawEnd(ends.get(p), rng));
                resolveDerived(derived, vals, rng);
                for (int j = 0; j < params.size(); j++) draws[k][j] = vals.get(params.get(j));
                // Each row's weight is split evenly over its S end-state draws, so a row keeps its
                // total share however many draws it gets.
                w[k] = wr / S;
                k++;
            }
        }
        double tot = 0; for (double x : w) tot += x;
        boolean weighted = false;
        for (int i = 0; i < R; i++)
        {
            w[i] /= tot;
            // The weights count as weighted only when some normalised weight is not 1/R; with no
            // weights array every w[i] * R is 1 and the list is left out of the output.
            weighted |= Math.abs(w[i] * R - 1d) > 1e-9;
        }
        int M = o.optInt("trajectories", 100);
        // Integer division: with 100 trajectories and R = 1000 draws, per is 0 and is raised to 1,
        // so the diagnostic count R * per can exceed the requested trajectories.
        int per = Math.max(1, M / R);
        // Without evidence the draws are the whole belief, so a few particles per draw suffice;
        // with evidence each draw is answered by a full filter.
        boolean evidence = d.hasObservations();
        // Without evidence, N is at least 8 and at least per, so every draw can supply its
        // trajectories.
        int N = evidence ? o.optInt("particles", 1000) : Math.max(per, 8);
        int n = d.n, L = d.steps();
        NonlinearDbn.Result[] rs = new NonlinearDbn.Result[R];
        // Each draw gets its own seed offset by its index, so runs stay reproducible and draws do
        // not share a stream.
        for (int r = 0; r < R; r++) rs[r] = d.solve(N, seed + 7L + r, draws[r], true, per);
        DbnResults.Mixture mx = DbnResults.mixRows(rs, w, null, d.ids, n, L);
        NonlinearDbn.Result mix = new NonlinearDbn.Result();
        mix.sampled = d.sampled(); mix.exactGiven = d.exactGiven(); mix.logEvidence = 0; mix.particles = N;
        mix.trajectories = mx.slots;
        d.summarise(mix, mx.pm, mx.pv, mx.W);
        mix.filteredMean.putAll(mx.filteredMean); mix.filteredSd.putAll(mx.filteredSd);
        mix.pit = mx.pit;
        JSONObject j = mix.json(d);
        JSONObject ps = new JSONObject();
        for (int paramIndex = 0; paramIndex < params.size(); paramIndex++)
        {
            // The zeros array is a vector of zero spreads, passed so the density is built from
            // point values alone.
            double m1 = 0, m2 = 0; double[] vals = new double[R]; double[] zeros = new double[R];
            // The sd comes from E[x^2] - E[x]^2, which rounding can push slightly below zero,
            // hence the clamp before the square root.
            for (int r = 0; r < R; r++) { vals[r] = draws[r][paramIndex]; m1 += w[r] * vals[r]; m2 += w[r] * vals[r] * vals[r]; }
            JSONObject po = new JSONObject().put("mean", m1).put("sd", Math.sqrt(Math.max(m2 - m1 * m1, 0d)))
                .put("bands", weightedQuantiles(vals, w, DbnResults.Q))
                .put("source", series.containsKey(params.get(paramIndex)) ? "the series' end state, re-filtered per draw" : "particlePrior");
            try { // the density is optional; a failure leaves it out
                JSONArray dens = DbnResults.density(w, vals, zeros);
                if (dens != null) po.put("density", dens);
            } catch (RuntimeException ignored) {}
            ps.put(params.get(paramIndex), po);
        }
        JSONObject dr = new JSONObject().put("rows", R0).put("used", useRows).put("endStateDraws", S).put("weighted", weighted);
        if (weighted) dr.put("weights", new JSONArray(w));
        return out.put("route", "sequential")
            .put("exact", d.sampled().isEmpty() ? "exact given the draws" : "sampled")
            .put("quantiles", j.get("quantiles"))
            .put("nodes", j.getJSONObject("nodes"))
            .put("steps", L).put("sampled", j.get("sampled"))
            .put("exactGiven", j.get("exactGiven"))
            .put("parameters", ps).put("draws", dr)
            .put("diagnostics", new JSONObject().put("particles", N).put("trajectories", R * per)
                .put("parameterDraws", R).put("endStateMs", endStateMs).put("endStateGrid", grid));
    }

    /** Weighted quantiles of a vector, by sorting. */
    static JSONArray weightedQuantiles(double[] vals, double[] w, double[] qs)
    {
        int n = vals.length;
        Integer[] ix = new Integer[n];
        for (int i = 0; i < n; i++) ix[i] = i;
        Arrays.sort(ix, (a, b) -> Double.compare(vals[a], vals[b]));
        JSONArray out = new JSONArray();
        for (double q : qs)
        {
            double c = 0, x = vals[ix[n - 1]];
            // The 1e-12 slack lets a cumulative weight that rounds just under q still stop at that
            // value. If the weights never reach q, the largest value is used.
            for (int k = 0; k < n; k++) { c += w[ix[k]]; if (c >= q - 1e-12) { x = vals[ix[k]]; break; } }
            out.put(x);
        }
        return out;
    }

    /** Evaluate the derived statics into vals, resolved in passes because a static may read
        another's value. A static whose inputs no draw, series link or static gives is an error. */
    static void resolveDerived(Map<String, String> derived, Map<String, Double> vals, Random rng)
    {
        Map<String, String> left = new LinkedHashMap<>(derived);
        // Each pass must resolve at least one static, so derived.size() + 1 passes are always
        // enough for any acyclic chain. A pass that resolves nothing means a cycle or an unknown
        // name, and an exception is thrown.
        for (int pass = 0; !left.isEmpty() && pass <= derived.size(); pass++)
        {
            boolean moved = false;
            Iterator<Map.Entry<String, String>> it = left.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> e = it.next();
                // Null means some name is not known yet. The entry stays for a later pass once
                // another static fills that name.
                Double v = evalStatic(e.getValue(), vals, rng);
                if (v != null) { vals.put(e.getKey(), v); it.remove(); moved = true; }
            }
            if (!moved) throw new IllegalArgumentException(
                "The statics " + left.keySet() + " read something no draw, series link or static gives: " + left.values());
        }
    }

    /** A static's expression, evaluated against the row: a distribution sampled by inverting its
        cdf by bisection, or arithmetic over the known names. Null when a name is not yet known. */
    private static final Pattern HEAD = Pattern.compile("^([A-Za-z_][A-Za-z0-9_]*)\\s*\\((.*)\\)$", Pattern.DOTALL);
    /**
     * The negative lookahead skips function names, so in "exp(a)" only "a" must be a known value.
     */
    private static final Pattern NAME = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\b(?!\\s*\\()");

    static Double evalStatic(String expr, Map<String, Double> vals, Random rng)
    {
        Matcher m = HEAD.matcher(expr.trim());
        boolean call = m.matches() && wholeCall(m.group(2));
        String head = call ? m.group(1) : "Arithmetic";
        String body = call ? m.group(2) : expr.trim();
        if ("Arithmetic".equals(head))
        {
            Matcher nm = NAME.matcher(body);
            while (nm.find()) if (!vals.containsKey(nm.group(1)) && !isNumberOrKnown(nm.group(1))) return null;
            return EngineFunctions.evalNamed(body, vals);
        }
        List<String> args = splitArgs(body);
        double[] a = new double[args.size()];
        for (int i = 0; i < a.length; i++)
        {
            Matcher nm = NAME.matcher(args.get(i));
            while (nm.find()) if (!vals.containsKey(nm.group(1)) && !isNumberOrKnown(nm.group(1))) return null;
            a[i] = EngineFunctions.evalNamed(args.get(i), vals);
        }
        double[] mv = ForwardSampler.familyMoments(head, a);
        if (mv == null || Double.isNaN(mv[0]))
        {
            // Not a distribution: a single function call such as exp(a) is evaluated as arithmetic.
            double r = EngineFunctions.evalNamed(expr.trim(), vals);
            if (!Double.isNaN(r)) return r;
            throw new IllegalArgumentException("A static " + head + "(..) is not a distribution the engine samples here.");
        }
        double sd = Math.sqrt(Math.max(mv[1], 0d));
        // The bracket spans 12 sds either side of the mean, so the bisection can only return
        // values inside it. Eighty halvings shrink the bracket far below double precision, and the
        // sample is the point where the cdf reaches u.
        double lo = mv[0] - 12 * sd - 1e-9, hi = mv[0] + 12 * sd + 1e-9, u = rng.nextDouble();
        for (int it = 0; it < 80; it++)
        {
            double mid = 0.5 * (lo + hi);
            if (ForwardSampler.familyCdf(head, a, mid) < u) lo = mid; else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    /** True when the outer parenthesis around body stays open to its end, so the whole is one call. */
    private static boolean wholeCall(String body)
    {
        int depth = 0;
        for (int i = 0; i < body.length(); i++)
        {
            char c = body.charAt(i);
            if (c == '(') depth++; else if (c == ')' && --depth < 0) return false;
        }
        return depth == 0;
    }

    static boolean isNumberOrKnown(String name)
    {
        // Any token that starts with a digit counts as a number, which covers the digit runs the
        // name pattern picks out of literals like 1.5.
        return "e".equals(name) || "pi".equals(name) || "E".equals(name) || "PI".equals(name) || name.matches("\\d.*");
    }

    /** Top-level comma split of a law's arguments (nested expressions keep their commas). */
    static List<String> splitArgs(String s)
    {
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Depth counts parentheses, so commas inside nested calls do not split. An empty body
            // still yields one empty argument.
            if (c == '(') depth++; else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(s.substring(from, i).trim()); from = i + 1; }
        }
        out.add(s.substring(from).trim());
        return out;
    }

    /** Anchor a series at the parameters the particle prior drew and read off its last state:
        a filter on a grid for a latent series, the model's own end state otherwise.
        perDraw:false with a given endState returns that end state as it is. */
    static JSONObject endState(JSONObject series, Map<String, Double> byName) { return endState(series, byName, 256); }

    static JSONObject endState(JSONObject series, Map<String, Double> byName, int grid)
    {
        if (!series.optBoolean("perDraw", true) && series.has("endState")) return series.getJSONObject("endState");
        // Rebuild a series specification from the data, missing values kept as nulls.
        JSONArray data = series.getJSONArray("data");
        JSONArray rows = new JSONArray();
        // A missing observation stays JSON null, so the series keeps its length and time
        // alignment.
        for (int i = 0; i < data.length(); i++) rows.put(new JSONObject().put("y", data.isNull(i) ? JSONObject.NULL : data.getDouble(i)));
        JSONObject spec = new JSONObject().put("model", series.getString("model")).put("series", rows);
        if (series.has("period")) spec.put("period", series.get("period"));
        int code = TimeSeriesBuilder.code(spec);
        List<TimeSeriesBuilder.Param> ps = TimeSeriesBuilder.params(spec);
        JSONArray ids = series.getJSONArray("parameters");
        Map<String, Double> p = new HashMap<>();
        int given = 0;
        for (int i = 0; i < ps.size(); i++)
        {
            TimeSeriesBuilder.Param pr = ps.get(i);
            // A series's parameters are linked by position, not by name, so they are taken in
            // their declared order.
            if (i < ids.length() && byName.containsKey(ids.getString(i))) { p.put(pr.name, byName.get(ids.getString(i))); given++; }
            else p.put(pr.name, pr.init);   // a parameter the particle prior does not carry
        }
        // Every listed id must be present in the draws. Model parameters beyond the list fall back
        // to their initial values.
        if (given < ids.length()) throw new IllegalArgumentException(
            "A series parameter is not in particlePrior: " + ids);
        double[] y = TimeSeriesBuilder.values(spec);
        SeriesModels.Model md = SeriesModels.of(code, TimeSeriesBuilder.seriesConstants(spec), y,
                                                TimeSeriesBuilder.firstExplained(spec), p);
        // A latent series is re-filtered end to end on a grid; any other keeps its own end state.
        JSONObject e = md instanceof LatentSeries ? ((LatentSeries) md).endStateOnGrid(grid) : md.endState();
        if (e == null) throw new IllegalArgumentException(
            "The series model " + series.getString("model") + " has no end state at these parameters.");
        return e;
    }

    /** One draw from a continuous end state: a grid draw, a Gaussian draw from a state, the
        volatility of a GARCH series, or the last lag. */
    static double drawEnd(JSONObject e, Random rng)
    {
        String kind = e.optString("kind", "");
        switch (kind)
        {
            case "grid":   // a filtered posterior on a grid
                JSONArray g = e.getJSONArray("grid"); JSONArray pr = e.getJSONArray("probabilities");
                double u = rng.nextDouble(); double c = 0;
                // Sampling uses the inverse cumulative: the first grid point whose running
                // probability reaches u. If rounding leaves the sum just under 1, the last point
                // is returned.
                for (int i = 0; i < g.length(); i++) { c += pr.getDouble(i); if (u <= c) return g.getDouble(i); }
                return g.getDouble(g.length() - 1);
            case "state":   // the first component of a Gaussian state
                double m = e.getJSONArray("mean").getDouble(0);
                double v = e.getJSONArray("cov").getJSONArray(0).getDouble(0);
                return m + Math.sqrt(Math.max(v, 0d)) * rng.nextGaussian();
            case "garch":   // the volatility state
                return e.getDouble("h");
            case "lags":    // the last lag, or its first entry when the lag is an array
                JSONArray lags = e.getJSONArray("lags"); Object last = lags.get(lags.length() - 1);
                // A scalar last lag is read with getDouble, while an array lag yields its first
                // component.
                return last instanceof JSONArray ? ((JSONArray) last).getDouble(0) : lags.getDouble(lags.length() - 1);
            default: throw new IllegalArgumentException(
                "An end state of kind \"" + kind + "\" cannot start a continuous node.");
        }
    }
}
