package uk.co.weltevik.minerva.model.dbn;

import cern.jet.stat.Probability;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;
import uk.co.weltevik.minerva.model.particle.KalmanTypes;
import uk.co.weltevik.minerva.model.particle.MatrixGrammar;
import uk.co.weltevik.minerva.model.particle.SeriesModels;

/**
 * Reading a solved dynamic network into per-node results: mixing the
 * per-route results of a nonlinear network, the linear-Gaussian class A
 * reading through a Kalman smoother per particle, and the density and
 * quantile summaries both use.
 */
public final class DbnResults
{
    private DbnResults() {}

    static final double[] Q = {0.05, 0.25, 0.50, 0.75, 0.95};

    /** Upper bound on the particles a reading averages per step; a longer run is subsampled. */
    static final int MAX_PARTICLES = 400;
    /** Number of grid points of a density. */
    static final int GRID = 48;

    /**
     * Lay one route's per-particle path out at column offset {@code at},
     * filling {@code count} columns; a shorter path is tiled to fill them.
     */
    static void copyPath(double[] src, double[] dst, int at, int count)
    {
        // A path at least count long is truncated to its first count values.
        if (src.length >= count) { System.arraycopy(src, 0, dst, at, count); return; }
        // A shorter path repeats cyclically, e.g. a path of 3 into 5 columns fills with indices
        // 0,1,2,0,1.
        for (int q = 0; q < count; q++) dst[at + q] = src[q % src.length];
    }

    /** Weighted mixture of per-route {@link NonlinearDbn.Result}s over a shared step range. */
    static final class Mixture
    {
        double[][][] pm;                       // [node][step][particle] mean
        double[][][] pv;                       // [node][step][particle] variance
        /**
         * Each column's weight is its route's weight split evenly over that route's columns, so
         * all columns of one route sum to the route weight.
         */
        double[] W;                            // route weight / that route's path count, per particle
        Map<String, double[]> filteredMean = new LinkedHashMap<String, double[]>();
        Map<String, double[]> filteredSd = new LinkedHashMap<String, double[]>();
        int slots;
        double[][] pit;                        // route-weight-mixed PIT, [step][node], or null
    }

