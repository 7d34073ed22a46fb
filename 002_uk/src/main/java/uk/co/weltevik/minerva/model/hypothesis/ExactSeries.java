package uk.co.weltevik.minerva.model.hypothesis;

import java.util.Arrays;
import java.util.Map;

import uk.co.weltevik.minerva.model.particle.SeriesModels;
import uk.co.weltevik.minerva.model.particle.StateSpace;

/**
 * Exactly computable time-series models on the regression-adjusted working series: linear-Gaussian state-space
 * models (local level, local linear trend, structural seasonal / damped trend, ARMA) filtered by the shared
 * {@link StateSpace} Kalman engine, a GARCH(1,1) volatility recursion, an exact change-point segment posterior and
 * VAR(p) fitted values and forecasts.
 */
final class ExactSeries {
    private ExactSeries() {
    }

    static final double LOG2PI = Math.log(2.0 * Math.PI);

    /** Model codes whose likelihood is the exact Kalman forward pass. */
    static boolean linearGaussian(int code) {
        return code == 1 || code == 2 || code == 7 || code == 3 || code == 4;
    }

    static double get(final Map<String, Double> p, final String k) {
        final Double v = p.get(k);
        return v == null ? Double.NaN : v.doubleValue();
    }

    /** State-space model on the working series {@code z}; {@code w} is the (differenced) series actually filtered,
     *  {@code reg} / {@code regF} the in-sample and future regression effects, {@code d} the differencing order. */
    static final class Ssm {
        int m, d;
        double[][] T, Q, P0;
        double[] Z, a0;
        double H;
        /** Mean subtracted from {@code w} before filtering (the ARMA intercept, otherwise 0). */
        double mu;
        boolean log;
        double[] z, w, reg, regF;
        boolean regressed;
    }

    /**
     * The regression-adjusted working series {@code z}: the regression effect is removed from each observation
     * (divided out by {@code exp(reg)} for a log model, subtracted otherwise), then the log is taken for a log
     * model; NaN observations stay NaN. Returns {@code {z, reg, regF, {nx}}}, or null when the regression
     * effects cannot be computed.
     */
    static double[][] modelSeries(final Map<String, Double> c, final double[] y, final Map<String, Double> p) {
        final boolean log = c.getOrDefault("__log", 0.0).doubleValue() > 0.5;
        final int nx = (int) Math.round(c.getOrDefault("__nx", 0.0).doubleValue());
        double[] reg = new double[y.length];
        double[] regF = new double[0];
        if (nx > 0) {
            final double[][] r = SeriesModels.regression(c, p, y.length, nx);
            if (r == null) return null;
            reg = r[0];
            regF = r[1];
        }
        final double[] z = new double[y.length];
        for (int t = 0; t < y.length; t++) {
            // On a log scale the regression effect acts multiplicatively, so it is divided out
            // before the log is taken.
            final double a = Double.isNaN(y[t]) ? Double.NaN : (log ? (y[t] * Math.exp(-reg[t])) : (y[t] - reg[t]));
            // A non-positive adjusted value has no log and becomes minus infinity rather than NaN,
            // so it is not treated as missing.
            z[t] = (log && !Double.isNaN(a)) ? (a > 0.0 ? Math.log(a) : Double.NEGATIVE_INFINITY) : a;
        }
        return new double[][] { z, reg, regF, { nx } };
    }

    // ------------------------------------------------------------------ linear-Gaussian SSMs

    /** Casts a level / trend / structural / ARMA model to a Kalman {@link Ssm} on the regression-adjusted series. */
    static Ssm ssm(final int code, final Map<String, Double> c, final double[] y, final Map<String, Double> p) {
        final double[][] ms = modelSeries(c, y, p);
        if (ms == null) return null;
        final Ssm s;
        switch (code) {
            case 1:
            case 2:
                s = scalar(code, c, p);
                break;
            case 3:
            case 7:
                s = structural(code, c, p);
                break;
            case 4:
                s = arma(c, ms[0], p);
                break;
            default:
                return null;
        }
        if (s == null) return null;
        s.log = c.getOrDefault("__log", 0.0).doubleValue() > 0.5;
        s.z = ms[0];        // NaN-preserved working series
        // Only ARMA sets its own differenced w; the other models filter the working series
        // directly.
        if (s.w == null) s.w = ms[0];
        s.reg = ms[1];
        s.regF = ms[2];
        s.regressed = ms[3][0] > 0.0;
        return s;
    }

    /** Local level (code 1) / local linear trend (code 2). */
    private static Ssm scalar(final int code, final Map<String, Double> c, final Map<String, Double> p) {
        final boolean trend = code == 2;
        final double sw = get(p, "sw"), sz = trend ? get(p, "sz") : 0.0, sv = get(p, "sv");
        final double m0 = c.getOrDefault("__m0", 0.0).doubleValue();
        final double p0 = c.getOrDefault("__p0", 1.0e6).doubleValue();
        final double p0s = c.getOrDefault("__p0s", 1.0).doubleValue();
        // Negated tests also reject NaN parameters; only the observation sd must be strictly
        // positive, while a state sd of 0 freezes that component.
        if (!(sw >= 0.0 && sv > 0.0 && p0 > 0.0) || (trend && !(sz >= 0.0 && p0s > 0.0))) return null;
        final Ssm s = new Ssm();
        final int m = trend ? 2 : 1;
        s.m = m;
        s.T = new double[m][m];
        s.T[0][0] = 1.0;
        if (trend) {
            s.T[0][1] = 1.0;
            s.T[1][1] = 1.0;
        }
        s.Z = new double[m];
        s.Z[0] = 1.0;
        s.Q = new double[m][m];
        s.Q[0][0] = sw * sw;
        if (trend) s.Q[1][1] = sz * sz;
        s.H = sv * sv;
        s.a0 = new double[m];
        s.a0[0] = m0;
        s.P0 = new double[m][m];
        s.P0[0][0] = p0;
        if (trend) s.P0[1][1] = p0s;
        return s;
    }

