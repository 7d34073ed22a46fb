/*
 * Handles a chart whose fixed discrete nodes only choose among alternative expressions of
 * continuous nodes: it enumerates every joint state of those nodes, builds one purely continuous
 * chart per state, solves each with NonlinearDbn and mixes the results. eligible decides whether a
 * chart fits; fixedDiscrete, configurations and reduce do the splitting; calculate solves, weights
 * each configuration by prior times evidence and writes the JSON answer. calculate does not repeat
 * the checks in eligible, so it expects a chart that has passed them.
 */
package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KalmanMixture {

    /**
     * Caps the number of joint configurations; eligible rejects charts above it and configurations
     * stops expanding once it is exceeded.
     */
    public static final int MAX_CONFIGURATIONS = 64;

    private KalmanMixture() { }

    /**
     * Matches identifiers not followed by an opening bracket, so function calls are not counted as
     * reads: in "a + exp(b)" it finds a and b but not exp.
     */
    static final Pattern NAME = Pattern.compile(
        "\\b([A-Za-z_][A-Za-z0-9_]*)\\b(?!\\s*\\()");

    /**
     * One joint assignment of fixed nodes to state indices, with the product of the probabilities
     * chosen along the way; the map keeps the topological order in which states were assigned.
     */
    static final class Config {
        final Map<String,Integer> state = new LinkedHashMap<>();
        double prior = 1.0;
    }

    /**
     * Returns null when the route does not apply, else the fixed node ids and configuration count.
     * Every non-fixed node must be continuous; nodes partitioned only on fixed nodes must have
     * role dynamic or static; no expression or initial value outside the partitions may read a
     * fixed node; and each reduced chart must compile to class A. Any runtime exception, including
     * a cycle among fixed nodes, also yields null.
     */
    public static JSONObject eligible(JSONObject step) {
        try {
            List<String> statics = fixedDiscrete(step);
            if (statics.isEmpty()) return null;
            JSONArray ns = step.getJSONArray("nodes");
            boolean partitioned = false;
            for (int i = 0; i < ns.length(); i++) {
                JSONObject n = ns.getJSONObject(i);
                String role = n.optString("role", "dynamic");
                if (statics.contains(n.getString("id"))) continue;
                // A discrete node outside the fixed block cannot be reduced to a continuous chart.
                if (n.has("states")) return null;
                if (n.has("partitions")) {
                    if (!"dynamic".equals(role) && !"static".equals(role))
                        return null;
                    JSONArray pp = n.getJSONArray("partitions");
                    for (int k = 0; k < pp.length(); k++)
                        if (!statics.contains(pp.getString(k).trim()))
                            return null;
                    JSONArray ex = n.getJSONArray("expressions");
                    for (int k = 0; k < ex.length(); k++)
                        if (readsAny(ex.getString(k), statics)) return null;
                    if (readsAny(n.optString("initial", ""), statics))
                        return null;
                    partitioned = true;
                    continue;
                }
                String expr = n.optString("expression", "");
                if (readsAny(expr, statics)
                    || readsAny(n.optString("initial", ""), statics))
                    return null;
            }
            // Without a partitioned node the fixed nodes influence nothing continuous, so mixing
            // would add nothing.
            if (!partitioned) return null;

            List<Config> cs = configurations(step, statics);
            if (cs.isEmpty() || cs.size() > MAX_CONFIGURATIONS) return null;
            // Each configuration's reduced chart must compile to step
            // class A and be supported by NonlinearDbn.
            for (Config c : cs) {
                JSONObject g = reduce(step, c, statics);
                DbnCompiler.Compiled cg = DbnCompiler.compile(g);
                if (!"A".equals(cg.stepClass)) return null;
                if (NonlinearDbn.unsupportedReason(g) != null) return null;
            }
            return new JSONObject()
                .put("statics", new JSONArray(statics))
                .put("configurations", cs.size());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Picks static or link nodes that carry states and a probability table but no partitions. If
     * any of them has a parent outside this set, the whole list is emptied, because configurations
     * looks up each parent's state in the configuration being built and could not find it.
     */
    static List<String> fixedDiscrete(JSONObject step) {
        JSONArray ns = step.getJSONArray("nodes");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            String role = n.optString("role", "dynamic");
            if (("static".equals(role) || "link".equals(role)) && 
                n.has("states") && n.has("probabilities") && 
                !n.has("partitions")) out.add(n.getString("id"));
        }
        for (int i = 0; i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            if (!out.contains(n.getString("id"))) continue;
            JSONArray pp = n.optJSONArray("parents");
            if (pp != null)
                for (int k = 0; k < pp.length(); k++)
                    if (!out.contains(pp.getString(k).trim()))
                        return new ArrayList<>();
        }
        return out;
    }

    /**
     * True when expr names any of ids as a variable; null or empty text reads nothing.
     */
    static boolean readsAny(String expr, List<String> ids) {
        if (expr == null || expr.isEmpty()) return false;
        Matcher m = NAME.matcher(expr);
        while (m.find())
            if (ids.contains(m.group(1))) return true;
        return false;
    }

    /**
     * Orders the fixed nodes parents-first, then expands configurations node by node, branching
     * each existing configuration over the states of the next node.
     */
    static List<Config> configurations(JSONObject step, List<String> statics) {
        Map<String,JSONObject> byId = new LinkedHashMap<>();
        JSONArray ns = step.getJSONArray("nodes");
        for (int i = 0; i < ns.length(); i++)
            if (statics.contains(ns.getJSONObject(i).getString("id")))
                byId.put(ns.getJSONObject(i).getString("id"),
                         ns.getJSONObject(i));
        // Topological order of the fixed block; a cycle is rejected.
        List<String> order = new ArrayList<>();
        // Each pass adds every node whose parents are all placed; a pass that adds none means a
        // cycle, which throws.
        while (order.size() < statics.size()) {
            boolean moved = false;
            for (String id : statics) {
                if (order.contains(id)) continue;
                JSONArray pp = byId.get(id).optJSONArray("parents");
                boolean ready = true;
                if (pp != null)
                    for (int k = 0; k < pp.length(); k++)
                        if (!order.contains(pp.getString(k).trim()))
                            ready = false;
                if (ready) { order.add(id); moved = true; }
            }
            if (!moved)
                throw new IllegalArgumentException(
                    "The fixed discrete nodes form a cycle.");
        }
        List<Config> cs = new ArrayList<>();
        // Starts from one empty configuration with prior 1, so the first node simply branches on
        // its own states.
        cs.add(new Config());
        for (String id : order) {
            JSONObject n = byId.get(id);
            int S = n.getJSONArray("states").length();
            JSONArray probs = n.getJSONArray("probabilities");
            JSONArray pp = n.optJSONArray("parents");
            List<Config> next = new ArrayList<>();
            for (Config c : cs) {
                // Mixed-radix index of the parents' states, first parent most significant: with A
                // of 2 states at state 1 and B of 3 states at state 2, col = (0*2+1)*3+2 = 5. The
                // table is read as probabilities[state][col].
                int col = 0;
                if (pp != null)
                    for (int k = 0; k < pp.length(); k++) {
                        String p = pp.getString(k).trim();
                        col = col * byId.get(p).getJSONArray("states").length()
                              + c.state.get(p);
                    }
                for (int s = 0; s < S; s++) {
                    double pr = probs.getJSONArray(s).getDouble(col);
                    // Zero, negative or NaN probabilities drop the branch, so impossible
                    // configurations are never solved.
                    if (!(pr > 0)) continue;
                    Config d = new Config();
                    d.state.putAll(c.state);
                    d.state.put(id, s);
                    d.prior = c.prior * pr;
                    next.add(d);
                }
            }
            cs = next;
            // Returns early once the cap is passed, leaving the caller to reject the oversized
            // list.
            if (cs.size() > MAX_CONFIGURATIONS) return cs;
        }
        return cs;
    }

    /**
     * The reduced chart for one configuration: fixed nodes removed,
     * partitioned nodes collapsed onto their selected expression.
     */
    static JSONObject reduce(JSONObject step, Config c,
        List<String> statics) {
        // The string round trip deep-copies the chart, so removing keys below leaves step
        // unchanged.
        JSONObject red = new JSONObject(step.toString());
        JSONArray ns = red.getJSONArray("nodes");
        JSONArray keep = new JSONArray();
        Map<String,JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; i < ns.length(); i++)
            byId.put(ns.getJSONObject(i).getString("id"), ns.getJSONObject(i));
        for (int i = 0; i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            if (statics.contains(n.getString("id"))) continue;
            if (n.has("partitions")) {
                JSONArray pp = n.getJSONArray("partitions");
                int idx = 0;
                for (int k = 0; k < pp.length(); k++) {
                    String p = pp.getString(k).trim();
                    // Same mixed-radix rule as configurations, over the partition nodes: two
                    // binary partitions at states 1 and 0 select expressions[2].
                    idx = idx * byId.get(p).getJSONArray("states").length()
                          + c.state.get(p);
                }
                String e = n.getJSONArray("expressions").getString(idx);
                n.remove("partitions");
                n.remove("expressions");
                n.put("expression", e);
            }
            keep.put(n);
        }
        red.put("nodes", keep);
        return red;
    }

    /**
     * Solves every configuration's reduced chart with seed + k so their random streams differ,
     * reading "trajectories" (default 100) and "pit" from o. Writes route, evidence, quantiles,
     * node summaries and per-configuration weights into out and returns it.
     */
    public static JSONObject calculate(JSONObject step, JSONObject out,
        JSONObject o, long seed) {
        List<String> statics = fixedDiscrete(step);
        List<Config> cs = configurations(step, statics);
        int K = cs.size();
        int N = 1;
        int M = o.optInt("trajectories", 100);
        NonlinearDbn[] ds = new NonlinearDbn[K];
        NonlinearDbn.Result[] rs = new NonlinearDbn.Result[K];
        for (int k = 0; k < K; k++) {
            ds[k] = new NonlinearDbn(reduce(step, cs.get(k), statics));
            ds[k].recordPit(o.optBoolean("pit", false));
            rs[k] = ds[k].solve(N, seed + k, new double[0], true, M);
        }
        // The first solver supplies node count, steps, ids and the summarising code for all;
        // reduce keeps the same non-fixed nodes in the same order for every configuration, so the
        // layouts agree.
        NonlinearDbn d0 = ds[0];
        int n = d0.n;
        int L = d0.L;

        double[] lw = new double[K];
        double[][] lwAt = new double[L][K];
        for (int k = 0; k < K; k++) {
            // Log weight is log prior plus log evidence; the per-step weights use the evidence up
            // to step t where the solver reports it, else the total.
            lw[k] = Math.log(cs.get(k).prior) + rs[k].logEvidence;
            for (int t = 0; t < L; t++)
                lwAt[t][k] = Math.log(cs.get(k).prior)
                    + (rs[k].stepLogEvidence == null
                       ? rs[k].logEvidence : rs[k].stepLogEvidence[t]);
        }
        // logZ is the log of the sum of prior times evidence over configurations, the evidence of
        // the whole chart.
        double logZ = logSumExp(lw);
        double[] w = normalised(lw);
        double[][] wAt = new double[L][];
        for (int t = 0; t < L; t++) wAt[t] = normalised(lwAt[t]);

        DbnResults.Mixture mx = DbnResults.mixRows(rs, w, wAt, d0.ids, n, L);
        final int P = mx.slots;

        NonlinearDbn.Result mix = new NonlinearDbn.Result();
        mix.sampled = new ArrayList<>();
        mix.exactGiven = new ArrayList<>();
        mix.logEvidence = logZ;
        mix.particles = 1;
        mix.trajectories = P;
        d0.summarise(mix, mx.pm, mx.pv, mx.W);
        // Filtered summaries and PIT come from the mixed rows.
        mix.filteredMean.putAll(mx.filteredMean);
        mix.filteredSd.putAll(mx.filteredSd);
        mix.pit = mx.pit;

        JSONObject j = mix.json(d0);
        JSONObject nodes = j.getJSONObject("nodes");
        // Fixed discrete nodes: exact marginal = weighted sum over
        // configurations.
        JSONArray ns = step.getJSONArray("nodes");
        JSONObject fixedStates = new JSONObject();
        // Each fixed node's posterior adds the weights of the configurations holding each state:
        // weights 0.7 for state 0 and 0.3 for state 1 give [0.7, 0.3] and mostProbable state 0.
        // Ties keep the lower index.
        for (int i = 0; i < ns.length(); i++) {
            JSONObject sn = ns.getJSONObject(i);
            String id = sn.getString("id");
            if (!statics.contains(id)) continue;
            JSONArray states = sn.getJSONArray("states");
            int S = states.length();
            double[] post = new double[S];
            double[][] filt = new double[L][S];
            for (int k = 0; k < K; k++) {
                int s = cs.get(k).state.get(id);
                post[s] += w[k];
                for (int t = 0; t < L; t++) filt[t][s] += wAt[t][k];
            }
            int mp = 0;
            for (int s = 1; s < S; s++) if (post[s] > post[mp]) mp = s;
            JSONArray fl = new JSONArray();
            for (int t = 0; t < L; t++) fl.put(new JSONArray(filt[t]));
            nodes.put(id, new JSONObject()
                .put("states", states)
                .put("probabilities", new JSONArray(post))
                .put("filtered", fl)
                .put("mostProbable", states.getString(mp))
                .put("fixed", true));
        }

        // Reports each configuration's states, prior, own evidence and final weight.
        JSONArray cfg = new JSONArray();
        for (int k = 0; k < K; k++)
            cfg.put(new JSONObject()
                .put("states", new JSONObject(cs.get(k).state))
                .put("prior", cs.get(k).prior)
                .put("logEvidence", rs[k].logEvidence)
                .put("weight", w[k]));

        // The sampled and exactGiven lists are always empty on this route.
        return out
            .put("route", "kalman mixture")
            .put("exact", "exact")
            .put("logEvidence", logZ)
            .put("quantiles", j.get("quantiles"))
            .put("nodes", nodes)
            .put("steps", L)
            .put("sampled", new JSONArray())
            .put("exactGiven", new JSONArray())
            .put("mixture", new JSONObject()
                .put("statics", new JSONArray(statics))
                .put("configurations", cfg))
            .put("diagnostics", new JSONObject().put("configurations", K)
                .put("trajectories", P));
    }

    /**
     * Subtracts the maximum before exponentiating to avoid overflow: for [0, ln 3] it returns ln 3
     * + ln(1/3 + 1) = ln 4. An empty array or all minus infinity returns minus infinity.
     */
    static double logSumExp(double[] v) {
        double mx = Double.NEGATIVE_INFINITY;
        for (double x : v) mx = Math.max(mx, x);
        if (mx == Double.NEGATIVE_INFINITY) return mx;
        double s = 0;
        for (double x : v) s += Math.exp(x - mx);
        return mx + Math.log(s);
    }

    /**
     * Turns log weights into weights summing to 1: [0, ln 3] gives [0.25, 0.75]. If every log
     * weight is minus infinity, each entry gets 1/length instead.
     */
    static double[] normalised(double[] lw) {
        double z = logSumExp(lw);
        double[] w = new double[lw.length];
        for (int i = 0; i < w.length; i++)
            w[i] = z == Double.NEGATIVE_INFINITY
                ? 1.0 / w.length : Math.exp(lw[i] - z);
        return w;
    }
}