    /**
     * Mix routes' per-particle columns by their weights: each route gets as
     * many columns as its longest path, each carrying an equal share of the
     * route's weight. Filtered summaries are mixed by {@code wAt[step][route]}
     * when given, else by the static {@code w[route]} (equal weights when null).
     */
    static Mixture mixRows(NonlinearDbn.Result[] rs, double[] w, double[][] wAt,
                           String[] ids, int n, int L)
    {
        int K = rs.length;
        double[] rw = w;
        // With no weights given every route counts equally, e.g. 4 routes get 0.25 each.
        if (rw == null) { rw = new double[K]; java.util.Arrays.fill(rw, 1.0 / K); }
        int[] per = new int[K];
        int P = 0;
        for (int k = 0; k < K; k++)
        {
            // The column count starts at 1 so a route whose paths are all empty still takes a
            // slot; copyPath with an empty source would then divide by zero, so routes need
            // non-empty paths.
            int m = 1;
            for (int a = 0; a < n; a++) for (int t = 0; t < L; t++)
                m = Math.max(m, rs[k].pathMean[a][t].length);
            per[k] = m;
            P += m;
        }
        Mixture mx = new Mixture();
        mx.slots = P;
        mx.pm = new double[n][L][P];
        mx.pv = new double[n][L][P];
        mx.W = new double[P];
        int at = 0;
        for (int k = 0; k < K; k++)
        { // lay the K routes' paths end to end: the mixture is the union of the routes
            for (int a = 0; a < n; a++) for (int t = 0; t < L; t++)
            {
                copyPath(rs[k].pathMean[a][t], mx.pm[a][t], at, per[k]);
                copyPath(rs[k].pathVar[a][t], mx.pv[a][t], at, per[k]);
            }
            // E.g. a route of weight 0.6 with 3 columns gives each column 0.2.
            for (int m = 0; m < per[k]; m++) mx.W[at + m] = rw[k] / per[k];
            at += per[k];
        }
        // filtered summaries: route-weighted, whichever route carries the node
        for (int a = 0; a < n; a++)
        {
            boolean any = false;
            // A node no route filters gets no filtered summary, rather than a row of zeros.
            for (NonlinearDbn.Result r : rs) any |= r.filteredMean.get(ids[a]) != null;
            if (!any) continue;
            double[] fm = new double[L], fs = new double[L];
            for (int t = 0; t < L; t++)
            {
                double m1 = 0, m2 = 0, ws = 0;
                for (int k = 0; k < K; k++)
                {
                    double[] fmk = rs[k].filteredMean.get(ids[a]);
                    double[] fsk = rs[k].filteredSd.get(ids[a]);
                    // A route that does not carry the node adds nothing, and the weights are
                    // renormalised over the routes that do.
                    if (fmk == null) continue;
                    double wt = wAt == null ? rw[k] : wAt[t][k];
                    m1 += wt * fmk[t];
                    ws += wt;
                    // The mixture's second moment adds each route's variance plus squared mean;
                    // the variance is then m2 minus m1 squared, clamped at zero against rounding.
                    m2 += wt * (fsk[t] * fsk[t] + fmk[t] * fmk[t]);
                }
                if (ws > 0) { m1 /= ws; m2 /= ws; }
                fm[t] = m1;
                fs[t] = Math.sqrt(Math.max(m2 - m1 * m1, 0));
            }
            mx.filteredMean.put(ids[a], fm);
            mx.filteredSd.put(ids[a], fs);
        }
        // PIT mixed by route weight. Only routes with a finite value are
        // averaged, over the weight of those that had one.
        boolean anyPit = false;
        for (NonlinearDbn.Result r : rs) anyPit |= r.pit != null;
        if (anyPit)
        {
            mx.pit = new double[L][n];
            for (int t = 0; t < L; t++) for (int a = 0; a < n; a++)
            {
                double s = 0, ws = 0;
                for (int k = 0; k < K; k++)
                {
                    // A route without PIT, or whose PIT is shorter than the step or node index,
                    // counts as missing and is skipped.
                    double u = rs[k].pit != null && t < rs[k].pit.length && a < rs[k].pit[t].length
                            ? rs[k].pit[t][a] : Double.NaN;
                    if (!Double.isFinite(u)) continue;
                    // step t uses the previous step's weights; step 0 and no
                    // per-step weights fall back to the static w.
                    double wt = wAt == null ? rw[k] : (t == 0 ? rw[k] : wAt[t - 1][k]);
                    s += wt * u; ws += wt;
                }
                // With no route having a finite value the mixed PIT is NaN rather than zero.
                mx.pit[t][a] = ws > 0 ? s / ws : Double.NaN;
            }
        }
        return mx;
    }

    // ------------------------------------------------------------------
    // Class A: linear-Gaussian, read per particle from the Kalman smoother
    // ------------------------------------------------------------------