    /** Structural model: level + optional (damped) trend + a seasonal block of period {@code __period} (code 3),
     *  either dummy seasonal ({@code __harm} = 0) or trigonometric with the given number of harmonics; code 7 is
     *  the non-seasonal damped trend. */
    private static Ssm structural(final int code, final Map<String, Double> c,
            final Map<String, Double> p) {
        final int sp = code == 3 ? (int) Math.round(
                c.getOrDefault("__period", 12.0).doubleValue()) : 1;
        final boolean trend = code == 7
                || c.getOrDefault("__trend", 0.0).doubleValue() > 0.5;
        final boolean damped = code == 7
                || c.getOrDefault("__damped", 0.0).doubleValue() > 0.5;
        final double sw = get(p, "sw"), sz = trend ? get(p, "sz") : 0.0;
        final double ss = sp > 1 ? get(p, "ss") : 0.0, sv = get(p, "sv");
        final double phi = damped ? get(p, "damping") : 1.0;
        if (!(sw >= 0.0 && sv > 0.0) || (trend && !(sz >= 0.0)) || (sp > 1 && !(ss >= 0.0))
                || !(phi > 0.0 && phi <= 1.0)) return null;
        final int harm = sp > 1 ? (int) Math.round(c.getOrDefault("__harm", 0.0).doubleValue()) : 0;
        final int lt = trend ? 2 : 1;
        final int m = lt + SeriesModels.seasonalStates(sp, harm);
        final double[][] T = new double[m][m];
        T[0][0] = 1.0;
        if (trend) {
            // Canonical (possibly damped) trend block: level += phi*slope, slope <- phi*slope.
            T[0][1] = phi;
            T[1][1] = phi;
        }
        final double[] Z = new double[m];
        Z[0] = 1.0;
        final double[][] Q = new double[m][m];
        Q[0][0] = sw * sw;
        if (trend) Q[1][1] = sz * sz;
        if (sp > 1 && harm == 0) {
            // Dummy seasonal block of period sp.
            for (int j = 0; j < sp - 1; j++) T[lt][lt + j] = -1.0;
            // The remaining seasonal states shift down by one each step to keep the earlier
            // effects.
            for (int i = 1; i < sp - 1; i++) T[lt + i][lt + i - 1] = 1.0;
            Z[lt] = 1.0;
            Q[lt][lt] = ss * ss;
        } else if (sp > 1) {
            // Trigonometric block: one shared harmonic variance per conjugate pair; the Nyquist harmonic
            // (sp even) is a single non-rotating state.
            int at = lt;
            for (int j = 1; j <= harm; j++) {
                final double w = 2.0 * Math.PI * j / sp;
                // For even sp the harmonic with j = sp/2 has frequency pi, so its rotation reduces
                // to a sign flip and it needs only one state.
                if (2 * j == sp) {
                    T[at][at] = -1.0;
                    Z[at] = 1.0;
                    Q[at][at] = ss * ss;
                    at += 1;
                } else {
                    T[at][at] = Math.cos(w);
                    T[at][at + 1] = Math.sin(w);
                    T[at + 1][at] = -Math.sin(w);
                    T[at + 1][at + 1] = Math.cos(w);
                    // Only the cosine state of each pair enters the observation; the sine state
                    // carries the rotation.
                    Z[at] = 1.0;
                    Q[at][at] = ss * ss;
                    Q[at + 1][at + 1] = ss * ss;
                    at += 2;
                }
            }
        }
        final double[] a0 = new double[m];
        a0[0] = c.getOrDefault("__m0", 0.0).doubleValue();
        final double[][] P0 = new double[m][m];
        P0[0][0] = c.getOrDefault("__p0", 1.0e6).doubleValue();
        if (trend) P0[1][1] = c.getOrDefault("__p0s", 1.0).doubleValue();
        // Seasonal states default to the level's initial variance when no separate value is given.
        for (int j = lt; j < m; j++) P0[j][j] = c.getOrDefault("__p0y", c.getOrDefault("__p0", 1.0e6)).doubleValue();
        final Ssm s = new Ssm();
        s.m = m;
        s.T = T;
        s.Z = Z;
        s.Q = Q;
        s.H = sv * sv;
        s.a0 = a0;
        s.P0 = P0;
        return s;
    }

