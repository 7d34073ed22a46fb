/*
 * Scores and simulates series under a hidden Markov regime model, with Poisson or Gaussian
 * emissions and, for SWITCHING, an AR term on the lagged observation. The constructor turns named
 * parameters into a transition matrix P, ordered regime means mu, scales sd and coefficient phi,
 * then takes the stationary distribution as the start distribution and sets ok only when every
 * check passed. Every public result (log-likelihood, end state, one-step moments and samples,
 * forecast draws, smoothed regimes) first checks ok, then reruns forward on the stored series.
 * smoothed and the backward regime sampling in draw then walk the filtered rows from the end back
 * to the start.
 */
package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Gamma;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discrete-time hidden Markov engines: {@code HMM} (K Markov states, Poisson
 * or Gaussian emissions) and {@code SWITCHING} (the same states plus a
 * within-regime autoregression fed by the lagged observation). Filtering is
 * exact for fixed parameters, so {@link #forward} gives the exact predictive
 * log-score and the exact one-step moments.
 *
 * <p>Parameters: {@code stay<k>}/{@code go<k>_<j>} rows of the transition
 * matrix, {@code rate1} + cumulative {@code step<k>} for ordered Poisson
 * rates, {@code mu1} + {@code gap<k>} for ordered Gaussian means,
 * {@code sigma} or {@code sigma<k>} for the emission scale(s), and
 * (SWITCHING) {@code persistence} for the AR coefficient. The initial
 * distribution is the stationary distribution of the transition matrix.
 * Missing observations contribute no emission term (the filter just predicts
 * forward through them).
 *
 * <p>{@link #draw} decodes the regime paths backward from the filtered state
 * distributions, reports regime indices or their posterior means, and
 * conditions the future on the last observation through the model.
 */
public final class HiddenMarkov implements SeriesModels.Model {
    /**
     * Model codes accepted by handles; SWITCHING turns on the AR emission and the pair-state
     * filter.
     */
    public static final int HMM = 19, SWITCHING = 20;
    /**
     * Keys in the constants map: regime count (default 2), emission type (above 0.5 means Poisson)
     * and whether one sigma is shared by all regimes.
     */
    public static final String NK = "__nk", EMIT = "__emit", SHARED = "__shared";

    /**
     * start is the first index whose observation counts toward the log-likelihood and gets a
     * one-step moment or sample.
     */
    final int K, start;
    final boolean poisson, switching;
    /**
     * mu holds regime means (the rates for Poisson), in increasing order; sd stays zero for
     * Poisson.
     */
    final double[] y, mu, sd;
    final double[][] P;
    /**
     * Null when any parameter check failed.
     */
    final double[] pi0;
    final double phi;
    /**
     * Gate that every public method checks before filtering.
     */
    final boolean ok;

    static boolean handles(int model) { return model == HMM || model == SWITCHING; }

    /** Free-parameter names in the human-editable vocabulary. */
    static List<String> paramNames(int K, boolean poisson, boolean sharedSd,
                                   boolean withPhi) {
        List<String> n = new ArrayList<>();
        for (int k = 1; k <= K; k++) {
            n.add("stay" + k);
            // Each row needs only K-2 shares because the last off-diagonal target takes the
            // remainder, so K=3 gives stay1, go1_1, stay2, go2_1, stay3, go3_1.
            for (int j = 1; j <= K - 2; j++) n.add("go" + k + "_" + j);
        }
        if (poisson) {
            n.add("rate1");
            // Rates are built as rate1 plus positive steps, so rate k always exceeds rate k-1.
            for (int k = 2; k <= K; k++) n.add("step" + k);
        } else {
            n.add("mu1");
            for (int k = 2; k <= K; k++) n.add("gap" + k);
            if (sharedSd) n.add("sigma");
            else for (int k = 1; k <= K; k++) n.add("sigma" + k);
        }
        if (withPhi) n.add("persistence");
        return n;
    }

    /** Build a scorer for the given engine (HMM or SWITCHING). */
    HiddenMarkov(int model, Map<String, Double> constants, double[] y,
                 int fitTo, Map<String, Double> p) {
        // Rounded so a regime count stored as a double maps to an integer.
        K = (int) Math.round(constants.getOrDefault(NK, 2.0));
        poisson = constants.getOrDefault(EMIT, 0.0) > 0.5;
        switching = model == SWITCHING;
        boolean sharedSd = constants.getOrDefault(SHARED, 0.0) > 0.5;
        this.y = y; this.start = fitTo;
        P = new double[K][K]; mu = new double[K]; sd = new double[K];
        // Once good is false, the later blocks and loops are skipped, so one bad value leaves ok
        // false.
        boolean good = K >= 2;
        // transition matrix: each row splits geometrically among allowed targets
        for (int i = 0; good && i < K; i++) {
            double stay = get(p, "stay" + (i + 1));
            // The negated comparisons also reject NaN, which get returns for a missing key.
            if (!(stay >= 0) || !(stay <= 1)) { good = false; break; }
            P[i][i] = stay;
            double rem = 1 - stay;
            int[] tgt = new int[K - 1];
            // tgt lists the off-diagonal columns of row i in index order.
            for (int j = 0, c = 0; j < K; j++) if (j != i) tgt[c++] = j;
            for (int t = 0; t < K - 1; t++) {
                // Worked row: K=3, stay=0.8, go=0.25 leaves rem=0.2; the first target gets 0.05,
                // rem drops to 0.15, and the last target (share 1) gets 0.15, so the row sums to
                // 1.
                double share = t < K - 2
                    ? get(p, "go" + (i + 1) + "_" + (t + 1)) : 1.0;
                // This break leaves only the inner loop; the outer loop stops because its
                // condition tests good.
                if (!(share >= 0) || !(share <= 1)) { good = false; break; }
                P[i][tgt[t]] = rem * share;
                rem -= rem * share;
            }
        }
        if (good) {
            if (poisson) {
                mu[0] = get(p, "rate1");
                good = mu[0] > 0;
                for (int k = 1; k < K && good; k++) {
                    double st = get(p, "step" + (k + 1));
                    // mu[k] is written even on a non-positive step, but good is then false and the
                    // loop ends.
                    good = st > 0; mu[k] = mu[k - 1] + st;
                }
            } else {
                mu[0] = get(p, "mu1"); good = Double.isFinite(mu[0]);
                for (int k = 1; k < K && good; k++) {
                    double g = get(p, "gap" + (k + 1));
                    good = g > 0; mu[k] = mu[k - 1] + g;
                }
                for (int k = 0; k < K && good; k++) {
                    // With a shared sigma every regime reads the same key.
                    sd[k] = get(p, sharedSd ? "sigma" : "sigma" + (k + 1));
                    good = sd[k] > 0;
                }
            }
        }
        double ph = switching ? get(p, "persistence") : 0;
        // Persistence must lie strictly inside (-1, 1); NaN also fails. HMM keeps phi at 0.
        if (switching && (!(ph > -1) || !(ph < 1))) good = false;
        phi = ph;
        this.pi0 = good ? stationary(P) : null;
        ok = good && pi0 != null;
    }

    static double get(Map<String, Double> p, String k) {
        Double v = p.get(k); return v == null ? Double.NaN : v;
    }

    /** Stationary distribution by power iteration. */
    static double[] stationary(double[][] P) {
        int K = P.length;
        // Starts from the uniform vector and applies v ← vP until the largest change is below
        // 1e-15 or 10000 steps pass; e.g. P=[[0.9,0.1],[0.2,0.8]] settles at (2/3, 1/3).
        double[] v = new double[K]; Arrays.fill(v, 1.0 / K);
        for (int it = 0; it < 10000; it++) {
            double[] w = new double[K];
            for (int i = 0; i < K; i++) for (int j = 0; j < K; j++)
                w[j] += v[i] * P[i][j];
            double d = 0;
            for (int j = 0; j < K; j++) d = Math.max(d, Math.abs(w[j] - v[j]));
            v = w;
            if (d < 1e-15) break;
        }
        return v;
    }

    /** log emission density of observation t under regime k entered from
     *  regime j (j only used by the AR emission); NaN when the AR emission
     *  has no lagged observation. */
    double logEmit(int t, int k, int j) {
        double v = y[t];
        // A missing value gives every state log 1 = 0, so the filter only predicts through it.
        if (Double.isNaN(v)) return 0.0;
        if (poisson) {
            // Negative or non-integer counts have zero Poisson probability.
            if (v < 0 || v != Math.rint(v)) return Double.NEGATIVE_INFINITY;
            // Poisson log mass: y·log λ − λ − log y!.
            return v * Math.log(mu[k]) - mu[k] - lgamma(v + 1);
        }
        double m = mu[k];
        if (switching) {
            double prev = t > 0 ? y[t - 1] : Double.NaN;
            if (Double.isNaN(prev)) return Double.NaN; // signal to caller
            // AR mean: the regime mean plus phi times the lagged observation's deviation from the
            // previous regime's mean.
            m += phi * (prev - mu[j]);
        }
        double z = (v - m) / sd[k];
        return -0.5 * (SeriesModels.LOG2PI + z * z) - Math.log(sd[k]);
    }

    static double lgamma(double x) {
        return Gamma.logGamma(x);
    }

    /**
     * Forward filter. Returns f[t][state] (normalised filtered state
     * distribution; for SWITCHING the state is the pair index k·K+j, current
     * regime k, previous regime j). Also accumulates the exact
     * log-likelihood of observations at t ≥ start.
     */
    double[][] forward(double[] llOut) {
        // HMM tracks K regimes; SWITCHING tracks K·K (current, previous) pairs so the AR mean can
        // use mu[j].
        int n = y.length, S = switching ? K * K : K;
        double[][] f = new double[n][S];
        double ll = 0;
        double[] prior = new double[S];
        for (int t = 0; t < n; t++) {
            if (t == 0) {
                // At t=0 the previous regime j comes from the stationary distribution, so pair
                // (k,j) has prior pi0[j]·P[j][k].
                if (switching) for (int k = 0; k < K; k++)
                    for (int j = 0; j < K; j++)
                        prior[k * K + j] = pi0[j] * P[j][k];
                else System.arraycopy(pi0, 0, prior, 0, K);
            } else {
                Arrays.fill(prior, 0);
                double[] last = f[t - 1];
                if (switching) {
                    for (int j = 0; j < K; j++) {
                        double mj = 0;
                        // mj sums the pairs j·K+i, giving the filtered chance that the regime at
                        // t-1 was j; pair (k,j) at t then has prior mj·P[j][k].
                        for (int i = 0; i < K; i++) mj += last[j * K + i];
                        for (int k = 0; k < K; k++) prior[k * K + j] = mj * P[j][k];
                    }
                } else {
                    for (int j = 0; j < K; j++)
                        for (int k = 0; k < K; k++) prior[k] += last[j] * P[j][k];
                }
            }
            double mx = Double.NEGATIVE_INFINITY;
            double[] le = new double[S];
            for (int s = 0; s < S; s++) {
                int k = switching ? (s / K) : s, j = switching ? (s % K) : 0;
                double e = logEmit(t, k, j);
                // NaN means no lagged value (t=0 or a missing y[t-1]), so SWITCHING falls back to
                // the emission without the AR term.
                if (Double.isNaN(e)) e = switching ? logEmitNoAr(t, k) : 0.0;
                le[s] = e;
                // mx is the largest log emission among states with positive prior, the shift for a
                // log-sum-exp that avoids underflow.
                if (prior[s] > 0) mx = Math.max(mx, e);
            }
            // Every reachable state finds the observation impossible; the likelihood is -infinity
            // and f is returned only partly filled.
            if (mx == Double.NEGATIVE_INFINITY) { llOut[0] = Double.NEGATIVE_INFINITY; return f; }
            double z = 0;
            for (int s = 0; s < S; s++) {
                f[t][s] = prior[s] * Math.exp(le[s] - mx); z += f[t][s];
            }
            if (!(z > 0)) { llOut[0] = Double.NEGATIVE_INFINITY; return f; }
            for (int s = 0; s < S; s++) f[t][s] /= z;
            // Log predictive density of y[t] is mx + log z. A missing value adds nothing: all le
            // are 0, so mx=0 and z=1.
            if (t >= start && !Double.isNaN(y[t])) ll += mx + Math.log(z);
        }
        llOut[0] = ll; return f;
    }

    @Override public JSONObject endState() {
        // filtered end-state regime marginals
        if (!ok || y.length == 0) return null;
        double[] ll = new double[1];
        double[][] f = forward(ll);
        if (!Double.isFinite(ll[0])) return null;
        // Last filtered row; for SWITCHING the pairs are summed over the previous regime to give K
        // marginals.
        double[] last = f[y.length - 1];
        double[] p = new double[K];
        if (switching) {
            for (int k = 0; k < K; k++) for (int j = 0; j < K; j++)
                p[k] += last[k * K + j];
        } else System.arraycopy(last, 0, p, 0, K);
        return new JSONObject()
            .put("kind", "regimes")
            .put("probabilities", new JSONArray(p));
    }

    private double logEmitNoAr(int t, int k) {
        double v = y[t];
        if (Double.isNaN(v)) return 0.0;
        // Same Gaussian density as logEmit but centred on mu[k] alone.
        double z = (v - mu[k]) / sd[k];
        return -0.5 * (SeriesModels.LOG2PI + z * z) - Math.log(sd[k]);
    }

    @Override public double logLik() {
        if (!ok) return Double.NEGATIVE_INFINITY;
        double[] ll = new double[1]; forward(ll); return ll[0];
    }

    /** marginal regime probabilities from a filtered row (SWITCHING pairs
     *  summed over the previous regime) */
    double[] regimes(double[] row) {
        // HMM gets the row itself, not a copy, so callers that modify the result must clone it.
        if (!switching) return row;
        double[] out = new double[K];
        // Pair index s = k·K + j, so s / K is the current regime k.
        for (int s = 0; s < row.length; s++) out[s / K] += row[s];
        return out;
    }

    @Override public double[][] oneStepMoments() {
        int n = y.length;
        double[] mean = new double[n], var = new double[n];
        Arrays.fill(mean, Double.NaN); Arrays.fill(var, Double.NaN);
        if (!ok) return new double[][]{mean, var};
        double[] ll = new double[1];
        double[][] f = forward(ll);
        if (ll[0] == Double.NEGATIVE_INFINITY) return new double[][]{mean, var};
        // Prediction needs the filtered row at t-1, so t=0 and indices before start stay NaN.
        for (int t = Math.max(start, 1); t < n; t++) {
            double[] prev = regimes(f[t - 1]);
            double m1 = 0, m2 = 0;
            for (int j = 0; j < K; j++) for (int k = 0; k < K; k++) {
                // Weight of moving from regime j (filtered at t-1) to regime k at t.
                double w = prev[j] * P[j][k];
                // Poisson variance equals its mean.
                double cm = mu[k], cv = poisson ? mu[k] : sd[k] * sd[k];
                if (switching && !Double.isNaN(y[t - 1])) cm += phi * (y[t - 1] - mu[j]);
                m1 += w * cm; m2 += w * (cv + cm * cm);
            }
            // Mixture variance = E[cv + cm²] − mean², clamped at 0 against rounding; e.g. equal
            // weights, means 0 and 2, variance 1 each: m1=1, m2=3, var=2.
            mean[t] = m1; var[t] = Math.max(0, m2 - m1 * m1);
        }
        return new double[][]{mean, var};
    }

    @Override public double[] oneStepSample(Random rng) {
        int n = y.length;
        double[] out = new double[n]; Arrays.fill(out, Double.NaN);
        if (!ok) return out;
        double[] ll = new double[1];
        double[][] f = forward(ll);
        if (ll[0] == Double.NEGATIVE_INFINITY) return out;
        for (int t = Math.max(start, 1); t < n; t++) {
            double[] prev = regimes(f[t - 1]);
            // Samples the previous regime from the filtered marginals, then the new regime from
            // that row of P, then the observation.
            int j = pick(prev, rng.nextDouble());
            int k = pick(P[j], rng.nextDouble());
            double prevY = t > 0 ? y[t - 1] : Double.NaN;
            out[t] = emit(k, j, prevY, rng);
        }
        return out;
    }

    /** draws an emission for regime k entered from regime j */
    double emit(int k, int j, double prevY, Random rng) {
        if (poisson) return poissonDraw(mu[k], rng);
        double m = mu[k];
        // A missing lag drops the AR term, matching logEmitNoAr.
        if (switching && !Double.isNaN(prevY)) m += phi * (prevY - mu[j]);
        return m + sd[k] * rng.nextGaussian();
    }

    /**
     * Walks the normalised cumulative weights until they pass u; e.g. w=[1,3], u=0.3 gives sums
     * 0.25 then 1.0, so index 1. The last index covers rounding that leaves the sum just below u.
     */
    static int pick(double[] w, double u) {
        double s = 0, tot = 0;
        for (double x : w) tot += x;
        for (int i = 0; i < w.length; i++) {
            s += w[i] / tot;
            if (u < s) return i;
        }
        return w.length - 1;
    }

    static double poissonDraw(double lam, Random rng) {
        // Above a rate of 50, a rounded normal approximation clamped at 0; otherwise uniforms are
        // multiplied until the product falls to e^-λ or below, and the count minus one is
        // returned.
        if (lam > 50) return Math.max(0,
            Math.round(lam + Math.sqrt(lam) * rng.nextGaussian()));
        double L = Math.exp(-lam), p = 1; int k = 0;
        do { k++; p *= rng.nextDouble(); } while (p > L);
        return k - 1;
    }

    @Override public SeriesModels.Draw draw(int h, Random rng, boolean withPaths) {
        int n = y.length;
        // Forecasts stay NaN when parameters are invalid or the data are impossible.
        SeriesModels.Draw d = new SeriesModels.Draw(); d.forecasts = new double[h]; Arrays.fill(d.forecasts, Double.NaN);
        if (!ok) { d.now = Double.NaN; return d; }
        double[] ll = new double[1];
        double[][] f = forward(ll);
        if (ll[0] == Double.NEGATIVE_INFINITY) { d.now = Double.NaN; return d; }
        // backward sampling of regimes, or exact smoothing without rng
        int[] st = new int[n];
        // Without an rng, draw reports exact smoothed averages instead of one sampled regime path.
        double[][] sm = rng == null ? smoothed(f) : null;
        if (rng != null) {
            if (switching) {
                // The last pair gives the final regime and its previous regime; going back, the
                // regime at t is the previous regime of the pair at t+1, and t's own previous
                // regime is drawn from the filtered pairs f[t][k·K+j].
                int pair = pick(f[n - 1], rng.nextDouble());
                st[n - 1] = pair / K; int nextState = pair % K;
                for (int t = n - 2; t >= 0; t--) {
                    int k = nextState;
                    double[] w = new double[K];
                    for (int j = 0; j < K; j++) w[j] = f[t][k * K + j];
                    st[t] = k; nextState = pick(w, rng.nextDouble());
                }
            } else {
                st[n - 1] = pick(f[n - 1], rng.nextDouble());
                for (int t = n - 2; t >= 0; t--) {
                    double[] w = f[t].clone();
                    // Backward sampling: P(regime j at t | rest) ∝ f[t][j]·P[j][st[t+1]].
                    for (int j = 0; j < K; j++) w[j] *= P[j][st[t + 1]];
                    st[t] = pick(w, rng.nextDouble());
                }
            }
        }
        if (withPaths) {
            d.path = new double[n]; d.latent = new double[n];
            for (int t = 0; t < n; t++) {
                if (rng != null) {
                    // Path holds the sampled regime's mean, with no AR adjustment; latent holds
                    // the 1-based regime index.
                    d.path[t] = mu[st[t]]; d.latent[t] = st[t] + 1;
                } else {
                    double m = 0, r = 0;
                    for (int k = 0; k < K; k++) {
                        // Smoothed expectations of the regime mean and of the 1-based index; sm is
                        // already K wide for SWITCHING.
                        m += sm[t][k] * mu[k]; r += sm[t][k] * (k + 1);
                    }
                    d.path[t] = m; d.latent[t] = r;
                }
            }
        }
        double[] nowP = regimes(f[n - 1]);
        if (rng != null) d.now = st[n - 1] + 1;
        else {
            double r = 0; for (int k = 0; k < K; k++) r += nowP[k] * (k + 1);
            d.now = r;
        }
        // forecast: simulate for paths, propagate moments otherwise
        if (rng != null) {
            // Simulates forward from the final regime and the last observation, each draw feeding
            // the next step's lag.
            int s = st[n - 1];
            double prevY = y[n - 1];
            for (int k = 0; k < h; k++) {
                int k2 = pick(P[s], rng.nextDouble());
                double v = emit(k2, s, prevY, rng);
                d.forecasts[k] = v; prevY = v; s = k2;
            }
        } else {
            // w carries regime probabilities forward; condPrev[k] is the expected previous value
            // given regime k.
            double[] w = nowP.clone();
            double prevMean = y[n - 1];
            // conditioning for AR emission uses expected previous value
            double[] condPrev = new double[K]; // E[prev | from-state k]
            for (int k = 0; k < K; k++) condPrev[k] =
                Double.isNaN(prevMean) ? mu[k] : prevMean;
            for (int step = 0; step < h; step++) {
                double[] w2 = new double[K];
                double[] cm = new double[K];
                for (int j = 0; j < K; j++) for (int k = 0; k < K; k++) {
                    double pr = w[j] * P[j][k]; w2[k] += pr;
                    // cm[k] collects probability-weighted conditional means; after dividing by
                    // w2[k] it is E[y | regime k] and becomes the next step's condPrev.
                    cm[k] += pr * (mu[k] + (switching ? phi * (condPrev[j] - mu[j]) : 0));
                }
                double m = 0;
                for (int k = 0; k < K; k++) {
                    if (w2[k] > 0) cm[k] /= w2[k];
                    m += w2[k] * cm[k];
                }
                d.forecasts[step] = m;
                w = w2; condPrev = cm;
            }
        }
        return d;
    }

    /** exact regime smoothing (backward pass), regime-marginal for SWITCHING */
    double[][] smoothed(double[][] f) {
        int n = y.length;
        if (switching) {
            double[][] sp = new double[n][];
            // At the final step smoothed equals filtered.
            sp[n - 1] = f[n - 1].clone();
            for (int t = n - 2; t >= 0; t--) {
                double[] o = new double[K * K];
                for (int k = 0; k < K; k++) {
                    // smoothed weight of regime k at t, taken from the pairs at t+1
                    double marg = 0; double rowSum = 0;
                    // Smoothed chance of regime k at t: the pairs at t+1 whose previous regime is
                    // k.
                    for (int k2 = 0; k2 < K; k2++) marg += sp[t + 1][k2 * K + k];
                    for (int j = 0; j < K; j++) rowSum += f[t][k * K + j];
                    // spread over the previous-regime axis by the filtered weights
                    if (rowSum > 0)
                        for (int j = 0; j < K; j++)
                            o[k * K + j] = f[t][k * K + j] / rowSum * marg;
                }
                sp[t] = o;
            }
            double[][] r = new double[n][];
            for (int t = 0; t < n; t++) r[t] = regimes(sp[t]);
            return r;
        }
        double[][] s = new double[n][];
        // Cloned because regimes returns the filtered row itself for HMM.
        s[n - 1] = regimes(f[n - 1]).clone();
        for (int t = n - 2; t >= 0; t--) {
            double[] ft = regimes(f[t]);
            double[] o = new double[K];
            for (int k = 0; k < K; k++) {
                double pred = 0;
                for (int j = 0; j < K; j++) pred += ft[j] * P[j][k];
                // pred is the predicted chance of regime k at t+1; the recursion adds
                // f[j]·P[j][k]·s[k]/pred, skipping unreachable regimes to avoid dividing by zero.
                if (pred <= 0) continue;
                for (int j = 0; j < K; j++)
                    o[j] += ft[j] * P[j][k] / pred * s[t + 1][k];
            }
            s[t] = o;
        }
        return s;
    }

    /** smoothed regime probabilities, or null when unavailable */
    public static double[][] smoothedRegimes(SeriesModels.Model m) {
        // Null for other model types, invalid parameters or data with zero likelihood.
        if (!(m instanceof HiddenMarkov)) return null;
        HiddenMarkov h = (HiddenMarkov) m;
        if (!h.ok) return null;
        double[] ll = new double[1];
        double[][] f = h.forward(ll);
        if (ll[0] == Double.NEGATIVE_INFINITY) return null;
        return h.smoothed(f);
    }
}