    public static JSONObject classA(DbnCompiler.Compiled c, Function<String, double[]> samples)
    {
        // Only classes A and A' are read through the Kalman smoother.
        if (!"A".equals(c.stepClass) && !"A'".equals(c.stepClass))
        {
            throw new IllegalArgumentException("Not a linear-Gaussian step (class " + c.stepClass + ").");
        }
        JSONObject spec = c.seriesSpec;
        int code = TimeSeriesBuilder.code(spec);
        Map<String, Double> cs = TimeSeriesBuilder.seriesConstants(spec);
        double[] y = TimeSeriesBuilder.values(spec);
        int K = TimeSeriesBuilder.width(spec);
        // The series values are laid out row-major, K observed columns per period, so T is the
        // number of periods.
        int T = y.length / K;
        MatrixGrammar gN = MatrixGrammar.of(c.nodeMatrices);
        int nNodes = c.nodes.size();

        // Each static's particle sample; every static must have one.
        int n = 1;
        double[][] pv = new double[c.statics.size()][];
        for (int i = 0; i < pv.length; i++)
        {
            pv[i] = samples == null ? null : samples.apply(c.statics.get(i));
            if (pv[i] == null || pv[i].length == 0)
            {
                throw new IllegalArgumentException("No particle values for the static node "
                        + c.statics.get(i) + ": calculate the network first.");
            }
            // The last static's length sets the particle count; every sample is indexed up to it,
            // so all statics must share that length.
            n = pv[i].length;
        }
        // Subsample to at most about MAX_PARTICLES particles: each one costs
        // a Kalman filter and smoother run.
        int step = Math.max(1, n / MAX_PARTICLES);
        // Ceiling division counts the indices 0, step, 2·step, … below n.
        int m = (n + step - 1) / step;
        double[][][] mean = new double[nNodes][T][m], sd = new double[nNodes][T][m];
        double ll = Double.NaN;
        int used = 0, k = 0, idx = 0;
        while (k < n)
        {
            Map<String, Double> p = new HashMap<String, Double>();
            for (int i = 0; i < pv.length; i++) p.put(c.statics.get(i), pv[i][k]);
            SeriesModels.Model md = SeriesModels.of(code, cs, y, 0, p);
            double l = md.logLik();
            // A particle with a non-finite likelihood is not smoothed; its predictions become NaN
            // and it is not counted in used.
            double[][][] st = Double.isFinite(l) ? KalmanTypes.smoothedStates(md) : null;
            // Log-evidence is only reported with no statics, where every particle gives the same
            // likelihood.
            if (pv.length == 0) ll = l;
            for (int t = 0; t < T; t++)
            {
                double[][] Z = null, H = null, d = null;
                if (st != null)
                {
                    // The observation matrices at this period, with its inputs
                    // and its sampling interval.
                    Map<String, Double> in = inputsAt(cs, gN, t);
                    double dt = dtAt(cs, t);
                    Z = gN.evaluate("Z", p, dt, t, in);
                    H = gN.evaluate("H", p, dt, t, in);
                    d = gN.evaluate("d", p, dt, t, in);
                }
                for (int r = 0; r < nNodes; r++)
                {
                    if (st == null) { mean[r][t][idx] = Double.NaN; sd[r][t][idx] = Double.NaN; continue; }
                    double[] a = st[t][0];
                    double[] V = st[t][1];
                    int ms = a.length;
                    // Each node's predictive mean is d plus Z·a and its variance H plus Z·V·Zᵀ,
                    // with V stored row-major as a flat ms×ms array.
                    double mu = d == null ? 0 : d[r][0];
                    double var = H[r][r];
                    for (int i = 0; i < ms; i++)
                    {
                        mu += Z[r][i] * a[i];
                        for (int j = 0; j < ms; j++) var += Z[r][i] * V[i * ms + j] * Z[r][j];
                    }
                    mean[r][t][idx] = mu;
                    sd[r][t][idx] = Math.sqrt(Math.max(var, 0));
                }
            }
            if (st != null) used++;
            k += step;
            idx++;
        }

        JSONObject nodesOut = new JSONObject();
        for (int r = 0; r < nNodes; r++)
        {
            String id = c.nodes.get(r);
            int oi = c.observed.indexOf(id);
            JSONArray mu = new JSONArray();
            JSONArray bands = new JSONArray();
            JSONArray obs = new JSONArray();
            JSONArray dens = new JSONArray();
            for (int t = 0; t < T; t++)
            {
                double v = oi >= 0 ? y[t * K + oi] : Double.NaN;
                obs.put(Double.isFinite(v) ? (Object) v : JSONObject.NULL);
                // An observed value is reported exactly: the mean and every quantile equal it and
                // no density is given for that period.
                if (Double.isFinite(v))
                {
                    JSONArray b = new JSONArray();
                    for (int q = 0; q < Q.length; q++) b.put(v);
                    bands.put(b);
                    mu.put(v);
                    continue;
                }
                double s = 0;
                int cnt = 0;
                for (double x : mean[r][t]) if (Double.isFinite(x)) { s += x; cnt++; }
                // The mean skips NaN particles; with none finite it is null.
                mu.put(cnt > 0 ? (Object) (s / cnt) : JSONObject.NULL);
                bands.put(mixtureQuantiles(mean[r][t], sd[r][t]));
                // Equal-weight density of the per-particle predictions.
                double[] w = new double[mean[r][t].length];
                Arrays.fill(w, 1.0);
                // The density goes at index t so periods stay aligned even when observed periods
                // leave gaps in between.
                dens.put(t, density(w, mean[r][t], sd[r][t]));
            }
            nodesOut.put(id, new JSONObject()
                    .put("mean", mu).put("bands", bands).put("observed", obs)
                    .put("state", c.states.contains(id))
                    .put("density", dens));
        }
        JSONObject out = new JSONObject()
                .put("class", c.stepClass)
                .put("quantiles", new JSONArray(Q))
                .put("nodes", nodesOut)
                .put("particles", used);
        // Only finite log-evidence is reported, only when there are no statics.
        if (pv.length == 0 && Double.isFinite(ll)) out.put("logEvidence", ll);
        return out;
    }