    /** ARMA(p,q) in state-space form, m = max(p, q+1), Z = e1, H = 0, stationary initial covariance;
     *  the filtered series is w_t = (1-L)^d z_t. */
    private static Ssm arma(final Map<String, Double> c, final double[] z, final Map<String, Double> p) {
        final int ap = (int) Math.round(c.getOrDefault("__p", 0.0).doubleValue());
        final int aq = (int) Math.round(c.getOrDefault("__q", 0.0).doubleValue());
        final int d = (int) Math.round(c.getOrDefault("__d", 0.0).doubleValue());
        final boolean mean = c.getOrDefault("__mean", 1.0).doubleValue() > 0.5;
        final double[] r = new double[ap], sMa = new double[aq];
        for (int i = 0; i < ap; i++) {
            r[i] = get(p, "pacf" + (i + 1));
            // Each partial autocorrelation must lie strictly inside (-1, 1); NaN fails the test as
            // well.
            if (!(Math.abs(r[i]) < 1.0)) return null;          // stationarity via PACF reparametrisation
        }
        for (int j = 0; j < aq; j++) {
            sMa[j] = get(p, "macf" + (j + 1));
            if (!(Math.abs(sMa[j]) < 1.0)) return null;        // invertibility
        }
        final double sigma = get(p, "sigma");
        final double mu = mean ? get(p, "mu") : 0.0;
        if (!(sigma > 0.0) || !Double.isFinite(mu)) return null;
        final double[] phi = SeriesModels.fromPartial(r);
        final double[] psi = SeriesModels.fromPartial(sMa);
        final double[] theta = new double[aq];             // MA coefficients with the opposite sign
        for (int j = 0; j < aq; j++) theta[j] = -psi[j];

        // At least one state, so a white-noise model (p = q = 0) still gives a 1x1 system.
        final int m = Math.max(Math.max(ap, aq + 1), 1);
        final double[][] T = new double[m][m];
        for (int i = 0; i < ap; i++) T[i][0] = phi[i];     // AR coefficients in the first column
        for (int i = 0; i + 1 < m; i++) T[i][i + 1] = 1.0; // shift along the superdiagonal
        final double[] R = new double[m];
        R[0] = 1.0;
        for (int j = 0; j < aq; j++) R[j + 1] = theta[j];
        final double[][] Q = new double[m][m];
        // Q = sigma^2 R R' has rank one, because a single shock drives every state through R.
        for (int i = 0; i < m; i++) for (int k = 0; k < m; k++) Q[i][k] = sigma * sigma * R[i] * R[k];
        final double[] Z = new double[m];
        Z[0] = 1.0;
        // Stationary init via doubling: P = lim sum_k T^k Q T'^k.
        double[][] P = copy(Q);
        double[][] A = copy(T);
        for (int it = 0; it < 60; it++) {
            final double[][] Pn = addM(P, mul(mul(A, P), transpose(A)));
            // The tiny floor keeps the relative stop test meaningful when every entry of P is
            // zero.
            double diff = 0.0, scale = 1.0e-300;
            for (int i = 0; i < m; i++) for (int k = 0; k < m; k++) {
                diff = Math.max(diff, Math.abs(Pn[i][k] - P[i][k]));
                scale = Math.max(scale, Math.abs(Pn[i][k]));
            }
            P = Pn;
            A = mul(A, A);
            // Stop once the largest change is within 1e-13 of the largest entry.
            if (diff <= 1.0e-13 * scale) break;
        }
        final Ssm s = new Ssm();
        s.m = m;
        s.T = T;
        s.Z = Z;
        s.Q = Q;
        s.H = 0.0;                      // no observation noise
        s.a0 = new double[m];
        s.P0 = P;
        s.mu = mu;
        s.d = d;
        s.w = SeriesModels.difference(z, d);
        return s;
    }

    /** A filtered run: the shared state-space model and its filter output. */
    static final class Run {
        StateSpace ss;
        StateSpace.Run r;
    }

    /** Builds the shared time-invariant state-space model for an {@link Ssm}. */
    static StateSpace space(final Ssm s) {
        return new StateSpace(new StateSpace.Fixed(s.T, s.Q, new double[][] { s.Z }, new double[][] { { s.H } }),
                s.a0, s.P0, null);
    }

    /**
     * Runs the Kalman forward pass on the centred working series {@code w - mu} via {@link StateSpace#filter}.
     * Returns null when the log-likelihood is minus infinity.
     */
    static Run filter(final Ssm s) {
        final int n = s.w.length;
        final double[][] y = new double[n][1];
        for (int t = 0; t < n; t++) y[t][0] = s.w[t] - s.mu;
        final Run r = new Run();
        r.ss = space(s);
        r.r = r.ss.filter(y, 0, true);
        // A minus-infinity log-likelihood marks a model the data rule out, and callers receive
        // null.
        return r.r.ll == Double.NEGATIVE_INFINITY ? null : r;
    }

    /** P_{t+1|t} = T P_{t|t} T' + Q. */
    static double[][] predictP(final Ssm s, final double[][] P) {
        return addM(mul(mul(s.T, P), transpose(s.T)), s.Q);
    }

    // ------------------------------------------------------------------ filter-output readers

    /** Smoothed signal bands on the observation grid: mean {@code signal + mu + reg}, variance of the signal.
     *  Null iff filtering fails or d > 0. */
    static double[][] smoothed(final Ssm s) {
        final Run r = filter(s);
        return r == null ? null : smoothed(s, r);
    }

    /** Smoothed bands reusing a precomputed filter run (no second Kalman pass). */
    static double[][] smoothed(final Ssm s, final Run r) {
        if (s.d > 0) return null;
        final int n = s.w.length;
        final double[][][] sig = r.ss.smoothedSignal(r.r);
        final double[] mean = new double[n], var = new double[n];
        for (int t = 0; t < n; t++) {
            mean[t] = sig[0][t][0] + s.mu + s.reg[t];
            var[t] = Math.max(0.0, sig[1][t][0]);
        }
        return new double[][] { mean, var };
    }

    /** Filtered (one-sided) signal bands on the observation grid: mean {@code signal + mu + reg}, variance of the
     *  filtered signal. Null for d > 0. */
    static double[][] filtered(final Ssm s, final Run r) {
        if (s.d > 0) return null;
        final int n = s.w.length;
        final double[][][] sig = r.ss.filteredSignal(r.r);
        final double[] mean = new double[n], var = new double[n];
        for (int t = 0; t < n; t++) {
            mean[t] = sig[0][t][0] + s.mu + s.reg[t];
            var[t] = Math.max(0.0, sig[1][t][0]);
        }
        return new double[][] { mean, var };
    }

