/*
 * Runs the engine with its predictive-position ("pit") output switched on and sorts each step
 * node's rows into two groups. Continuous nodes are collected as (row, value, position) triples
 * that report turns into normal-score Q-Q panels and three score checks. Discrete nodes become
 * tail-judged rows that are appended to report's output afterwards. report takes its exact bands
 * and p-values from longestRunCdf and chiSquareQuantile, and DataPlots supplies the beta quantiles
 * for the Q-Q envelope and the final verdict. Nothing is kept between calls.
 */
package uk.co.weltevik.minerva.model.dbn;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.DataPlots;

/** Checks of the dynamic-model fit.
 *
 *  The engine is run with the probability-inverse-transform option and its "pit" output
 *  is fed into Q-Q shapes: every observed value is judged by its one-step-ahead
 *  predictive. There is no replicate band ("replicates" is 0). */
public final class DbnFitCheck {

    private DbnFitCheck() {
    }

    /** Calculates the step and judges the fit: Q-Q panels, scores, and checks. */
    public static JSONObject check(JSONObject step, JSONObject config) {
        JSONObject cfg = config == null ? new JSONObject() : config;
        // The options are copied through a string round-trip, so setting "pit" below never touches
        // the caller's config.
        JSONObject o = cfg.optJSONObject("options") == null ? new JSONObject()
                : new JSONObject(cfg.getJSONObject("options").toString());
        o.put("pit", true);
        JSONObject res;
        try {
            res = DbnEngine.calculate(step, o);
        } catch (RuntimeException e) {
            // Any runtime failure of the engine becomes a lone {"error": ...}, using toString when
            // the exception has no message.
            return new JSONObject().put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        String route = res.optString("route", "");
        JSONObject nodes = res.optJSONObject("nodes");
        /* continuous nodes get the PIT/Q-Q judgement; discrete ones are judged by the
         * tail of their one-step predictive probability. */
        Map<String, List<double[]>> byNode = new LinkedHashMap<>();
        JSONArray discreteRows = new JSONArray();
        int discreteOutliers = 0;
        // Iterating the step's own node list keeps panels and value rows in that node order; an id
        // the engine did not return is skipped.
        JSONArray ns = step.optJSONArray("nodes");
        if (nodes != null && ns != null) {
            for (int i = 0; i < ns.length(); i++) {
                String id = ns.getJSONObject(i).optString("id");
                JSONObject nd = nodes.optJSONObject(id);
                if (nd != null && nd.optBoolean("discrete", false)
                        && nd.optJSONArray("pit") != null) {
                    JSONArray pit = nd.getJSONArray("pit");
                    JSONArray tail = nd.optJSONArray("pitTail");
                    JSONArray obs = nd.optJSONArray("observed");
                    for (int t = 0; t < pit.length(); t++) {
                        if (pit.isNull(t)) continue;
                        double u = pit.optDouble(t, Double.NaN);
                        // Without an explicit tail the two-sided tail is rebuilt from the
                        // position, e.g. u = 0.003 gives 2 × 0.003 = 0.006, which is below 0.01
                        // and so an outlier; a NaN u is dropped just below.
                        double tl = (tail == null || tail.isNull(t)) ? Math.min(1.0, 2 * Math.min(u, 1 - u))
                                : tail.optDouble(t, Double.NaN);
                        if (!Double.isFinite(u)) continue;
                        boolean f = tl < 0.01;
                        if (f) discreteOutliers++;
                        // The score clamps u to [1e-6, 1 − 1e-6] so normalInverse stays finite, at
                        // most about ±4.75.
                        discreteRows.put(new JSONObject().put("node", id).put("row", t)
                                .put("value", (obs == null || obs.isNull(t)) ? JSONObject.NULL : obs.get(t))
                                .put("score", Probability.normalInverse(
                                        Math.min(Math.max(u, 1e-6), 1 - 1e-6)))
                                .put("tail", tl)
                                .put("outlier", f).put("exact", "givenParticles").put("discrete", true));
                    }
                    // Skips the continuous path, so discrete nodes never reach byNode or the Q-Q
                    // panels.
                    continue;
                }
                /* the observed values: "observedValues" when the node has them, else "observed" */
                JSONArray pit = nd == null ? null : nd.optJSONArray("pit");
                // If "observedValues" exists but is not an array, obs is null and the node is
                // skipped at the next check.
                JSONArray obs = nd == null ? null
                        : (nd.has("observedValues") ? nd.optJSONArray("observedValues")
                                : nd.optJSONArray("observed"));
                if (pit == null || obs == null) continue;
                List<double[]> rows = new ArrayList<>();
                // Pairs positions with values only up to the shorter array. The row index is
                // stored as a double in slot 0 of {t, y, u}.
                for (int t = 0; t < pit.length() && t < obs.length(); t++) {
                    if (pit.isNull(t) || obs.isNull(t)) continue;
                    double u = pit.optDouble(t, Double.NaN);
                    double y = obs.optDouble(t, Double.NaN);
                    if (Double.isFinite(u) && Double.isFinite(y)) {
                        rows.add(new double[]{t, y, u});
                    }
                }
                // Nodes without a usable row are left out, so report never sees an empty list.
                if (!rows.isEmpty()) byNode.put(id, rows);
            }
        }
        if (byNode.isEmpty() && discreteRows.length() == 0) {
            String why = "unrolled".equals(route)
                    ? "the written-out route has no one-step predictive: check the network's nodes "
                            + "with Data and fit on the unrolled network"
                    : "no observed value on the route " + route + " has a one-step predictive";
            return new JSONObject().put("error", why).put("route", route);
        }
        // Check names get an " of id" suffix only when more than one continuous node is reported.
        JSONObject out = report(byNode, byNode.size() > 1);
        if (discreteRows.length() > 0) {
            JSONArray vs = out.getJSONArray("values");
            for (int i = 0; i < discreteRows.length(); i++) vs.put(discreteRows.get(i));
            // The outlier total adds the discrete flags to those report counted.
            out.put("outliers", out.getInt("outliers") + discreteOutliers);
            out.getJSONArray("notes").put("A discrete observed state is judged by its one-step "
                    + "predictive probability: its tail is the probability of the states as likely "
                    + "as it or less; these rows take no part in the Q-Q panels or the scores' "
                    + "checks (a discrete position is not a normal score).");
        }
        out.put("route", route).put("exact", res.optString("exact", ""));
        if (res.has("recognition")) out.put("recognition", res.get("recognition"));
        JSONObject diag = res.optJSONObject("diagnostics");
        // The particle count falls back from "particles" to "parameterDraws" to 0.
        out.put("particles", diag == null ? 0 : diag.optInt("particles", diag.optInt("parameterDraws", 0)));
        // The verdict is taken last so it sees the finished report, discrete rows included.
        out.put("verdict", DataPlots.verdict(out));
        return out;
    }

    /** Packs the per-node scores into Q-Q panels, checks, value rows and notes: one panel
     *  per node and, for nodes with at least three values, an autocorrelation, a variance
     *  and a longest-run check. */
    static JSONObject report(Map<String, List<double[]>> byNode, boolean nameNodes) {
        JSONObject out = new JSONObject();
        JSONArray vs = new JSONArray(), panels = new JSONArray(), ck = new JSONArray(),
                notes = new JSONArray();
        int flagged = 0;
        int total = 0;
        boolean exactAll = true;
        for (Map.Entry<String, List<double[]>> e : byNode.entrySet()) {
            String id = e.getKey();
            List<double[]> rows = e.getValue();
            int n = rows.size();
            double[] z = new double[n];
            for (int i = 0; i < n; i++) {
                double[] r = rows.get(i);
                // The position is clamped only for the score; the tail below uses the raw value,
                // e.g. 0.998 gives tail 0.004 and a flag.
                double u = Math.min(Math.max(r[2], 1e-6), 1 - 1e-6); // the predictive position, clamped
                z[i] = Probability.normalInverse(u);
                /* two-sided tail of the unclamped predictive position */
                double tl = Math.max(0, Math.min(1, 2 * Math.min(r[2], 1 - r[2])));
                boolean f = tl < 0.01;
                if (f) flagged++;
                total++;
                vs.put(new JSONObject().put("node", id).put("row", (int) r[0]).put("value", r[1])
                        .put("score", z[i]).put("tail", tl)
                        .put("outlier", f).put("exact", "givenParticles"));
            }
            // The sorted copy feeds the Q-Q panel, while z stays in time order for the
            // autocorrelation and run checks.
            double[] zs = z.clone();
            Arrays.sort(zs);
            JSONArray pts = new JSONArray();
            int outside = 0;
            for (int k = 1; k <= n; k++) {
                // Plotting position (k − 0.375)/(n + 0.25), e.g. n = 4, k = 1 gives 0.147, an
                // expected score of about −1.05.
                double expected = Probability.normalInverse((k - 0.375) / (n + 0.25));
                // The k-th of n uniform order statistics is Beta(k, n−k+1); mapping its 2.5% and
                // 97.5% quantiles through normalInverse gives a pointwise 95% band.
                double lo = Probability.normalInverse(
                        DataPlots.betaQuantile(0.025, k, n - k + 1));
                double hi = Probability.normalInverse(
                        DataPlots.betaQuantile(0.975, k, n - k + 1));
                boolean o = zs[k - 1] < lo || zs[k - 1] > hi;
                if (o) outside++;
                pts.put(new JSONObject().put("observed", zs[k - 1]).put("expected", expected)
                        .put("lo", lo).put("hi", hi).put("outside", o));
            }
            panels.put(new JSONObject().put("label", id).put("points", pts).put("outside", outside));
            String sfx = nameNodes ? " of " + id : "";
            if (n >= 3) {
                double mean = 0;
                for (double v : z) mean += v / n;
                double num = 0, den = 0;
                for (int i = 0; i < n; i++) {
                    den += (z[i] - mean) * (z[i] - mean);
                    if (i + 1 < n) num += (z[i] - mean) * (z[i + 1] - mean);
                }
                // The autocorrelation falls to 0 when all scores are equal (den = 0).
                double r1 = den > 0 ? num / den : 0;
                // Under independence the lag-1 autocorrelation has mean −1/n and sd 1/√n, so this
                // check is a normal approximation, hence "exact" false. For n = 25 the band runs
                // from −0.432 to 0.352.
                double m1 = -1.0 / n;
                double s1 = 1.0 / Math.sqrt(n);
                double p1 = 2 * (1 - Probability.normal(Math.abs(r1 - m1) / s1));
                ck.put(new JSONObject().put("statistic", "Lag-1 autocorrelation of the normal scores" + sfx)
                        .put("observed", r1).put("lo", m1 - 1.96 * s1).put("median", m1)
                        .put("hi", m1 + 1.96 * s1).put("p", p1).put("exact", false));
                // For N(0,1) scores, (n−1)·s2 is chi-square with n−1 degrees of freedom; cl is its
                // lower CDF, and the p-value doubles the smaller tail.
                double s2 = den / (n - 1);
                double cl = Probability.chiSquare(n - 1, (n - 1) * s2);
                double p2 = 2 * Math.min(cl, 1 - cl);
                ck.put(new JSONObject().put("statistic", "Variance of the normal scores" + sfx)
                        .put("observed", s2)
                        .put("lo", chiSquareQuantile(0.025, n - 1) / (n - 1))
                        .put("median", chiSquareQuantile(0.5, n - 1) / (n - 1))
                        .put("hi", chiSquareQuantile(0.975, n - 1) / (n - 1))
                        .put("p", p2).put("exact", true));
                int longest = 0, run = 0;
                for (int i = 0; i < n; i++) {
                    // A run continues while consecutive scores share a side; a score of exactly 0
                    // counts as positive.
                    run = (i > 0 && ((z[i] >= 0) == (z[i - 1] >= 0))) ? run + 1 : 1;
                    longest = Math.max(longest, run);
                }
                double[] cdf = longestRunCdf(n);
                // Since n ≥ 3, longest is at least 1. P(≥ longest) is 1 − cdf[longest−1] and P(≤
                // longest) is cdf[longest]; the p-value doubles the smaller of the two, capped at
                // 1.
                double pAtLeast = 1 - (longest >= 1 ? cdf[longest - 1] : 0);
                double pAtMost = cdf[longest];
                double p3 = Math.min(1.0, 2 * Math.min(pAtLeast, pAtMost));
                // lo, med and hi end as the smallest r whose CDF reaches 0.025, 0.5 and 0.975
                // respectively.
                int lo = 1, hi = n, med = 1;
                while (lo < n && cdf[lo] < 0.025) lo++;
                while (med < n && cdf[med] < 0.5) med++;
                while (hi > 1 && cdf[hi - 1] >= 0.975) hi--;
                ck.put(new JSONObject().put("statistic", "Longest run of the normal scores on one side" + sfx)
                        .put("observed", longest).put("lo", lo).put("median", med).put("hi", hi)
                        .put("p", p3).put("exact", true));
            } else {
                // Nodes with one or two values keep their rows and tails but get only this note.
                notes.put("Too few observed values of " + id + " (" + n
                        + ") for the scores' checks: the rows and their tails are given.");
            }
        }
        notes.put("Each value is judged by its one-step-ahead predictive given the data before it, "
                + "averaged over the parameters' posterior: its position becomes a normal score, "
                + "so a well-described series gives independent N(0, 1) scores.");
        out.put("qq", new JSONObject().put("scale", "normalScores")
                .put("panels", panels));
        out.put("checks", ck).put("values", vs).put("outliers", flagged).put("replicates", 0)
                .put("predictive", exactAll ? "givenParticles" : "mixed")
                .put("notes", notes);
        return out;
    }

    /** P(longest run of one sign <= r) for n independent symmetric signs, for r = 1..n;
     *  both the band and the p-value of the longest-run check come from it. */
    static double[] longestRunCdf(int n) {
        // f[m] counts the ways to cut m positions into runs of length 1..r; each way fixes a sign
        // sequence once the first sign is chosen, so the probability is 2·f[n]/2ⁿ. For n = 3, r =
        // 1: f[3] = 1, giving 1/4 (+−+ and −+−).
        double[] out = new double[n + 1];
        for (int r = 1; r <= n; r++) {
            double[] f = new double[n + 1];
            f[0] = 1;
            for (int m = 1; m <= n; m++) {
                double s = 0;
                for (int l = 1; l <= Math.min(r, m); l++) s += f[m - l];
                f[m] = s;
            }
            // The min guards against rounding above 1 when r = n.
            out[r] = Math.min(1.0, f[n] / Math.pow(2, n - 1));
        }
        return out;
    }

    /** Quantile of the chi-square distribution by bisection - the bands of the variance check. */
    static double chiSquareQuantile(double q, int df) {
        // hi is doubled until the CDF reaches q, then 200 halvings pin the root, e.g. df = 1, q =
        // 0.975 gives about 5.02.
        double lo = 0, hi = Math.max(10, 4 * df);
        while (Probability.chiSquare(df, hi) < q) hi *= 2;
        for (int it = 0; it < 200; it++) {
            double mid = 0.5 * (lo + hi);
            if (Probability.chiSquare(df, mid) < q) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    /** A seeded uniform draw between the predictive CDF below a value and at or below it. */
    static double randomised(double below, double atOrBelow, long seed) {
        // A fresh Random per call makes the same seed give the same draw, uniform in [below,
        // atOrBelow).
        return below + (atOrBelow - below) * new Random(seed).nextDouble();
    }

}