    /**
     * Weighted Gaussian kernel density of a mixture of particles. Each
     * particle's kernel sd is its own s where positive, else a Silverman
     * bandwidth 1.06 . sigma_w . Neff^(-1/5) shared by the point particles.
     * The grid spans each particle's mean plus or minus 4 of its kernel sd.
     * Returns [[x...], [density...]] on GRID points, rounded to 5 significant
     * figures, or null when there is no positive finite weight or no range.
     */
    public static JSONArray density(double[] w, double[] m, double[] s)
    {
        int n = m.length;
        double tw = 0, mean = 0, w2 = 0;
        for (int i = 0; i < n; i++)
        {
            if (w[i] > 0 && Double.isFinite(m[i])) { tw += w[i]; mean += w[i] * m[i]; }
        }
        // The negated test also returns null when the total weight is NaN.
        if (!(tw > 0)) return null;
        mean /= tw;
        double var = 0, pointW = 0;
        for (int i = 0; i < n; i++)
        {
            if (w[i] > 0 && Double.isFinite(m[i]))
            {
                double p = w[i] / tw;
                var += p * (m[i] - mean) * (m[i] - mean);
                w2 += p * p;
                if (!(s[i] > 0)) pointW += p;
            }
        }
        double sdAll = Math.sqrt(var);
        // 1/w2 is the effective particle count, e.g. 100 equal weights give w2 0.01 and a factor
        // 100^-0.2 ≈ 0.398; the shared bandwidth is only needed when some particle has no sd of
        // its own.
        double h = pointW > 0 ? 1.06 * sdAll * Math.pow(1.0 / w2, -0.2) : 0;
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            if (w[i] <= 0 || !Double.isFinite(m[i])) continue;
            double si = s[i] > 0 ? s[i] : h;
            lo = Math.min(lo, m[i] - 4 * si);
            hi = Math.max(hi, m[i] + 4 * si);
        }
        // All point particles at one value with zero spread give no range, and so null.
        if (!(hi > lo)) return null;
        double[] x = new double[GRID], f = new double[GRID];
        for (int g = 0; g < GRID; g++) x[g] = lo + (hi - lo) * g / (GRID - 1);
        for (int i = 0; i < n; i++)
        {
            if (w[i] <= 0 || !Double.isFinite(m[i])) continue;
            double si = s[i] > 0 ? s[i] : h;
            // A point particle with a zero shared bandwidth adds no kernel.
            if (!(si > 0)) continue;
            double p = w[i] / tw;
            double c = p / (si * Math.sqrt(2 * Math.PI));
            for (int g = 0; g < GRID; g++)
            {
                double z = (x[g] - m[i]) / si;
                // Kernels beyond 8 sd are skipped as negligible.
                if (Math.abs(z) < 8) f[g] += c * Math.exp(-0.5 * z * z);
            }
        }
        JSONArray xs = new JSONArray(), fs = new JSONArray();
        for (int g = 0; g < GRID; g++) { xs.put(round(x[g])); fs.put(round(f[g])); }
        return new JSONArray().put(xs).put(fs);
    }

    /** Rounds to 5 significant figures; zero and non-finite values pass through. */
    static double round(double v)
    {
        if (v == 0 || !Double.isFinite(v)) return v;
        // The scale keeps 5 significant digits, e.g. 1234.567 has ceil(log10)=4, scale 10 and
        // rounds to 1234.6.
        double sc = Math.pow(10, 5 - Math.ceil(Math.log10(Math.abs(v))));
        return Math.round(v * sc) / sc;
    }

    /** The inputs bound at one observed period, read by name, NaN when absent */
    static Map<String, Double> inputsAt(Map<String, Double> cs, MatrixGrammar g, int t)
    {
        Map<String, Double> in = new HashMap<String, Double>();
        for (String nm : g.inputs)
        {
            // Inputs are read from constants named in_<name>_<period>.
            Double v = cs.get("in_" + nm + "_" + t);
            in.put(nm, v == null ? Double.NaN : v.doubleValue());
        }
        return in;
    }

    /**
     * The sampling interval at one observed period, from the tm constants:
     * back to the previous tick when both are present, else forward to the
     * next tick, else 1.
     */
    static double dtAt(Map<String, Double> cs, int t)
    {
        Double a = cs.get("tm" + (t - 1));
        Double b = cs.get("tm" + t);
        // With a previous tick the interval looks back, e.g. tm2=5 and tm3=7 give 2 at period 3;
        // period 0 has no previous tick and looks forward.
        if (a != null && b != null) return b - a;
        Double n1 = cs.get("tm" + (t + 1));
        return b != null && n1 != null ? n1 - b : 1;
    }

    /**
     * Quantiles of the equal-weight mixture sum_i N(mean_i, sd_i^2): bisection
     * on the normal cdf.
     */
    static JSONArray mixtureQuantiles(double[] mean, double[] sd)
    {
        int k = 0;
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < mean.length; i++)
        {
            if (!Double.isFinite(mean[i]) || !Double.isFinite(sd[i])) continue;
            k++;
            // The bracket spans each finite component plus or minus 8 sd, so every quantile lies
            // inside it.
            lo = Math.min(lo, mean[i] - 8 * sd[i]);
            hi = Math.max(hi, mean[i] + 8 * sd[i]);
        }
        JSONArray out = new JSONArray();
        // With no finite component the quantile list is empty.
        if (k == 0) return out;
        for (double q : Q)
        {
            double a = lo, b = hi;
            // Bisection stops after 200 halvings or when the bracket is relatively narrower than
            // 1e-12.
            for (int it = 0; it < 200 && b - a > 1e-12 * Math.max(1, Math.abs(a)); it++)
            {
                double x = 0.5 * (a + b), cdf = 0;
                for (int i = 0; i < mean.length; i++)
                {
                    if (!Double.isFinite(mean[i]) || !Double.isFinite(sd[i])) continue;
                    // A zero-sd component is a point mass and steps from 0 to 1 at its mean.
                    cdf += sd[i] > 0 ? Probability.normal((x - mean[i]) / sd[i])
                            : (x >= mean[i] ? 1 : 0);
                }
                if (cdf / k < q) a = x; else b = x;
            }
            out.put(0.5 * (a + b));
        }
        return out;
    }

}