    /** Smoothed slope of the local linear trend over the history, followed by h forecast points that keep the
     *  end-of-sample slope with variance {@code PEnd + k*Q_slope}. Null for d > 0 or non-trend state spaces. */
    static double[][] slope(final Ssm s, final Run r, final int h) {
        // Only the undamped local linear trend qualifies: two states with a unit level-slope
        // coupling.
        if (s.d > 0 || s.m != 2 || s.T[0][1] != 1.0 || r.r.aEnd == null) return null;
        final int n = s.w.length;
        final double[][] st = r.ss.smoothed(r.r);
        final double[] mean = new double[n + h], var = new double[n + h];
        for (int t = 0; t < n; t++) {
            mean[t] = st[t][1];
            // Index 5 is used as the slope variance of the smoothed state row.
            var[t] = Math.max(0.0, st[t][5]);
        }
        for (int k = 1; k <= h; k++) {
            mean[n + k - 1] = r.r.aEnd[1];
            // The slope is a random walk, so each further step adds one slope innovation variance:
            // PEnd + k Q[1][1].
            var[n + k - 1] = Math.max(0.0, r.r.PEnd[1][1] + k * s.Q[1][1]);
        }
        return new double[][] { mean, var };
    }

    /** Filtered slope of the local linear trend over the history. Null for d > 0, non-trend state spaces or
     *  when the filtered states are not available. */
    static double[][] filteredSlope(final Ssm s, final Run r) {
        if (s.d > 0 || s.m != 2 || s.T[0][1] != 1.0 || r.r.af == null) return null;
        final int n = s.w.length;
        final double[] mean = new double[n], var = new double[n];
        for (int t = 0; t < n; t++) {
            mean[t] = r.r.af[t][1];
            var[t] = Math.max(0.0, r.r.Pf[t][1][1]);
        }
        return new double[][] { mean, var };
    }

    // ------------------------------------------------------------------ forecasting

    /**
     * Analytic h-step forecast on the working scale: the Kalman forecast of {@code w} plus {@code mu}, integrated
     * back to levels when d > 0, with the future regression effects added to the mean only. Returns
     * {@code {mean, variance}}, or null when filtering fails.
     */
    static double[][] forecast(final Ssm s, final int h) {
        final Run r = filter(s);
        return r == null ? null : forecast(s, r, h);
    }

    /** Forecast reusing a precomputed filter run. */
    static double[][] forecast(final Ssm s, final Run r, final int h) {
        final double[][] f = r.ss.forecast(r.r, h);    // {mean (h), covariance row-major (h x h)}
        final double[] mw = new double[h];
        final double[][] cw = new double[h][h];
        for (int i = 0; i < h; i++) {
            mw[i] = f[0][i] + s.mu;
            for (int j = 0; j < h; j++) cw[i][j] = f[1][i * h + j];
        }
        final double[] mean, var = new double[h];
        if (s.d == 0) {
            mean = mw;
            for (int k = 0; k < h; k++) var[k] = cw[k][k];
        } else {
            mean = integrate(s.z, s.d, mw);
            // Integration is linear in w: build its matrix L from unit vectors, then var = diag(L C_w L').
            final double[][] L = new double[h][h];
            final double[] zero = new double[s.d];
            for (int i = 0; i < h; i++) {
                final double[] e = new double[h];
                e[i] = 1.0;
                final double[] col = integrate(zero, s.d, e);
                for (int k = 0; k < h; k++) L[k][i] = col[k];
            }
            for (int k = 0; k < h; k++) {
                double v = 0.0;
                for (int i = 0; i < h; i++) for (int j = 0; j < h; j++) v += L[k][i] * cw[i][j] * L[k][j];
                var[k] = Math.max(v, 0.0);
            }
        }
        // Future regression effects shift the mean only.
        for (int k = 0; k < h; k++) {
            // With regression, forecasts beyond the known future effects have a NaN mean, while
            // the variance is left unchanged.
            if (s.regressed) mean[k] += k < s.regF.length ? s.regF[k] : Double.NaN;
        }
        return new double[][] { mean, var };
    }

    /** Forecast of the signal: the forecast mean with the observation noise H removed from the variance.
     *  Null for d > 0 or when the forecast fails. */
    static double[][] forecastSignal(final Ssm s, final Run r, final int h) {
        if (s.d > 0) return null;
        final double[][] fv = forecast(s, r, h);
        if (fv == null) return null;
        final double[] var = new double[h];
        // The forecast variance includes H, so subtracting it leaves the signal variance; the
        // floor keeps roundoff from going negative.
        for (int k = 0; k < h; k++) var[k] = Math.max(0.0, fv[1][k] - s.H);
        return new double[][] { fv[0], var };
    }

    /** Undoes d-fold differencing of {@code w}, continuing from the last d values of {@code zHist}. */
    static double[] integrate(final double[] zHist, final int d, final double[] w) {
        if (d == 0) return w.clone();
        final int n = zHist.length;
        final double[] last = new double[d];
        // Needs at least d history values; zHist shorter than d makes copyOfRange fail.
        double[] tmp = Arrays.copyOfRange(zHist, n - d, n);
        // last[j] is the final value of the j-th difference of the history; e.g. history 3, 5, 9
        // with d = 2 gives last = {9, 4}.
        for (int j = 0; j < d; j++) {
            last[j] = tmp[tmp.length - 1];
            final double[] nx = new double[tmp.length - 1];
            for (int t = 1; t < tmp.length; t++) nx[t - 1] = tmp[t] - tmp[t - 1];
            tmp = nx;
        }
        final double[] out = new double[w.length];
        for (int k = 0; k < w.length; k++) {
            double add = w[k];
            // Each new d-th difference is added down the chain from highest to lowest order; with
            // last = {9, 4} and w = 1 the next level is 9 + (4 + 1) = 14.
            for (int j = d - 1; j >= 0; j--) {
                last[j] += add;
                add = last[j];
            }
            out[k] = last[0];
        }
        return out;
    }

    // ------------------------------------------------------------------ GARCH(1,1)

    /**
     * GARCH(1,1) on the regression-adjusted working series: sigma2_{t+1} = omega + alpha eps_t^2 + beta sigma2_t,
     * sigma2_0 = long-run variance, eps_t = z_t - mu; a NaN slot uses the expected shock, giving
     * omega + (alpha + beta) sigma2_t. Returns {@code {volatility_0..n-1, {volatility_n}, {mean_n}}}, or null for
     * invalid parameters.
     */
    static double[][] garch(final Map<String, Double> c, final double[] y, final Map<String, Double> p) {
        final double[][] ms = modelSeries(c, y, p);
        if (ms == null) return null;
        final double[] z = ms[0];
        final double mu = get(p, "mu"), lrsd = get(p, "lrsd"), pers = get(p, "persistence"), sh = get(p, "archShare");
        // Persistence alpha + beta must be below 1 for the long-run variance to exist; archShare
        // splits it between alpha and beta.
        if (!Double.isFinite(mu) || !(lrsd > 0.0) || !(pers >= 0.0 && pers < 1.0) || !(sh >= 0.0 && sh <= 1.0)) return null;
        // omega = lr (1 - persistence) makes lr the fixed point, so the recursion starts at its
        // stationary level.
        final double lr = lrsd * lrsd, a = pers * sh, b = pers * (1.0 - sh), wC = lr * (1.0 - pers);
        final int n = z.length;
        final double[] h = new double[n + 1];
        h[0] = lr;
        for (int t = 0; t < n; t++) {
            final double e = z[t] - mu;
            // For a missing observation the squared shock is replaced by its expectation h[t].
            h[t + 1] = Double.isNaN(z[t]) ? wC + (a + b) * h[t] : wC + a * e * e + b * h[t];
        }
        final double[] vol = new double[n];
        for (int t = 0; t < n; t++) vol[t] = Math.sqrt(h[t]);
        // The one-step mean gets the first future regression effect, or NaN when regression is on
        // but no future effect is known.
        final double f1 = mu + (ms[3][0] > 0.0 ? (ms[2].length > 0 ? ms[2][0] : Double.NaN) : 0.0);
        return new double[][] { vol, { Math.sqrt(h[n]) }, { f1 } };
    }

    // ------------------------------------------------------------------ change-point: exact segment-posterior DP

    /** K change-points splitting the N slots from {@code start} into K+1 segments. Normal segments: a mean and an
     *  sd per segment; Poisson ({@code __fam} = 1): a rate per segment. */
    static final class ChangeFit {
        int K, N, start;
        boolean poisson, log, regressed;
        double[] mean, sd, rate;
        double[] reg, regF;
        /** timePmf[k][i] = P(change k+1 at slot start+i | data), k = 0..K-1. */
        double[][] timePmf;
        double[][] segment, oneStep;   // P(slot start+i in seg j | data); P(slot start+i in seg j | slots < i)

        /** Level of segment k: the rate for Poisson, the mean otherwise. */
        double segMean(final int k) {
            return poisson ? rate[k] : mean[k];
        }

        /** Regression effect of future slot k: 0 without regression, NaN beyond the known effects. */
        double future(final int k) {
            return !regressed ? 0.0 : (k < regF.length ? regF[k] : Double.NaN);
        }
    }

    /**
     * Exact posterior over K change-point times under a uniform prior on their orderings, by forward (a) and
     * backward (b) log-sum recursions over the cumulative segment log-likelihoods S.
     * Returns null for invalid parameters, when N < K+1 or when the evidence is not finite.
     */
    static ChangeFit change(final Map<String, Double> c, final double[] y, final int start0,
            final Map<String, Double> p) {
        final double[][] ms = modelSeries(c, y, p);
        if (ms == null) return null;
        final double[] z = ms[0];
        final ChangeFit f = new ChangeFit();
        f.reg = ms[1];
        f.regF = ms[2];
        f.regressed = ms[3][0] > 0.0;
        f.log = c.getOrDefault("__log", 0.0).doubleValue() > 0.5;
        final int start = Math.max(0, start0);
        f.start = start;
        // K defaults to one change; negative values count as zero.
        final int K = Math.max(0, (int) Math.round(c.getOrDefault("__k", 1.0).doubleValue()));
        final int cin = (int) Math.round(c.getOrDefault("__cin", 0.0).doubleValue());
        f.K = K;
        f.poisson = c.getOrDefault("__fam", 0.0).doubleValue() > 0.5;
        final int N = Math.max(0, z.length - start);
        f.N = N;
        f.mean = new double[K + 1];
        f.sd = new double[K + 1];
        f.rate = new double[K + 1];
        if (N < K + 1) return null;
        for (int k = 0; k <= K; k++) {
            if (f.poisson) {
                f.rate[k] = get(p, "rate" + (k + 1));
                if (!(f.rate[k] > 0.0)) return null;
            } else {
                // cin selects which means and sds are shared: cin = 1 uses one common mean,
                // otherwise each segment has its own; sds are shared only when cin = 0.
                f.mean[k] = (K == 1 && cin == 0) ? get(p, "mu" + (k + 1))
                        : (cin == 1 ? get(p, "mu") : get(p, "mu" + (k + 1)));
                f.sd[k] = (cin == 0) ? get(p, "sigma") : get(p, "sigma" + (k + 1));
                if (!Double.isFinite(f.mean[k]) || !(f.sd[k] > 0.0)) return null;
            }
        }
        // S[k][i] = sum_{t=1..i} log f_k(z[start+t-1]) (NaN contributes 0).
        final double[][] S = new double[K + 1][N + 1];
        for (int k = 0; k <= K; k++) {
            for (int i = 0; i < N; i++) S[k][i + 1] = S[k][i] + logf(f, k, z[start + i]);
        }
        f.timePmf = new double[K][N];
        f.segment = new double[N][K + 1];
        f.oneStep = new double[N][K + 1];
        // With no change every slot belongs to the single segment with certainty.
        if (K == 0) {
            for (int i = 0; i < N; i++) {
                f.segment[i][0] = 1.0;
                f.oneStep[i][0] = 1.0;
            }
            return f;
        }
        // a[k][s]: log-sum over placements of the first k changes with change k at s.
        final double[][] a = new double[K + 1][N];
        for (final double[] r : a) Arrays.fill(r, Double.NEGATIVE_INFINITY);
        // The first change can fall at any slot 1..N-1, so the first segment always holds at least
        // one slot; a[1][s] is just the segment-0 log-likelihood of slots before s.
        for (int s = 1; s < N; s++) a[1][s] = S[0][s];
        for (int k = 2; k <= K; k++) {
            double run = Double.NEGATIVE_INFINITY;      // logSum_{s' < s} a[k-1][s'] - S[k-1][s']
            for (int s = 1; s < N; s++) {
                // run is read before it is updated, so change k-1 must sit strictly before change
                // k; strict ordering keeps every segment non-empty.
                a[k][s] = run + S[k - 1][s];
                run = logAdd(run, a[k - 1][s] - S[k - 1][s]);
            }
        }
        // b[k][s]: log-sum over the remaining changes given change k at s, including the last segment up to N.
        final double[][] b = new double[K + 1][N];
        for (final double[] r : b) Arrays.fill(r, Double.NEGATIVE_INFINITY);
        // The last change at s leaves segment K covering slots s..N-1; its log-likelihood is the
        // difference of the cumulative sums.
        for (int s = 1; s < N; s++) b[K][s] = S[K][N] - S[K][s];
        for (int k = K - 1; k >= 1; k--) {
            double run = Double.NEGATIVE_INFINITY;      // logSum_{s' > s} S[k][s'] + b[k+1][s']
            for (int s = N - 1; s >= 1; s--) {
                // run is read before it takes slot s, so change k+1 lies strictly after change k
                // at s.
                b[k][s] = run - S[k][s];
                run = logAdd(run, S[k][s] + b[k + 1][s]);
            }
        }
        double logZ = Double.NEGATIVE_INFINITY;
        // The evidence sums over the position of the last change only, because a[K] already
        // includes every placement of the earlier ones; it is the same for every k.
        for (int s = 1; s < N; s++) logZ = logAdd(logZ, a[K][s] + b[K][s]);
        if (!Double.isFinite(logZ)) return null;
        for (int k = 1; k <= K; k++) {                  // P(change k at s | data)
            double tot = 0.0;
            for (int s = 1; s < N; s++) {
                final double v = Math.exp(a[k][s] + b[k][s] - logZ);
                f.timePmf[k - 1][s] = v;
                tot += v;
            }
            // Renormalising absorbs the rounding in the exponentials; a row that underflows to all
            // zeros is left as zeros.
            if (tot > 0.0) for (int s = 0; s < N; s++) f.timePmf[k - 1][s] /= tot;   // normalise
        }
        final double[] cdf = new double[K + 2];
        final double[] acc = new double[K + 1];
        for (int i = 0; i < N; i++) {
            cdf[0] = 1.0;
            // acc[k] accumulates P(change k at or before slot i), so cdf[k] is the probability
            // that slot i already lies in segment k or later.
            for (int k = 1; k <= K; k++) {
                acc[k] += f.timePmf[k - 1][i];
                cdf[k] = Math.min(1.0, acc[k]);
            }
            cdf[K + 1] = 0.0;
            // P(slot in segment k) = P(reached k) - P(reached k+1); with cdf[0] = 1 and cdf[K+1] =
            // 0 the K+1 weights sum to 1, and the floor removes negative roundoff.
            for (int k = 0; k <= K; k++) f.segment[i][k] = Math.max(0.0, cdf[k] - cdf[k + 1]);
        }
        final double[] run = new double[K + 1];         // per j: logSum over earlier slots of a[j][.] - S[j][.]
        Arrays.fill(run, Double.NEGATIVE_INFINITY);
        for (int i = 0; i < N; i++) {
            for (int j = 1; j <= K; j++) {
                // Only changes at slots up to i count, since slot i itself may open segment j;
                // slot 0 never holds a change.
                if (i >= 1) run[j] = logAdd(run[j], a[j][i] - S[j][i]);
            }
            final double[] lw = new double[K + 1];
            double mx = Double.NEGATIVE_INFINITY;
            for (int j = 0; j <= K; j++) {
                final double bb = (j == 0) ? S[0][i] : run[j] + S[j][i];
                // The slots after i must still hold the K-j changes not yet placed; with no room
                // the choice is impossible.
                final double ways = logChoose(N - 1 - i, K - j);
                // logChoose marks impossible choices with positive infinity, so they become weight
                // zero rather than an infinite one.
                lw[j] = Double.isInfinite(ways) && ways > 0.0 ? Double.NEGATIVE_INFINITY : bb + ways;
                mx = Math.max(mx, lw[j]);
            }
            double tot = 0.0;
            // Subtracting the largest log weight before exponentiating avoids overflow; at least
            // one weight is finite while N >= K+1.
            for (int j = 0; j <= K; j++) tot += Math.exp(lw[j] - mx);
            for (int j = 0; j <= K; j++) f.oneStep[i][j] = Math.exp(lw[j] - mx) / tot;
        }
        return f;
    }

    private static double logf(final ChangeFit f, final int k, final double v) {
        if (Double.isNaN(v)) return 0.0;                // missing slots contribute nothing
        if (f.poisson) return v * Math.log(f.rate[k]) - f.rate[k] - ClassicalTests.logGamma(v + 1.0);
        final double e = (v - f.mean[k]) / f.sd[k];
        return -0.5 * (LOG2PI + 2.0 * Math.log(f.sd[k]) + e * e);
    }

    /** log C(n, k); positive infinity marks an impossible choice. */
    private static double logChoose(final int n, final int k) {
        // Positive infinity is distinct from the minus infinity of an impossible path, so callers
        // can check for it.
        if (k < 0 || k > n) return Double.POSITIVE_INFINITY;
        return ClassicalTests.logGamma(n + 1) - ClassicalTests.logGamma(k + 1) - ClassicalTests.logGamma(n - k + 1);
    }

    static double logAdd(final double a, final double b) {
        // Minus infinity stands for log 0, so adding it leaves the other term unchanged.
        if (a == Double.NEGATIVE_INFINITY) return b;
        if (b == Double.NEGATIVE_INFINITY) return a;
        // Factoring out the larger term keeps exp from overflowing.
        final double mx = Math.max(a, b);
        return mx + Math.log(Math.exp(a - mx) + Math.exp(b - mx));
    }

    // ------------------------------------------------------------------ VAR(p)

    /** The VAR(p) fitted path: row-major T x K one-step-ahead predictions mu_t(i) = c_i + sum_l A_l[i,j] y_{t-l-1,j}
     *  for t >= p (rows t < p stay NaN, as do rows whose lagged values are not finite); missing values in the first
     *  p rows are filled with the per-variable mean of the finite values. Null iff a parameter is invalid. */
    static double[][] varFitted(final Map<String, Double> cs, final double[] flat, final Map<String, Double> pm) {
        final VarP v = VarP.of(cs, flat, pm);
        if (v == null) return null;
        final double[][] out = new double[v.T][v.K];
        for (int i = 0; i < v.K; i++) {                  // first p rows: fill gaps with the variable's mean
            double s = 0.0;
            int n = 0;
            for (int t = 0; t < v.T; t++) if (!Double.isNaN(v.y[t][i])) {
                s += v.y[t][i];
                n++;
            }
            // Only the first p rows are filled, since they seed the lags of row p; later gaps stay
            // NaN and blank the rows that lag on them.
            for (int t = 0; t < Math.min(v.p, v.T); t++) if (Double.isNaN(v.y[t][i])) v.y[t][i] = n > 0 ? s / n : 0.0;
        }
        for (int t = 0; t < v.T; t++) {
            Arrays.fill(out[t], Double.NaN);
            if (t >= v.p) {
                final double[] mu = v.c.clone();
                boolean ok = true;
                for (int l = 0; l < v.p && ok; l++) {
                    final double[] row = v.y[t - l - 1];
                    for (int j = 0; j < v.K; j++) {      // a non-finite lagged value leaves the row NaN
                        // The break leaves this lag early, and ok then stops the outer loop over
                        // lags.
                        if (!Double.isFinite(row[j])) { ok = false; break; }
                        for (int i = 0; i < v.K; i++) mu[i] += v.A[l][i][j] * row[j];
                    }
                }
                if (ok) out[t] = mu;
            }
        }
        return out;
    }

    /**
     * The h-step VAR(p) forecast: mu_{n+k} = c + sum_l A_l mu_{n+k-l} from the last p observed rows, with the
     * predictive covariance V_k = V_{k-1} + psi_k Sigma psi_k' (psi_0 = I, psi_s = sum_{l<=min(s,p)} A_l psi_{s-l}).
     * Returns {@code {mean, variance}}, or null iff a parameter is invalid, the history is shorter than p or one
     * of its last p rows is not finite.
     */
    static double[][][] varForecast(final Map<String, Double> cs, final double[] flat,
            final Map<String, Double> pm, final int h) {
        final VarP v = VarP.of(cs, flat, pm);
        if (v == null || v.T < v.p) return null;
        final int K = v.K, p = v.p, T = v.T;
        final double[][] y = v.y, S = v.S;
        final double[] c = v.c;
        final double[][][] A = v.A;
        // The forecast starts from the last p rows, so all of them must be finite.
        for (int t = T - p; t < T; t++) for (int i = 0; i < K; i++) if (!Double.isFinite(y[t][i])) return null;
        final double[][] hist = new double[p + h][];
        for (int l = 0; l < p; l++) hist[l] = y[T - p + l];
        final double[][][] psi = new double[h][][];
        double[][] V = new double[K][K];
        final double[][][] out = new double[2][h][K];
        for (int k = 0; k < h; k++) {
            final double[] mu = c.clone();
            for (int l = 0; l < p; l++) {
                final double[] row = hist[p + k - l - 1];
                for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) mu[i] += A[l][i][j] * row[j];
            }
            hist[p + k] = mu;
            if (k == 0) {
                psi[0] = new double[K][K];
                for (int i = 0; i < K; i++) psi[0][i][i] = 1.0;
            } else {
                psi[k] = new double[K][K];
                // psi_k = sum over l of A_l psi_{k-l}, using only lags that reach back no further
                // than psi_0.
                for (int l = 1; l <= Math.min(k, p); l++) psi[k] = addM(psi[k], mul(A[l - 1], psi[k - l]));
            }
            // Predictive covariance accumulates one psi_k S psi_k' term per horizon, so it never
            // decreases.
            V = addM(V, mul(mul(psi[k], S), transpose(psi[k])));
            for (int i = 0; i < K; i++) {
                out[0][k][i] = mu[i];
                out[1][k][i] = Math.max(V[i][i], 0.0);       // roundoff floor
            }
        }
        return out;
    }

    /** Cholesky positive-definiteness probe for a symmetric matrix (the VAR innovation covariance check). */
    private static boolean positiveDefinite(double[][] A) {
        final int m = A.length;
        final double[][] L = new double[m][m];
        for (int j = 0; j < m; j++) {
            double s = A[j][j];
            for (int k = 0; k < j; k++) s -= L[j][k] * L[j][k];
            // A non-positive or NaN pivot means the matrix is not positive definite.
            if (!(s > 0.0)) return false;
            final double d = Math.sqrt(s);
            L[j][j] = d;
            for (int i = j + 1; i < m; i++) {
                double x = A[i][j];
                for (int k = 0; k < j; k++) x -= L[i][k] * L[j][k];
                L[i][j] = x / d;
            }
        }
        return true;
    }

    /** Validated VAR(p) parameters and data for the engines above. */
    private static final class VarP {
        int K, p, T;
        double[][] y, S;
        double[] c;
        double[][][] A;

        static VarP of(final Map<String, Double> cs, final double[] flat, final Map<String, Double> pm) {
            final VarP v = new VarP();
            final boolean log = cs.getOrDefault("__log", 0.0).doubleValue() > 0.5;
            final int K = v.K = Math.max(1, (int) Math.round(cs.getOrDefault("__nv", 2.0).doubleValue()));
            final int p = v.p = Math.max(1, (int) Math.round(cs.getOrDefault("__p", 1.0).doubleValue()));
            // Trailing values beyond a whole multiple of K are ignored.
            final int T = v.T = flat.length / K;
            v.y = new double[T][K];
            for (int t = 0; t < T; t++) for (int i = 0; i < K; i++) {
                final double x = flat[t * K + i];
                v.y[t][i] = (log && !Double.isNaN(x)) ? (x > 0.0 ? Math.log(x) : Double.NEGATIVE_INFINITY) : x;
            }
            final double[] sd = new double[K];
            v.c = new double[K];
            v.A = new double[p][K][K];
            for (int i = 0; i < K; i++) {
                v.c[i] = get(pm, "c" + (i + 1));
                sd[i] = get(pm, "sigma" + (i + 1));
                if (!Double.isFinite(v.c[i]) || !(sd[i] > 0.0)) return null;
                for (int l = 0; l < p; l++) for (int j = 0; j < K; j++) {
                    v.A[l][i][j] = get(pm, "a" + (l + 1) + "_" + (i + 1) + "_" + (j + 1));
                    if (!Double.isFinite(v.A[l][i][j])) return null;
                }
            }
            v.S = new double[K][K];
            for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) {
                // Correlations are read from the upper triangle, so rho_i_j and rho_j_i name the
                // same parameter.
                final double r = i == j ? 1.0 : get(pm,
                        "rho" + (Math.min(i, j) + 1) + "_" + (Math.max(i, j) + 1));
                if (i != j && !(r > -1.0 && r < 1.0)) return null;
                v.S[i][j] = r * sd[i] * sd[j];
            }
            // Valid pairwise correlations alone do not guarantee a valid covariance, so the
            // Cholesky test is needed.
            return positiveDefinite(v.S) ? v : null;
        }
    }

    // ------------------------------------------------------------------ small dense linear algebra (state dims are tiny)

    static double[][] copy(final double[][] a) {
        final double[][] o = new double[a.length][];
        for (int i = 0; i < a.length; i++) o[i] = a[i].clone();
        return o;
    }

    static double[][] mul(final double[][] a, final double[][] b) {
        final int n = a.length, k = b.length, m = b[0].length;
        final double[][] o = new double[n][m];
        for (int i = 0; i < n; i++) for (int j = 0; j < k; j++) {
            final double v = a[i][j];
            // Zero entries are skipped because the state matrices are mostly sparse.
            if (v != 0.0) {
                final double[] bj = b[j], oi = o[i];
                for (int l = 0; l < m; l++) oi[l] += v * bj[l];
            }
        }
        return o;
    }

    static double[] mulV(final double[][] a, final double[] x) {
        final double[] o = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            double s = 0.0;
            for (int j = 0; j < x.length; j++) s += a[i][j] * x[j];
            o[i] = s;
        }
        return o;
    }

    static double dot(final double[] a, final double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    static double[][] addM(final double[][] a, final double[][] b) {
        final double[][] o = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++) for (int j = 0; j < a[0].length; j++) o[i][j] = a[i][j] + b[i][j];
        return o;
    }

    static double[][] transpose(final double[][] a) {
        final double[][] o = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++) for (int j = 0; j < a[0].length; j++) o[j][i] = a[i][j];
        return o;
    }
}
