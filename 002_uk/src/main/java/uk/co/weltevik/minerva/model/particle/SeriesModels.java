package uk.co.weltevik.minerva.model.particle;

import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Time-series likelihood models: local level / local linear trend,
 * structural seasonal and damped-trend models, ARIMA, GARCH, change-points,
 * latent count / proportion / volatility series, VAR and the other families
 * dispatched by {@link #of}. Each gives the log-likelihood of a series,
 * one-step-ahead predictive moments and samples, forecasts and, where
 * available, an end state.
 */
public final class SeriesModels {

    // Family codes.
    public static final int LEVEL = 1, TREND = 2, SEASONAL = 3, ARMA = 4, GARCH = 5, CHANGE = 6;
    public static final int DAMPED = 7, COUNTS = 8, PROPORTIONS = 9, VOLATILITY = 10, VAR = 11;
    public static final int FACTOR = 12, MIXTURE = 13, MULTI = 14;

    /** The metadata key carrying a model's seasonal period (e.g. 12 for
     *  monthly data with a yearly cycle). */
    public static final String PERIOD = "__period";
    /** The metadata key that switches the local trend on (1) or keeps it
     *  off (0); other keys are the names as written. */
    public static final String HAS_TREND = "__trend";
    /** Switches the damped-trend term on (1) or off (0). */
    public static final String IS_DAMPED = "__damped";
    /** Other metadata keys, as written: __p/__q/__d AR/MA/differencing
     *  orders, __mean a constant term (0/1), __nv the VAR size, __k the
     *  number of change-points. */
    public static final String AR_ORDER = "__p", MA_ORDER = "__q", DIFF = "__d";
    public static final String LOG = "__log", HAS_MEAN = "__mean";
    // P0Y: initial variance of the seasonal states
    public static final String P0Y = "__p0y", NX = "__nx", CHANGES = "__k", CHANGE_IN = "__cin";
    public static final String FAMILY = "__fam", HARMONICS = "__harm", NV = "__nv";
    public static final String TAU = "__tau", TAU_HI = "__tauhi";

    private SeriesModels() {}

    /** A model's forecast h steps ahead as a joint Gaussian; mean[0] is the
     *  filtered current level, or NaN when there is none. */
    public static final class Future {
        public final double[] mean;
        public final double[][] cov;
        /** Whether mean[0] is the filtered current level (a level-bearing
         *  model) rather than absent. */
        public final boolean hasNow, log;
        Future(double[] m, double[][] c, boolean hasNow, boolean log) {
            mean = m; cov = c; this.hasNow = hasNow; this.log = log;
        }
    }

    /** The state-space forecast from filtered moments: exact propagation of
     *  the filter's own mean and covariance, the forecast density therefore
     *  including the filtered level's own uncertainty. Differenced models
     *  are read back to the level scale exactly: each integrated forecast
     *  is a fixed affine function c + L.w of the differenced forecasts w,
     *  so means and the joint covariance transform by L, rebuilt from unit
     *  perturbations. */
    static Future gssFuture(Gss g, double[] a, double[][] P, int h, boolean hasNow,
                            int d, double[] zHist, boolean log) {
        if (a == null || P == null) return null;
        int m = g.m;
        // The state moments are propagated first, so that each forecast row below reads from V[i]
        // and am[i] rather than recomputing powers of T.
        double[] mean = new double[h + 1];
        double[][] cov = new double[h + 1][h + 1];
        double[][][] V = new double[h + 1][][]; // predicted P[t]
        double[][] am = new double[h + 1][];    // predicted a[t]
        V[0] = P; am[0] = a;
        for (int k = 1; k <= h; k++) {
            am[k] = g.Ta(am[k - 1]);
            V[k] = g.predictP(V[k - 1]);
        }
        for (int i = 1; i <= h; i++) {
            double s = g.mu;
            for (int j = 0; j < m; j++) s += g.Z[j] * am[i][j];
            mean[i] = s;
            // col starts as V[i] Z'. Each later j multiplies it by T once more, giving cov(y_i,
            // y_j) = Z T^{j-i} V[i] Z' without forming matrix powers.
            double[] col = new double[m];      // T^{j-i} V[i] Z', advanced step by step
            for (int r = 0; r < m; r++) {
                double v = 0; for (int j = 0; j < m; j++) v += V[i][r][j] * g.Z[j]; col[r] = v;
            }
            // Only the upper triangle j >= i is computed; the mirror assignment fills the rest, so
            // cov stays symmetric by construction.
            for (int j = i; j <= h; j++) {
                if (j > i) col = mulV(g.T, col);
                double v = 0; for (int r = 0; r < m; r++) v += g.Z[r] * col[r];
                cov[i][j] = v; cov[j][i] = v;
            }
            // Observation noise H enters only on the diagonal, because measurement errors at
            // different horizons are independent.
            cov[i][i] += g.H;
        }
        // Row and column 0 hold the filtered current level a[0] with variance P[0][0]. The
        // covariance with horizon j is Z T^j P e_0, with no H, because the level itself is a state
        // and not an observation.
        if (hasNow) {
            mean[0] = a[0]; cov[0][0] = P[0][0];
            double[] col = new double[m];      // T^j times the first column of P
            for (int r = 0; r < m; r++) col[r] = P[r][0];
            for (int j = 1; j <= h; j++) {
                col = mulV(g.T, col);
                double v = 0; for (int r = 0; r < m; r++) v += g.Z[r] * col[r];
                cov[0][j] = v; cov[j][0] = v;
            }
        } else mean[0] = Double.NaN;
        // With no differencing, the forecasts are already on the modelled scale.
        if (d <= 0) return new Future(mean, cov, hasNow, log);
        // Integrated forecasts = c + L.(differenced forecasts): c integrates
        // zeros, each column of L the response to a unit differenced value.
        double[] c = integrate(zHist, d, new double[h]);
        // A non-finite history, for example a missing value among the last d observations, leaves
        // the integration undefined, so no forecast is returned.
        for (double v : c) if (!Double.isFinite(v)) return null;
        // Row and column 0 map the current level to itself. Lm[i][j] is how much the integrated
        // forecast i moves per unit of differenced forecast j. For d = 1 this is 1 when j <= i, so
        // Lm is lower triangular.
        double[][] Lm = new double[h + 1][h + 1];
        Lm[0][0] = 1;
        for (int j = 1; j <= h; j++) {
            // The integration is affine in w, so feeding unit vector e_j and subtracting the
            // zero-input response c isolates column j exactly.
            double[] e = new double[h]; e[j - 1] = 1;
            double[] col = integrate(zHist, d, e);
            for (int i = 1; i <= h; i++) Lm[i][j] = col[i - 1] - c[i - 1];
        }
        // Mean and covariance through response = c + L.w.
        double[] mz = new double[h + 1]; mz[0] = mean[0];
        for (int i = 1; i <= h; i++) {
            double v = c[i - 1];
            for (int j = 1; j <= h; j++) v += Lm[i][j] * mean[j];
            mz[i] = v;
        }
        // cov_z = L cov_w L', the exact transform of a Gaussian under a linear map.
        double[][] cz = mulM(mulM(Lm, cov), transpose(Lm));
        return new Future(mz, cz, hasNow, log);
    }

    // y' = T y, for the dense small transition matrices.
    static double[] mulV(double[][] A, double[] x) {
        double[] o = new double[A.length];
        for (int i = 0; i < A.length; i++) {
            double s = 0; for (int j = 0; j < x.length; j++) s += A[i][j] * x[j]; o[i] = s;
        }
        return o;
    }

    /** A time series fixed to one model family: its log-likelihood over
     *  observations [start, T), one-step-ahead predictives, forecasts, and
     *  its end state. */
    public interface Model {
        double logLik();
        /** Whether logLik() is only an approximation of the likelihood. */
        default boolean approximateLikelihood() { return false; }
        /** The exact log-likelihood; by default logLik(). */
        default double exactLogLik() { return logLik(); }
        /** A single draw of each one-step-ahead predictive observation,
         *  element matching its time, NaN where none is defined, on the
         *  data scale. For a posterior-predictive check, this is an
         *  observation from the fitted model, not the expected value;
         *  against it the realised observation is compared element by
         *  element. */
        double[] oneStepSample(Random rng);
        /**
         * The one-step-ahead predictive mean and variance for each time
         * point (row 0: the mean, row 1: the variance), NaN where none is
         * defined.
         */
        double[][] oneStepMoments();
        /** Forecast h steps (and the fitted path where requested): one
         *  Monte-Carlo trajectory per {@code rng} draw, or the expected
         *  path when rng is null. */
        Draw draw(int h, Random rng, boolean path);
        /** This model's end state as JSON, e.g. a Gaussian state
         *  {"kind":"state","scale":"data","names":[..],"mean":[..],"cov":[..]};
         *  null where there is none. */
        default JSONObject endState() { return null; }
        /** The forecast h steps ahead from the current past and parameters,
         *  via the state space; null where unsupported. */
        default Future future(int h) { return null; }
        /**
         * Whether this model's fitted path is on the level of the series,
         * so that a regression offset may be added to it. GARCH paths
         * (volatility) are not. Default true.
         */
        default boolean pathIsLevel() { return true; }
    }

    /** One forward draw: the current value (NaN where the model has none)
     *  and the forecasts. */
    public static final class Draw {
        public double now = Double.NaN;
        public double[] forecasts;
        public double[] latent;
        /** For a change-point model, the drawn change times; null otherwise. */
        public double[] times;
        /** The fitted series over the observed times, or null for a model
         *  with no such path. */
        public double[] path;
    }

    /**
     * A series with regression on covariates: beta{j+1} is the coefficient
     * on the covariate values "x{j}_{t}". On the log scale the regression
     * acts multiplicatively. The residual follows the inner model;
     * forecasts add the covariates' forward values, the "xf{j}_{k}" keys.
     * A model without covariates is the inner model itself.
     */
    public static Model of(int code, Map<String, Double> c, double[] y, int start,
                           Map<String, Double> p) {
        // The covariate count is read before the family dispatch, but the factor, mixture and
        // multi-response families ignore it.
        int nx = (int) Math.round(c.getOrDefault(NX, 0.0));
        if (code == FACTOR) return new FactorLikelihood(c, y, p);
        if (code == MIXTURE) return new NormalMixtureLikelihood(c, y, p);
        if (code == MULTI) return new MultiResponseLikelihood(c, y, p);
        // These families, and every family with no covariates, bypass the regression wrapper and
        // receive the raw series.
        if (nx == 0 || code == COUNTS || code == PROPORTIONS || code == VOLATILITY
          || code == VAR || KalmanTypes.handles(code) || HiddenMarkov.handles(code))
          return base(code, c, y, start, p);
        boolean log = c.getOrDefault(LOG, 0.0) > 0.5;
        double[][] r = regression(c, p, y.length, nx);
        // A non-finite coefficient makes the whole model invalid, so its log-likelihood is
        // negative infinity.
        if (r == null) return invalid();
        double[] adj = new double[y.length];
        // The residual series: the observation minus the offset, or on the log scale the
        // observation divided by exp(offset). Missing observations stay NaN.
        for (int t = 0; t < y.length; t++)
          adj[t] = Double.isNaN(y[t]) ? Double.NaN : (log ? y[t] * Math.exp(-r[0][t]) : y[t] - r[0][t]);
        return new Regressed(base(code, c, adj, start, p), r[0], r[1], log);
    }

    /** Per-time regression offsets beta . x: [0] over the observed times
     *  (an absent covariate value counts as zero), [1] the forward values
     *  for the forecast horizon, taken from the parameters where present,
     *  else from the metadata (NaN when absent). Null when a coefficient is
     *  not finite. */
    public static double[][] regression(Map<String, Double> c, Map<String, Double> p,
                                        int T, int nx) {
        double[] b = new double[nx];
        for (int j = 0; j < nx; j++) {
            b[j] = get(p, "beta" + (j + 1)); if (!Double.isFinite(b[j])) return null;
        }
        double[] r = new double[T];
        // A covariate value absent from the metadata contributes zero to the offset, not NaN.
        for (int t = 0; t < T; t++)
          for (int j = 0; j < nx; j++)
            r[t] += b[j] * c.getOrDefault("x" + j + "_" + t, 0.0);
        // The forecast horizon is the longest contiguous run of "xf0_k" keys in the metadata.
        // Parameter keys can only extend it.
        int H = 0; while (c.containsKey("xf0_" + H)) H++;
        for (String k : p.keySet())                            // covariate horizons
          if (k.startsWith("xf")) H = Math.max(H, Integer.parseInt(k.substring(k.indexOf('_') + 1)) + 1);
        double[] f = new double[H];
        for (int k = 0; k < H; k++)
          for (int j = 0; j < nx; j++) {
              // A forward value in the parameters takes priority over one in the metadata. One
              // missing from both gives NaN, and that NaN propagates to the forecast offset.
              Double xv = p.get("xf" + j + "_" + k);
              f[k] += b[j] * (xv != null ? xv : c.getOrDefault("xf" + j + "_" + k, Double.NaN));
          }
        return new double[][] { r, f };
    }

    static final class Regressed implements Model {
        final Model in; final double[] reg, regF; final boolean log;
        Regressed(Model in, double[] reg, double[] regF, boolean log) {
            this.in = in; this.reg = reg; this.regF = regF; this.log = log;
        }
        /**
         * On the log scale the offset multiplies: a value of 10 with offset r = ln 2 becomes 20.
         */
        double add(double v, double r) { return log ? v * Math.exp(r) : v + r; }
        /**
         * The likelihood is the inner model's density of the residual series, with no Jacobian
         * term for the log-scale division.
         */
        @Override public double logLik() { return in.logLik(); }  // residual-space density (see of())
        @Override public double[] oneStepSample(Random rng) {
            double[] o = in.oneStepSample(rng);
            for (int t = 0; t < o.length; t++) o[t] = add(o[t], reg[t]);
            return o;
        }
        @Override public double[][] oneStepMoments() {
            double[][] m = in.oneStepMoments();        // mean shifted by reg; variance
            for (int t = 0; t < m[0].length; t++)      // unchanged, the regression being
              m[0][t] += reg[t];                       // known
            return m;
        }
        @Override public Draw draw(int h, Random rng, boolean path) {
            Draw d = in.draw(h, rng, path);
            // Only level-bearing paths receive the offset. A GARCH path is a volatility, which the
            // regression does not describe.
            if (d.path != null && in.pathIsLevel()) for (int t = 0; t < d.path.length; t++) d.path[t] = add(d.path[t], reg[t]);
            for (int k = 0; k < d.forecasts.length; k++)  // forward from beyond the observed
              d.forecasts[k] = add(d.forecasts[k], k < regF.length ? regF[k] : Double.NaN);
            return d;  // the current level is an extracted state: not shifted by the regression
        }
        @Override public JSONObject endState() {
            JSONObject e = in.endState();  // residual-space state
            // The JSON object is marked in place, so the caller can tell that the state describes
            // the residual series.
            return e == null ? null : e.put("regressed", true);
        }
        @Override public Future future(int h) {
            Future f = in.future(h);
            if (f == null) return null;
            // Index 0 is the current level and is left unshifted. Horizon k takes forward offset
            // k-1, and the covariance is unchanged because the offsets are fixed.
            for (int k = 1; k < f.mean.length; k++)  // horizon times: the future values
                f.mean[k] += k - 1 < regF.length ? regF[k - 1] : Double.NaN;
            return f;
        }
    }

    static Model base(int code, Map<String, Double> c, double[] y, int start, Map<String, Double> p) {
        boolean log = c.getOrDefault(LOG, 0.0) > 0.5;
        // Logging happens once here, so every family below works on z. The latent families and the
        // hidden Markov model still receive the raw y.
        double[] z = log ? logOf(y) : y;
        switch (code) {
            case LEVEL:
            case TREND: return new Scalar(code, c, z, log, start, p);
            case SEASONAL:
            case DAMPED: return structural(code, c, z, log, start, p);
            case ARMA: return arma(c, z, log, start, p);
            case GARCH: return new Garch(z, log, start, p);
            case COUNTS:
            case PROPORTIONS:
            case VOLATILITY: return new LatentSeries(code, c, y, start, p);
            case VAR: return new Var(c, z, log, start, p);
            case CHANGE: return new Change(c, z, log, start, p);
            default:
                if (KalmanTypes.handles(code)) return KalmanTypes.build(code, c, z, start, p);
                if (HiddenMarkov.handles(code)) return new HiddenMarkov(code, c, y, start, p);
                throw new IllegalArgumentException("Unknown time-series model " + code);
        }
    }

    /** A state-space run's end state as JSON, or null when no end state
     *  was produced or the likelihood is not finite. */
    static JSONObject gssEnd(StateSpace.Run r, String[] names, boolean log) {
        // A run with a non-finite likelihood has no meaningful end state, so null is returned
        // instead of NaN-filled arrays.
        if (r == null || r.aEnd == null || r.PEnd == null || !Double.isFinite(r.ll)) return null;
        JSONArray nm = new JSONArray(), mean = new JSONArray(), cov = new JSONArray();
        for (int i = 0; i < r.aEnd.length; i++) {
            // Unnamed or missing names fall back to "state1", "state2" and so on, matching the
            // state's position.
            nm.put(names != null && i < names.length && names[i] != null ? names[i] : "state" + (i + 1));
            mean.put(r.aEnd[i]);
            cov.put(new JSONArray(r.PEnd[i]));
        }
        return new JSONObject().put("kind", "state").put("scale", log ? "log" : "data")
            .put("names", nm).put("mean", mean).put("cov", cov);
    }

    static double[] logOf(double[] y) {
        double[] z = new double[y.length];
        for (int i = 0; i < y.length; i++)
            z[i] = Double.isNaN(y[i]) ? Double.NaN : (y[i] > 0 ? Math.log(y[i]) : Double.NEGATIVE_INFINITY);
        return z;
    }

    /**
     * Moves a value from the modelled scale back to the data scale. This is exp for log models and
     * the identity otherwise.
     */
    static double back(double v, boolean log) { return log ? Math.exp(v) : v; }
    /**
     * A missing key gives NaN. The validity checks elsewhere are written as !(x > 0), so NaN fails
     * them.
     */
    static double get(Map<String, Double> p, String k) { Double v = p.get(k); return v == null ? Double.NaN : v; }

    /** Local level / local linear trend. */
    static final class Scalar implements Model {
        final int code; final double[] z; final boolean log; final int start;
        final double sw, sz, sv, m0, p0, p0s;
        Scalar(int code, Map<String, Double> c, double[] z, boolean log, int start,
               Map<String, Double> p) {
            this.code = code; this.z = z; this.log = log; this.start = start;
            sw = get(p, "sw");
            sz = (code == TREND) ? get(p, "sz") : 0;
            sv = get(p, "sv");
            m0 = c.getOrDefault("__m0", 0.0);
            // The default initial level variance of 1e6 is a near-diffuse prior, so the first
            // observations set the level.
            p0 = c.getOrDefault("__p0", 1e6);
            p0s = c.getOrDefault("__p0s", 1.0);
        }
        @Override public double logLik() {
            return code == TREND
                ? SeriesLikelihood.localTrend(z, sw, sz, sv, m0, p0, p0s, start)
                : SeriesLikelihood.localLevel(z, sw, sv, m0, p0, start);
        }
        @Override public double[][] oneStepMoments() {
            return SeriesLikelihood.oneStepAhead(code, z, sw, sz, sv, m0, p0, p0s);
        }
        @Override public double[] oneStepSample(Random rng) {
            double[][] os = SeriesLikelihood.oneStepAhead(code, z, sw, sz, sv, m0, p0, p0s);
            double[] out = new double[z.length];
            for (int t = 0; t < z.length; t++)
                out[t] = back(os[0][t] + Math.sqrt(os[1][t]) * rng.nextGaussian(), log);
            return out;
        }
        @Override public Draw draw(int h, Random rng, boolean path) {
            double[][] d = SeriesLikelihood.draw(code, z, sw, sz, sv, m0, p0, p0s, h, rng);
            Draw out = new Draw();
            out.now = back(d[0][d[0].length - 1], log);
            if (path) { out.path = new double[z.length]; for (int t = 0; t < z.length; t++) out.path[t] = back(d[0][t], log); }
            out.forecasts = new double[h];
            for (int k = 0; k < h; k++) out.forecasts[k] = back(d[2][k], log);
            return out;
        }

        // The same model in state-space form, for forecasting and the end
        // state; null for invalid parameters.
        Gss gss() {
            // The test is written as a negation so that NaN parameters, which fail every
            // comparison, also produce null.
            if (!(sw >= 0 && sv > 0 && p0 > 0 && (code != TREND || (sz >= 0 && p0s > 0)))) return null;
            // For the trend model, T = [[1,1],[0,1]] adds the slope to the level each step. Only
            // the level is observed (Z = [1,0]), and sw, sz and sv are standard deviations,
            // squared here into variances.
            return code == TREND
                ? new Gss(new double[][] {{1, 1}, {0, 1}}, new double[] {1, 0}, sv * sv,
                    new double[][] {{sw * sw, 0}, {0, sz * sz}}, new double[] {m0, 0},
                    new double[][] {{p0, 0}, {0, p0s}}, 0)
                : new Gss(new double[][] {{1}}, new double[] {1}, sv * sv,
                    new double[][] {{sw * sw}}, new double[] {m0}, new double[][] {{p0}}, 0);
        }
        @Override public Future future(int h) {
            Gss g = gss();
            if (g == null) return null;
            StateSpace.Run r = g.filter(z, start, false);
            // The level model passes hasNow = true, so mean[0] of the forecast is the filtered
            // level.
            return Double.isFinite(r.ll) ? gssFuture(g, r.aEnd, r.PEnd, h, true, 0, null, log) : null;
        }
        @Override public JSONObject endState() {
            Gss g = gss();
            if (g == null) return null;
            return gssEnd(g.filter(z, start, false),
                code == TREND ? new String[] {"level", "slope"} : new String[] {"level"}, log);
        }
    }

    // -- A small Gaussian state-space model with a scalar observation:
    //    y_t = mu + Z.a_t + e_t,  e ~ N(0, H);  a_{t+1} = T a_t + u_t,  u ~ N(0, Q),
    //    a_0 ~ N(a0, P0). Filtering, smoothing and path draws go through StateSpace.
    static final class Gss {
        /**
         * nz[i] lists the columns where row i of T is non-zero. It is computed once so that Ta and
         * predictP skip the mostly-zero structural and companion matrices.
         */
        final int m; final double[][] T; final int[][] nz;
        final double[] Z; final double H; final double[][] Q, P0; final double[] a0; final double mu;
        /**
         * The engine is built lazily and cached. T, Q, Z, H, a0 and P0 must not be mutated after
         * the first call.
         */
        private StateSpace space; // built on first use and reused
        Gss(double[][] T, double[] Z, double H, double[][] Q, double[] a0, double[][] P0, double mu) {
            this.m = T.length; this.T = T; this.Z = Z; this.H = H; this.Q = Q; this.a0 = a0; this.P0 = P0; this.mu = mu;
            nz = new int[m][];
            for (int i = 0; i < m; i++) {
                int k = 0; for (int j = 0; j < m; j++) if (T[i][j] != 0) k++;
                nz[i] = new int[k]; k = 0;
                for (int j = 0; j < m; j++) if (T[i][j] != 0) nz[i][k++] = j;
            }
        }
        // The filtering engine over these matrices.
        StateSpace space() { return space != null ? space
            : (space = new StateSpace(new StateSpace.Fixed(T, Q, new double[][] {Z}, new double[][] {{H}}),
                a0, P0, null)); }
        // column: y centred at mu as a T x 1 history
        private double[][] column(double[] y) {
            double[][] o = new double[y.length][1];
            // The engine works on the centred series y - mu, so mu never appears in its state
            // equations. NaN stays NaN.
            for (int t = 0; t < y.length; t++) o[t][0] = y[t] - mu;
            return o;
        }
        /**
         * logLikScalar receives mu separately rather than the centred column.
         */
        double logLik(double[] y, int start) { return space().logLikScalar(y, mu, start); }
        double[] Ta(double[] a) {
            double[] o = new double[m];
            for (int i = 0; i < m; i++) {
                double s = 0; for (int j : nz[i]) s += T[i][j] * a[j]; o[i] = s;
            }
            return o;
        }
        double[][] predictP(double[][] P) {
            double[][] TP = new double[m][m];
            for (int i = 0; i < m; i++)
                for (int j : nz[i]) {
                    double t = T[i][j]; double[] pr = P[j]; double[] o = TP[i];
                    for (int k = 0; k < m; k++) o[k] += t * pr[k];
                }
            double[][] out = new double[m][m];
            for (int i = 0; i < m; i++)
                for (int k = 0; k < m; k++) {
                    double s = Q[i][k];
                    // Completes T P T' + Q, again iterating only the non-zero entries of T.
                    for (int j : nz[k]) s += TP[i][j] * T[k][j];
                    out[i][k] = s;
                }
            // Averaging the two triangles keeps P exactly symmetric across long horizons, as later
            // Cholesky steps expect.
            for (int i = 0; i < m; i++)  // enforce symmetry against round-off
                for (int k = i + 1; k < m; k++) { double s = 0.5 * (out[i][k] + out[k][i]); out[i][k] = s; out[k][i] = s; }
            return out;
        }
        // Kalman filter over y; with store set, the predicted means and
        // covariances are kept for every time.
        StateSpace.Run filter(double[] y, int start, boolean store) {
            return space().filter(column(y), start, store);
        }
        // smoothed means
        double[][] smooth(StateSpace.Run r) { return space().smoothedMeans(r); }
        // one draw of the state path given the data
        double[][] drawPath(double[] y, StateSpace.Run r, Random rng) {
            return space().drawStates(column(y), r, rng);
        }
        // Forecast h steps ahead. A null rng gives the expected (mean) path; with
        // an rng each draw propagates the state noise and the observation noise,
        // so the draws' spread is the filter's forecast uncertainty.
        double[] forward(double[] alpha, int h, Random rng) {
            // cholPsd tolerates a singular Q. This matters for ARMA, where Q = sigma^2 R R' has
            // rank 1.
            double[][] Lq = rng == null ? null : cholPsd(Q);
            // H is clipped at zero before the square root.
            double sh = Math.sqrt(Math.max(H, 0.0));
            double[] a = alpha.clone(), out = new double[h];
            for (int k = 0; k < h; k++) {
                a = Ta(a);
                // State noise is added after the transition, so each step's draw carries that
                // step's innovation.
                if (rng != null) a = add(a, mulL(Lq, gauss(m, rng)));
                double s = mu; for (int j = 0; j < m; j++) s += Z[j] * a[j];
                // A null rng gives the noise-free expected path.
                out[k] = s + (rng == null ? 0 : sh * rng.nextGaussian());
            }
            return out;
        }
        // A N(aEnd, PEnd) state draw: the filtered end state with its Kalman
        // uncertainty, or the mean when no rng is given.
        double[] drawEnd(StateSpace.Run r, Random rng) {
            if (rng == null) return r.aEnd.clone();
            // cholPsd lets the end covariance be singular, as happens when some states are fully
            // determined.
            return add(r.aEnd, mulL(cholPsd(r.PEnd), gauss(m, rng)));
        }
    }

    static Model structural(int code, Map<String, Double> c, double[] z, boolean log, int start, Map<String, Double> p) {
        // The period defaults to 12. Other families get s = 1, which means no seasonal states.
        int s = code == SEASONAL ? (int) Math.round(c.getOrDefault(PERIOD, 12.0)) : 1;
        // DAMPED always carries a trend and damping. SEASONAL turns them on only through the
        // metadata flags.
        boolean trend = code == DAMPED || c.getOrDefault(HAS_TREND, 0.0) > 0.5;
        boolean damped = code == DAMPED || c.getOrDefault(IS_DAMPED, 0.0) > 0.5;
        double sw = get(p, "sw"), sz = trend ? get(p, "sz") : 0, ss = s > 1 ? get(p, "ss") : 0, sv = get(p, "sv");
        double phi = damped ? get(p, "damping") : 1.0;
        // phi must lie in (0, 1]. A value of 1 is an undamped trend. The negated test also rejects
        // NaN parameters.
        if (!(sw >= 0 && sv > 0 && (!trend || sz >= 0) && (s <= 1 || ss >= 0) && phi > 0 && phi <= 1)) return invalid();
        // Seasonal dynamics: s-1 dummy states by default, trigonometric pairs
        // when HARMONICS is given.
        int harm = s > 1 ? (int) Math.round(c.getOrDefault(HARMONICS, 0.0)) : 0;
        int lt = trend ? 2 : 1;
        int m = lt + seasonalStates(s, harm);
        double[][] T = new double[m][m];
        T[0][0] = 1;                            // level: a_{t+1} = a_t [+ slope] [+ noise]
        // With phi < 1 the slope decays geometrically: phi = 0.9 leaves 0.81 of it after two
        // steps.
        if (trend) { T[0][1] = phi; T[1][1] = phi; }   // damped slope term phi: a_{t+1} = a_t + phi*b_t
        double[] Z = new double[m]; Z[0] = 1;   // y = level [+ season] + e
        double[][] Q = new double[m][m]; Q[0][0] = sw * sw;
        if (trend) Q[1][1] = sz * sz;           // slope drift (the level is its integral)
        if (s > 1 && harm == 0) {
            // With dummy seasonals the first seasonal state is minus the sum of the previous s-1
            // states, so a full cycle of seasonal effects sums to zero.
            for (int j = 0; j < s - 1; j++) T[lt][lt + j] = -1;   // gamma_{t+1} = -sum of the others
            // The remaining rows shift the seasonal states down one place, keeping the previous
            // s-2 values.
            for (int i = 1; i < s - 1; i++) T[lt + i][lt + i - 1] = 1;
            Z[lt] = 1; Q[lt][lt] = ss * ss;
        } else if (s > 1) {
            int at = lt;
            for (int j = 1; j <= harm; j++) {
                double w = 2 * Math.PI * j / s;
                // At j = s/2 (the Nyquist frequency) the sine term vanishes, so one state that
                // alternates sign is enough.
                if (2 * j == s) { T[at][at] = -1; Z[at] = 1; Q[at][at] = ss * ss; at += 1; }   // Nyquist: one state
                else {
                    // Each harmonic is a rotation by angle 2 pi j / s. Only its first component is
                    // observed, and both components get the same noise variance ss^2.
                    T[at][at] = Math.cos(w); T[at][at + 1] = Math.sin(w);
                    T[at + 1][at] = -Math.sin(w); T[at + 1][at + 1] = Math.cos(w);
                    Z[at] = 1; Q[at][at] = ss * ss; Q[at + 1][at + 1] = ss * ss; at += 2;
                }
            }
        }
        double[] a0 = new double[m]; a0[0] = c.getOrDefault("__m0", 0.0);
        double[][] P0 = new double[m][m];
        P0[0][0] = c.getOrDefault("__p0", 1e6);
        if (trend) P0[1][1] = c.getOrDefault("__p0s", 1.0);
        // Seasonal states take P0Y as their prior variance, falling back to the level prior
        // "__p0", and then to 1e6.
        for (int j = lt; j < m; j++) P0[j][j] = c.getOrDefault(P0Y, c.getOrDefault("__p0", 1e6));
        // Structural models have hasLevel = true and are not differenced (d = 0).
        return new GssModel(new Gss(T, Z, sv * sv, Q, a0, P0, 0), z, log, start, 0, null, true);
    }

    // Number of seasonal states: s-1 dummies, or two per harmonic (one at
    // the Nyquist frequency).
    public static int seasonalStates(int s, int harm) {
        if (s <= 1) return 0;
        if (harm <= 0) return s - 1;
        int n = 0; for (int j = 1; j <= harm; j++) n += (2 * j == s) ? 1 : 2; return n;
    }

    /** Partial autocorrelations -> AR (or MA) coefficients, through the
     *  Durbin-Levinson step: a recursion in the partials, so any values in
     *  (-1, 1) give a stationary phi. */
    public static double[] fromPartial(double[] r) {
        int p = r.length; double[] phi = new double[p];
        for (int k = 0; k < p; k++) {
            // prev holds the order-k coefficients before the update. The update reads those old
            // values, so it cannot be done in place.
            double[] prev = java.util.Arrays.copyOf(phi, k);
            phi[k] = r[k];
            // For example, partials [0.5, 0.2] give phi = [0.5 - 0.2 x 0.5, 0.2] = [0.4, 0.2].
            for (int j = 0; j < k; j++) phi[j] = prev[j] - r[k] * prev[k - 1 - j];
        }
        return phi;
    }

    static Model arma(Map<String, Double> c, double[] z, boolean log, int start, Map<String, Double> p) {
        int ap = (int) Math.round(c.getOrDefault(AR_ORDER, 0.0));
        int aq = (int) Math.round(c.getOrDefault(MA_ORDER, 0.0));
        int d = (int) Math.round(c.getOrDefault(DIFF, 0.0));
        boolean mean = c.getOrDefault(HAS_MEAN, 1.0) > 0.5; // constant term
        double[] r = new double[ap], sMa = new double[aq];
        // Each partial must have absolute value strictly below 1. The negated test also rejects
        // NaN.
        for (int i = 0; i < ap; i++) { r[i] = get(p, "pacf" + (i + 1)); if (!(Math.abs(r[i]) < 1)) return invalid(); }
        for (int j = 0; j < aq; j++) { sMa[j] = get(p, "macf" + (j + 1)); if (!(Math.abs(sMa[j]) < 1)) return invalid(); }
        double sigma = get(p, "sigma"), mu = mean ? get(p, "mu") : 0;
        if (!(sigma > 0 && Double.isFinite(mu))) return invalid();
        double[] phi = fromPartial(r), psi = fromPartial(sMa);
        // The MA coefficients use the opposite sign to the AR mapping, so invertibility follows
        // from the same parameterisation.
        double[] theta = new double[aq]; for (int j = 0; j < aq; j++) theta[j] = -psi[j];

        // State-space form; the innovation covariance is Q = sigma^2 * R R'.
        int m = Math.max(Math.max(ap, aq + 1), 1);
        double[][] T = new double[m][m];
        for (int i = 0; i < ap; i++) T[i][0] = phi[i];
        // The superdiagonal ones carry each state's remaining contribution to the next time step.
        for (int i = 0; i + 1 < m; i++) T[i][i + 1] = 1;
        double[] R = new double[m]; R[0] = 1;
        for (int j = 0; j < aq; j++) R[j + 1] = theta[j];
        double[][] Q = new double[m][m];
        for (int i = 0; i < m; i++) for (int k = 0; k < m; k++) Q[i][k] = sigma * sigma * R[i] * R[k];
        double[] Z = new double[m]; Z[0] = 1;
        // Stationary state covariance P = T P T' + Q, by doubling.
        double[][] P = copy(Q), A = copy(T);
        // Each pass doubles the number of terms summed: after n passes, P holds the sum of T^i Q
        // T'^i for i < 2^n. Sixty passes is far more than a stationary T needs.
        for (int it = 0; it < 60; it++) {
            double[][] Pn = addM(P, mulM(mulM(A, P), transpose(A)));
            // The 1e-300 floor keeps the relative test defined when P is all zeros.
            double diff = 0, scale = 1e-300;
            for (int i = 0; i < m; i++) for (int k = 0; k < m; k++) {
                diff = Math.max(diff, Math.abs(Pn[i][k] - P[i][k])); scale = Math.max(scale, Math.abs(Pn[i][k]));
            }
            P = Pn; A = mulM(A, A); // T^(2^{it+1})
            if (diff <= 1e-13 * scale) break;
        }
        double[] w = difference(z, d);
        // The observation noise is 0 because all noise enters through the state. The mean mu is
        // taken out by column(), and the start index shifts by d because the differenced series is
        // d elements shorter.
        return new GssModel(new Gss(T, Z, 0, Q, new double[m], P, mu), w, log, Math.max(0, start - d), d, z, false);
    }

    // Differences z d times; the result is d elements shorter.
    public static double[] difference(double[] z, int d) {
        double[] w = z.clone();
        for (int k = 0; k < d; k++) {
            // For d >= z.length this reaches a negative array size and throws.
            double[] nx = new double[w.length - 1];
            for (int t = 1; t < w.length; t++) nx[t - 1] = w[t] - w[t - 1];
            w = nx;
        }
        return w;
    }

    // Integrates d-times-differenced values w back to the level scale,
    // continuing from the end of the observed history zHist.
    static double[] integrate(double[] zHist, int d, double[] w) {
        if (d == 0) return w.clone();
        int n = zHist.length;
        double[] lev = new double[d];                       // diff^0 .. diff^{d-1}
        // Only the last d observations are needed. lev[j] becomes the latest j-th difference, so
        // for d = 2 and a history ending 7, 10 we get lev = [10, 3].
        double[] tmp = java.util.Arrays.copyOfRange(zHist, n - d, n);
        for (int j = 0; j < d; j++) {                       // rebuild levels by repeated diff
            lev[j] = tmp[tmp.length - 1];
            double[] nx = new double[tmp.length - 1];
            for (int t = 1; t < tmp.length; t++) nx[t - 1] = tmp[t] - tmp[t - 1];
            tmp = nx;
        }
        double[] out = new double[w.length];
        for (int k = 0; k < w.length; k++) {
            double add = w[k];
            // Each new value cascades up the difference levels. Continuing the example, w = 0
            // gives lev1 = 3 and lev0 = 13. With d = 1 and a history ending at 10, w = [1, 2]
            // gives [11, 13].
            for (int j = d - 1; j >= 0; j--) { lev[j] += add; add = lev[j]; }
            out[k] = lev[0];
        }
        return out;
    }

    // A model given by a Gss, run on the series w: the data z differenced d
    // times (w = z when d = 0); forecasts are integrated back to z's scale.
    static final class GssModel implements Model {
        final Gss g; final double[] w, z; final boolean log; final int start, d; final boolean hasLevel;
        GssModel(Gss g, double[] w, boolean log, int start, int d, double[] z, boolean hasLevel) {
            this.g = g; this.w = w; this.log = log; this.start = start; this.d = d; this.z = z;
            this.hasLevel = hasLevel;
        }
        @Override public double logLik() { return g.logLik(w, start); }
        @Override public JSONObject endState() {
            StateSpace.Run r = g.filter(w, start, false);
            // a level model's second state is named the slope when the level
            // is coupled to it through T[0][1]
            String[] names = new String[g.m];
            // A second state counts as a slope only when T[0][1] couples it into the level.
            // Unnamed states fall back to "stateN" in gssEnd.
            if (hasLevel) { names[0] = "level"; if (g.m > 1 && g.T.length > 1 && g.T[0][1] != 0) names[1] = "slope"; }
            JSONObject e = gssEnd(r, names, log);
            if (e == null) return null;
            e.put("differenced", d);
            if (!hasLevel) {
                // an ARIMA state is lagged dynamics, not a location: the
                // recent data (lags) and the one-step errors are added, in
                // the scale the model works in. Missing errors are null.
                JSONArray lags = new JSONArray(), errors = new JSONArray();
                // The lags come from the undifferenced data z, and there are as many lags as the
                // state dimension.
                for (int t = Math.max(0, z.length - g.m); t < z.length; t++) lags.put(z[t]);
                double[][] mom = oneStepMoments();
                for (int t = Math.max(0, w.length - g.m); t < w.length; t++) {
                    int u = t + d;  // the differenced series sits in the data at shift d
                    double v = (mom != null && u < mom[0].length && Double.isFinite(mom[0][u]) && Double.isFinite(w[t]))
                        ? z[u] - mom[0][u] : Double.NaN;
                    errors.put(Double.isNaN(v) ? JSONObject.NULL : (Object) v);
                }
                e.put("lags", lags).put("errors", errors);
            }
            return e;
        }
        // One-step-ahead predictive moments in the model's own scale: mean
        // mu + Z.a_pred[t], variance Z P_pred[t] Z' + H; for d > 0 the mean is
        // moved to the level scale with the observed lags.
        @Override public double[][] oneStepMoments() {
            StateSpace.Run r = g.filter(w, start, true);
            // With differencing, the arrays are sized to the data, so the first d entries have no
            // predictive and stay NaN.
            int n = (d == 0) ? w.length : z.length; // data scale: one point per observation
            double[] mean = new double[n], var = new double[n];
            java.util.Arrays.fill(mean, Double.NaN); java.util.Arrays.fill(var, Double.NaN);
            for (int t = 0; t < w.length; t++) {
                double mu = g.mu, v = g.H;
                for (int j = 0; j < g.m; j++) mu += g.Z[j] * r.ap[t][j];           // Z a_pred
                for (int i = 0; i < g.m; i++) for (int j = 0; j < g.m; j++)
                    v += g.Z[i] * r.Pp[t][i][j] * g.Z[j];                          // Z P_pred Z'
                int tz = t + d;                       // data index of this predictive
                // This undoes the differencing with the observed lags. For d = 1 the mean becomes
                // the differenced mean plus z[t-1]. For d = 2 it becomes that mean plus 2 z[t-1] -
                // z[t-2]. A missing lag makes the mean NaN.
                for (int k = 1; k <= d; k++) mu -= (k % 2 == 0 ? 1 : -1) * binom(d, k) * z[tz - k];
                mean[tz] = mu; var[tz] = Math.max(v, 0);
            }
            return new double[][] { mean, var };
        }
        @Override public double[] oneStepSample(Random rng) {
            // A draw from each one-step predictive, moved to the level scale
            // with the observed lags for d > 0 (NaN where a lag is missing).
            StateSpace.Run r = g.filter(w, start, true);
            int nobs = (d == 0) ? w.length : z.length;
            double[] out = new double[nobs];
            java.util.Arrays.fill(out, Double.NaN);
            for (int t = 0; t < w.length; t++) {
                double mu = g.mu, v = g.H;
                for (int j = 0; j < g.m; j++) mu += g.Z[j] * r.ap[t][j];
                for (int i = 0; i < g.m; i++) for (int j = 0; j < g.m; j++)
                    v += g.Z[i] * r.Pp[t][i][j] * g.Z[j];
                // The variance is clipped at zero before the square root, as a guard against
                // round-off making it slightly negative.
                double s = mu + Math.sqrt(Math.max(v, 0.0)) * rng.nextGaussian();
                if (d == 0) { out[t] = back(s, log); continue; }
                int tz = t + d;
                double lv = s; boolean clean = true;
                for (int k = 1; k <= d; k++) {
                    double zk = z[tz - k];
                    if (Double.isNaN(zk)) clean = false;
                    lv -= (k % 2 == 0 ? 1 : -1) * binom(d, k) * zk;
                }
                // With a missing lag the sampled value has no level, so it is left as NaN rather
                // than partly integrated.
                out[tz] = clean ? back(lv, log) : Double.NaN;
            }
            return out;
        }
        @Override public Draw draw(int h, Random rng, boolean path) {
            // The path is the smoothed mean (null rng) or a drawn state path;
            // forecasts start from its end state (or a filtered end draw) and
            // are integrated back to the data scale.
            StateSpace.Run r = g.filter(w, start, path);
            Draw out = new Draw();
            double[] endAlpha;
            if (path) {
                // The path's last state starts the forecasts, so the path and the forecasts within
                // one draw are coherent.
                double[][] a = rng == null ? g.smooth(r) : g.drawPath(w, r, rng);
                endAlpha = a[w.length - 1];
                // A differenced model yields no path here, because its states describe differences
                // and not levels.
                if (d == 0) {   // levels available: the series posterior path
                    out.path = new double[w.length];
                    for (int t = 0; t < w.length; t++) {
                        double s = g.mu; for (int j = 0; j < g.m; j++) s += g.Z[j] * a[t][j];
                        out.path[t] = back(s, log);
                    }
                }
            } else endAlpha = g.drawEnd(r, rng);
            // Only level-bearing models report a current value. For ARIMA, now stays NaN.
            if (hasLevel) out.now = back(endAlpha[0], log);
            double[] f = g.forward(endAlpha, h, rng);
            // The forecasts are integrated using the observed history z, so a NaN among its last d
            // values makes every forecast NaN.
            if (d > 0) f = integrate(z, d, f);
            out.forecasts = new double[h];
            for (int k = 0; k < h; k++) out.forecasts[k] = back(f[k], log);
            return out;
        }
        @Override public Future future(int h) {
            // Built on the differenced scale, then read back to the data
            // scale through the exact linear dependence of the integrated
            // forecasts on the differenced ones (gssFuture).
            StateSpace.Run r = g.filter(w, start, false);
            return Double.isFinite(r.ll)
                ? gssFuture(g, r.aEnd, r.PEnd, h, hasLevel, d, z, log)
                : null;
        }
    }

    // -- GARCH(1,1) with a Gaussian likelihood.
    static final class Garch implements Model {
        final double[] z; final boolean log; final int start;
        final double mu, lr, alpha, beta, omega; final boolean ok;
        Garch(double[] z, boolean log, int start, Map<String, Double> p) {
            this.z = z; this.log = log; this.start = start;
            mu = get(p, "mu"); double lrsd = get(p, "lrsd"), pers = get(p, "persistence"), sh = get(p, "archShare");
            // Any of these failing makes the log-likelihood negative infinity and endState null.
            ok = Double.isFinite(mu) && lrsd > 0 && pers >= 0 && pers < 1 && sh >= 0 && sh <= 1;
            // These define a reparameterisation: alpha + beta = persistence and omega = lr(1 -
            // persistence), which keeps the long-run variance at lrsd^2. For example, lrsd 2,
            // persistence 0.9 and archShare 0.1 give lr 4, alpha 0.09, beta 0.81 and omega 0.4.
            lr = lrsd * lrsd; alpha = pers * sh; beta = pers * (1 - sh); omega = lr * (1 - pers);
        }
        @Override public JSONObject endState() {
            if (!ok) return null;
            double[] h = variances(); int n = z.length;
            double eps = (n == 0 || Double.isNaN(z[n - 1])) ? Double.NaN : z[n - 1] - mu;
            return new JSONObject().put("kind", "garch").put("scale", log ? "log" : "data")
                .put("h", h[n]).put("sd", Math.sqrt(h[n]))
                .put("eps", Double.isNaN(eps) ? JSONObject.NULL : (Object) eps).put("mu", mu);
        }
        double[] variances() {
            // The recursion starts at the long-run variance, so h has one entry more than z.
            double[] h = new double[z.length + 1]; h[0] = lr;
            for (int t = 0; t < z.length; t++) {
                double e = z[t] - mu;
                // A missing observation replaces the squared shock by its expected value h[t], so
                // h stays a conditional expectation.
                h[t + 1] = Double.isNaN(z[t]) ? (omega + (alpha + beta) * h[t])
                                              : (omega + alpha * e * e + beta * h[t]);
            }
            return h; // h[T] is the one-step-ahead
        }
        @Override public double logLik() {
            if (!ok) return Double.NEGATIVE_INFINITY;
            double[] h = variances(); double ll = 0;
            // The variances run from time 0 regardless of start. Earlier observations only
            // condition h.
            for (int t = start; t < z.length; t++) { if (Double.isNaN(z[t])) continue;
                double e = z[t] - mu; ll -= 0.5 * (SeriesModels.LOG2PI + Math.log(h[t]) + e * e / h[t]); }
            return ll;
        }
        @Override public double[][] oneStepMoments() {
            // row 0: predictive mean mu; row 1: the conditional variance h[t].
            double[] h = variances();
            double[] mean = new double[z.length], var = new double[z.length];
            for (int t = 0; t < z.length; t++) { mean[t] = mu; var[t] = h[t]; }
            return new double[][] { mean, var };
        }
        @Override public double[] oneStepSample(Random rng) {
            double[] h = variances(); double[] out = new double[z.length];
            for (int t = 0; t < z.length; t++)
                out[t] = back(mu + Math.sqrt(h[t]) * rng.nextGaussian(), log);
            return out;
        }
        @Override public boolean pathIsLevel() { return false; }   // conditional volatility
        @Override public Draw draw(int hz, Random rng, boolean path) {
            double[] h = variances();
            Draw out = new Draw();
            // path: the in-sample conditional volatility sqrt(h_t)
            if (path) {
                out.path = new double[z.length];
                for (int t = 0; t < z.length; t++) out.path[t] = Math.sqrt(h[t]);
            }
            out.now = Math.sqrt(h[z.length]);           // conditional volatility now
            out.forecasts = new double[hz]; double ht = h[z.length];
            for (int k = 0; k < hz; k++) {
                double e = rng == null ? 0.0 : Math.sqrt(ht) * rng.nextGaussian();
                out.forecasts[k] = back(mu + e, log);
                // In the expected-path case the shock is zero, so variance uses the expected value
                // (alpha + beta) ht, not alpha x 0.
                ht = omega + (rng == null ? (alpha + beta) * ht : alpha * e * e + beta * ht);
            }
            return out;
        }
    }

    // -- Multiple change-points.
    static final class Change implements Model {
        final double[] z; final boolean log; final boolean poisson; final int start, K, N;
        final double[] mean, sd, rate; // segments 0..K (each present only for its family)
        final boolean ok; final double[][] S;
        final double[] fixLo, fixHi; // known change-time bounds (NaN: free): the change may only
                                     // sit in [fixLo, fixHi), or exactly at fixLo when they are equal
        Change(Map<String, Double> c, double[] z, boolean log, int start, Map<String, Double> p) {
            this.z = z; this.log = log; this.start = Math.max(0, start);
            // The default is one change point. K = 0 gives a single segment.
            K = Math.max(0, (int) Math.round(c.getOrDefault(CHANGES, 1.0)));
            int cin = (int) Math.round(c.getOrDefault(CHANGE_IN, 0.0));
            poisson = c.getOrDefault(FAMILY, 0.0) > 0.5;
            N = Math.max(0, z.length - this.start);
            mean = new double[K + 1]; sd = new double[K + 1]; rate = new double[K + 1];
            // Every segment needs at least one observation after start.
            boolean good = N >= K + 1;
            for (int k = 0; k <= K; k++) {
                if (poisson) { rate[k] = get(p, "rate" + (k + 1)); good &= rate[k] > 0; }
                else {
                    // cin selects the sharing pattern. With cin = 0 the means differ per segment
                    // but one sigma is shared. With cin = 1 one mu is shared and each segment has
                    // its own sigma. Otherwise both are per segment.
                    mean[k] = (K == 1 && cin == 0) ? get(p, "mu" + (k + 1))
                            : cin == 1             ? get(p, "mu")
                            :                        get(p, "mu" + (k + 1));
                    sd[k] = cin == 0 ? get(p, "sigma") : get(p, "sigma" + (k + 1));
                    good &= Double.isFinite(mean[k]) && sd[k] > 0;
                }
            }
            fixLo = new double[K + 1]; fixHi = new double[K + 1];
            java.util.Arrays.fill(fixLo, Double.NaN); java.util.Arrays.fill(fixHi, Double.NaN);
            for (int k = 1; k <= K; k++) {
                Double t = p.get(TAU + k);
                if (t == null) continue;
                // An absent upper bound defaults to the lower one, making the time exact.
                fixLo[k] = t; fixHi[k] = p.getOrDefault(TAU_HI + k, t);
                boolean any = false;  // a known range no position lies in makes the model infeasible
                // A change position s ranges over 1..N-1, because a segment cannot be empty at the
                // start.
                for (int s = 1; s < N && !any; s++) any = allowed(k, s);
                if (!any) good = false;
            }
            ok = good;
            S = new double[K + 1][N + 1];
            if (ok) for (int k = 0; k <= K; k++)
                for (int i = 0; i < N; i++) S[k][i + 1] = S[k][i] + logf(k, z[this.start + i]);
        }
        double logf(int k, double v) {
            // A missing observation contributes nothing under any segment.
            if (Double.isNaN(v)) return 0.0;
            if (poisson) return v * Math.log(rate[k]) - rate[k] - LatentSeries.lgamma(v + 1);
            double e = (v - mean[k]) / sd[k];
            return -0.5 * (SeriesModels.LOG2PI + 2 * Math.log(sd[k]) + e * e);
        }
        // a[k][s]: log-likelihood of the data before element s with the k-th
        // change at s, summed over the positions of the earlier changes
        // (S[k][i] is the cumulative log-likelihood of elements [0, i) under segment k).
        double[][] forward() {
            double[][] a = new double[K + 1][N];
            for (double[] r : a) java.util.Arrays.fill(r, Double.NEGATIVE_INFINITY);
            // For the first change at s, the data before s lie entirely in segment 0.
            for (int s = 1; s < N; s++) a[1][s] = S[0][s];
            if (K >= 1) known(a, 1);
            for (int k = 2; k <= K; k++) { // running log-sum-exp over the earlier change
                double run = Double.NEGATIVE_INFINITY;
                for (int s = 1; s < N; s++) {
                    // run is updated after it is used, so it covers earlier changes strictly
                    // before s. This keeps two changes from sharing a position.
                    a[k][s] = run + S[k - 1][s];
                    // Subtracting S[k-1][s] means that adding S[k-1][s'] later yields exactly the
                    // segment (k-1) likelihood on [s, s').
                    run = logAdd(run, a[k - 1][s] - S[k - 1][s]);
                }
                known(a, k);
            }
            return a;
        }
        // May change k sit at within-series position s? Always true when its
        // time is not known.
        boolean allowed(int k, int s) {
            if (Double.isNaN(fixLo[k])) return true;
            double t = start + s; // its index on the data scale
            return fixLo[k] == fixHi[k] ? t == fixLo[k]      // equal bounds: an exact time
                                        : (t >= fixLo[k] && t < fixHi[k]);
        }
        // Rule out the positions a known change k may not take.
        void known(double[][] a, int k) {
            if (Double.isNaN(fixLo[k])) return;
            for (int s = 0; s < N; s++) if (!allowed(k, s)) a[k][s] = Double.NEGATIVE_INFINITY;
        }
        @Override public double logLik() {
            if (!ok) return Double.NEGATIVE_INFINITY;
            if (K == 0) return S[0][N];
            double[][] a = forward(); double tot = Double.NEGATIVE_INFINITY;
            // The last segment's likelihood runs from the K-th change to the end.
            for (int s = 1; s < N; s++) tot = logAdd(tot, a[K][s] + S[K][N] - S[K][s]);
            // There are C(N-1, K) ordered ways to place K changes among N-1 positions, and each
            // gets equal prior weight.
            return tot - logChoose(N - 1, K); // uniform prior over the ordered changes
        }
        static double logChoose(int n, int k) {
            // An impossible count returns positive infinity. segmentProbs reads that as zero
            // weight.
            if (k < 0 || k > n) return Double.POSITIVE_INFINITY;
            return LatentSeries.lgamma(n + 1) - LatentSeries.lgamma(k + 1) - LatentSeries.lgamma(n - k + 1);
        }
        // Change times drawn backwards from their joint posterior: the last
        // change by its forward weight times the last segment's likelihood,
        // then each earlier one among the positions before the next. Returns
        // the K within-series positions (empty when K = 0).
        int[] drawTimes(Random rng) {
            if (K == 0) return new int[0];
            double[][] a = forward();
            int[] tau = new int[K];
            double[] w = new double[N];
            for (int s = 0; s < N; s++)  // the last change's weight: its forward
                w[s] = s >= 1 ? a[K][s] + S[K][N] - S[K][s]  // weight and the last
                              : Double.NEGATIVE_INFINITY;     // segment's likelihood
            // Positions are 0-based within the series. out.times adds start to move them to the
            // data scale.
            int next = pick(w, N, rng);
            tau[K - 1] = next;
            for (int k = K - 1; k >= 1; k--) {
                for (int s = 0; s < N; s++)
                    w[s] = (s >= 1 && s < next)
                        ? a[k][s] - S[k][s] : Double.NEGATIVE_INFINITY;
                next = pick(w, N, rng);
                tau[k - 1] = next;
            }
            return tau;
        }
        // One categorical draw by log-weights (the max-weight index when rng is null).
        static int pick(double[] lw, int n, Random rng) {
            double mx = Double.NEGATIVE_INFINITY; int arg = 0;
            // The maximum is subtracted before exponentiating to avoid underflow. If every weight
            // is negative infinity, the result is index 0.
            for (int i = 0; i < n; i++) if (lw[i] > mx) { mx = lw[i]; arg = i; }
            if (rng == null) return arg;
            double tot = 0; for (int i = 0; i < n; i++) tot += Math.exp(lw[i] - mx);
            double u = rng.nextDouble() * tot, acc = 0;
            for (int i = 0; i < n; i++) { acc += Math.exp(lw[i] - mx); if (acc >= u) return i; }
            // Reached only when rounding leaves acc just below u; it falls back to the mode.
            return arg;
        }
        // Segment-assignment weights [i][k] for element i: the prefix weight
        // of element i lying in segment k, times the number of ways to place
        // the remaining K-k changes after it. With no changes every element
        // lies in the single segment.
        double[][] segmentProbs() {
            if (K == 0) { double[][] one = new double[N][1]; for (double[] r : one) r[0] = 1; return one; }
            double[][] a = forward();
            double[][] pr = new double[N][K + 1];
            double[] run = new double[K + 1]; // log-sum-exp over changes at or before i of a[k][t] - S[k][t]
            java.util.Arrays.fill(run, Double.NEGATIVE_INFINITY);
            for (int i = 0; i < N; i++) {
                for (int j = 1; j <= K; j++)
                    if (i >= 1) run[j] = logAdd(run[j], a[j][i] - S[j][i]); // t = i enters now
                double[] lw = new double[K + 1]; double mx = Double.NEGATIVE_INFINITY;
                for (int j = 0; j <= K; j++) {
                    double b = j == 0 ? S[0][i] : run[j] + S[j][i];
                    double ways = logChoose(N - 1 - i, K - j);
                    // no room for the remaining changes: weight zero
                    lw[j] = (Double.isInfinite(ways) && ways > 0) ? Double.NEGATIVE_INFINITY : b + ways;
                    mx = Math.max(mx, lw[j]);
                }
                double tot = 0;
                for (int j = 0; j <= K; j++) tot += Math.exp(lw[j] - mx);
                for (int j = 0; j <= K; j++) pr[i][j] = Math.exp(lw[j] - mx) / tot;
            }
            return pr;
        }
        double segMean(int k) { return poisson ? rate[k] : mean[k]; }
        double segVar(int k) { return poisson ? rate[k] : sd[k] * sd[k]; }
        @Override public double[][] oneStepMoments() {
            // row 0: mean, row 1: variance, mixed over the segments by the
            // assignment probabilities.
            double[] m = new double[z.length], v = new double[z.length];
            java.util.Arrays.fill(m, Double.NaN); java.util.Arrays.fill(v, Double.NaN);
            double[][] pr = segmentProbs();
            for (int i = 0; i < N; i++) {
                double em = 0, em2 = 0, ev = 0;
                for (int k = 0; k <= K; k++) {
                    em += pr[i][k] * segMean(k);
                    em2 += pr[i][k] * segMean(k) * segMean(k);
                    ev += pr[i][k] * segVar(k);
                }
                m[start + i] = em;
                // This is the variance of the mixture: the expected within-segment variance plus
                // the spread of the segment means. The max guards against round-off.
                v[start + i] = ev + Math.max(em2 - em * em, 0.0);   // sum w(Var + Mean^2) - Mean^2
            }
            return new double[][] { m, v };
        }
        @Override public double[] oneStepSample(Random rng) {
            double[] out = new double[z.length];
            java.util.Arrays.fill(out, Double.NaN);
            double[][] pr = segmentProbs();
            for (int i = 0; i < N; i++) {
                double u = rng.nextDouble(), acc = 0; int k = K;
                // If round-off leaves the cumulative sum below u, the last segment is used.
                for (int j = 0; j <= K; j++) { acc += pr[i][j]; if (u <= acc) { k = j; break; } }
                out[start + i] = back(sample(k, rng), log);
            }
            return out;
        }
        double sample(int k, Random rng) {
            // the deterministic fallback: the segment mean/rate
            if (rng == null) return segMean(k);
            return poisson ? LatentSeries.poisson(rate[k], rng) : mean[k] + sd[k] * rng.nextGaussian();
        }
        @Override public Draw draw(int h, Random rng, boolean path) {
            // Change times on the data scale, the latest as the current value;
            // the path is each element's segment mean, and forecasts come from
            // the last segment.
            int[] tau = drawTimes(rng);
            Draw out = new Draw();
            out.times = new double[K];
            // The latest change time serves as the model's current value.
            for (int k = 0; k < K; k++) out.times[k] = start + tau[k];
            out.now = K > 0 ? out.times[K - 1] : Double.NaN;
            if (path) {
                out.path = new double[z.length];
                for (int t = 0; t < z.length; t++) {
                    int i = t - start; int seg = 0;
                    while (seg < K && i >= tau[seg]) seg++;
                    out.path[t] = back(segMean(seg), log);
                }
            }
            out.forecasts = new double[h];
            // Forecasts come from the last segment only, so no further changes are placed in the
            // future.
            for (int k = 0; k < h; k++) out.forecasts[k] = back(sample(K, rng), log);
            return out;
        }
    }

    // -- VAR(p): x_t = c + sum A_l x_{t-l} + e_t, e_t ~ N(0, S); the data is
    // laid out flat, K components per time.
    static final class Var implements Model {
        final int K, p, T, start; final double[][] y; final double[] c; final double[][][] A; final double[][] S, L;
        final boolean ok, log;
        @Override public JSONObject endState() {
            if (!ok) return null;
            JSONArray lags = new JSONArray();
            for (int t = Math.max(0, T - p); t < T; t++) lags.put(new JSONArray(y[t]));
            return new JSONObject().put("kind", "lags").put("scale", log ? "log" : "data")
                .put("series", K).put("order", p).put("lags", lags);
        }
        Var(Map<String, Double> cs, double[] flat, boolean log, int start, Map<String, Double> pm) {
            this.log = log;
            // The number of components defaults to 2 and the order to 1. Both are at least 1.
            K = Math.max(1, (int) Math.round(cs.getOrDefault(NV, 2.0)));
            p = Math.max(1, (int) Math.round(cs.getOrDefault(AR_ORDER, 1.0)));
            // The likelihood starts at row p at the earliest, so every term has all p lags.
            // Trailing flat values that do not fill a row are dropped.
            T = flat.length / K; this.start = Math.max(p, start);
            y = new double[T][K];
            for (int t = 0; t < T; t++) for (int i = 0; i < K; i++) y[t][i] = flat[t * K + i];
            c = new double[K]; A = new double[p][K][K];
            double[] sd = new double[K]; S = new double[K][K];
            boolean good = true;
            for (int i = 0; i < K; i++) {
                c[i] = get(pm, "c" + (i + 1));
                sd[i] = get(pm, "sigma" + (i + 1)); good &= Double.isFinite(c[i]) && sd[i] > 0;
                for (int l = 0; l < p; l++) for (int j = 0; j < K; j++) {
                    A[l][i][j] = get(pm, "a" + (l + 1) + "_" + (i + 1) + "_" + (j + 1));
                    good &= Double.isFinite(A[l][i][j]);
                }
            }
            for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) {
                // The innovation covariance is built from standard deviations and pairwise
                // correlations "rho{i}_{j}" with i < j. Each correlation must lie strictly in (-1,
                // 1).
                double r = i == j ? 1 : get(pm, "rho" + (Math.min(i, j) + 1) + "_" + (Math.max(i, j) + 1));
                if (i != j) good &= r > -1 && r < 1; S[i][j] = r * sd[i] * sd[j];
            }
            L = good ? cholStrict(S) : null;   // an innovation covariance that is not positive definite is invalid
            ok = good && L != null;
        }
        // Conditional mean given the p previous rows; null when any lag is missing.
        double[] mean(double[][] src, int t) {
            double[] m = c.clone();
            for (int l = 0; l < p; l++) {
                // Lag l+1 reads row t-l-1, so t must be at least p.
                double[] row = src[t - l - 1];
                for (int j = 0; j < K; j++) {
                    if (Double.isNaN(row[j])) return null;
                    for (int i = 0; i < K; i++) m[i] += A[l][i][j] * row[j];
                }
            }
            return m;
        }
        // Observation log-density with missing components marginalised out,
        // using the Cholesky factor of the observed block's covariance.
        double logObs(double[] v, double[] m) {
            int n = 0; for (double x : v) if (!Double.isNaN(x)) n++;
            if (n == 0) return 0.0;
            int[] o = new int[n]; int k = 0;
            for (int i = 0; i < K; i++) if (!Double.isNaN(v[i])) o[k++] = i;
            double[][] Lo = L;
            // Only the observed components enter the likelihood. This is their marginal Gaussian,
            // which uses the sub-block of S.
            if (n < K) {
                double[][] sub = new double[n][n];
                for (int a = 0; a < n; a++) for (int b = 0; b < n; b++) sub[a][b] = S[o[a]][o[b]];
                Lo = cholStrict(sub); if (Lo == null) return Double.NEGATIVE_INFINITY;
            }
            double[] w = new double[n]; double q = 0, ld = 0;
            for (int a = 0; a < n; a++) {
                double s = v[o[a]] - m[o[a]];
                for (int b = 0; b < a; b++) s -= Lo[a][b] * w[b];
                // Forward substitution gives w = Lo^-1 (v - m). Then q is the Mahalanobis distance
                // and ld = 0.5 log det.
                w[a] = s / Lo[a][a]; q += w[a] * w[a]; ld += Math.log(Lo[a][a]);
            }
            return -0.5 * (n * SeriesModels.LOG2PI + q) - ld;
        }
        @Override public double logLik() {
            if (!ok) return Double.NEGATIVE_INFINITY;
            double s = 0;
            // A row whose lags include a missing value is skipped entirely, not marginalised.
            for (int t = start; t < T; t++) { double[] m = mean(y, t); if (m != null) s += logObs(y[t], m); }
            return s;
        }
        // One-step moments per time and component, in the flat layout: the
        // conditional mean and the innovation variance S[i][i].
        @Override public double[][] oneStepMoments() {
            double[] m = new double[T * K], v = new double[T * K];
            java.util.Arrays.fill(m, Double.NaN); java.util.Arrays.fill(v, Double.NaN);
            for (int t = start; t < T; t++) {
                double[] mu = mean(y, t);
                if (mu != null) for (int i = 0; i < K; i++) {
                    // The variance is the marginal innovation variance, and the cross-component
                    // covariance is not returned.
                    m[t * K + i] = mu[i]; v[t * K + i] = S[i][i];
                }
            }
            return new double[][] { m, v };
        }
        @Override public double[] oneStepSample(Random rng) {
            // each time with complete lags: mean plus a correlated innovation L eps
            double[] out = new double[T * K];
            java.util.Arrays.fill(out, Double.NaN);
            for (int t = start; t < T; t++) {
                double[] mu = mean(y, t);
                if (mu == null) continue;
                double[] e = mulL(L, gauss(K, rng));
                for (int i = 0; i < K; i++) out[t * K + i] = back(mu[i] + e[i], log);
            }
            return out;
        }
        // Fill the missing components of a row from their conditional normal
        // given the observed ones (its mean only when rng is null).
        void fill(double[] row, double[] m, Random rng) {
            int nu = 0; for (double x : row) if (Double.isNaN(x)) nu++;
            if (nu == 0) return;
            int no = K - nu;
            int[] u = new int[nu], o = new int[no]; int a = 0, b = 0;
            for (int i = 0; i < K; i++) if (Double.isNaN(row[i])) u[a++] = i; else o[b++] = i;
            double[] cm = new double[nu]; double[][] cv = new double[nu][nu];
            for (int a1 = 0; a1 < nu; a1++) {
                cm[a1] = m[u[a1]];
                for (int b1 = 0; b1 < nu; b1++) cv[a1][b1] = S[u[a1]][u[b1]];
            }
            if (no > 0) {
                double[][] Soo = new double[no][no], Sou = new double[no][nu], eo = new double[no][1];
                for (int a1 = 0; a1 < no; a1++) {
                    eo[a1][0] = row[o[a1]] - m[o[a1]];
                    for (int b1 = 0; b1 < no; b1++) Soo[a1][b1] = S[o[a1]][o[b1]];
                    for (int b1 = 0; b1 < nu; b1++) Sou[a1][b1] = S[o[a1]][u[b1]];
                }
                // Conditioning a Gaussian: the mean moves by S_uo Soo^-1 (x_o - m_o) and the
                // covariance shrinks by S_uo Soo^-1 S_ou.
                double[][] x = solveSpd(Soo, eo);          // Soo^-1 (row - mean)
                double[][] Y = solveSpd(Soo, Sou);         // Soo^-1 Sou
                for (int a1 = 0; a1 < nu; a1++) {
                    for (int b1 = 0; b1 < no; b1++) cm[a1] += Sou[b1][a1] * x[b1][0];
                    for (int d = 0; d < nu; d++)
                        for (int b1 = 0; b1 < no; b1++) cv[a1][d] -= Sou[b1][a1] * Y[b1][d];
                }
            }
            // The conditional covariance can be near singular, so it is factored with cholPsd.
            double[] e = rng == null ? new double[nu] : mulL(cholPsd(cv), gauss(nu, rng));
            for (int a1 = 0; a1 < nu; a1++) row[u[a1]] = cm[a1] + e[a1];
        }
        @Override public Draw draw(int h, Random rng, boolean path) {
            // Missing values are completed (the first p rows by component
            // means), then the series is simulated forward H rows; forecasts
            // are the flat first h values.
            int H = (h + K - 1) / K;
            double[][] w = new double[T + H][];
            for (int t = 0; t < T; t++) w[t] = y[t].clone();
            for (int i = 0; i < K; i++) {  // fallback for missing initial rows: the component mean
                double s = 0; int n = 0;
                for (int t = 0; t < T; t++) if (!Double.isNaN(y[t][i])) { s += y[t][i]; n++; }
                for (int t = 0; t < Math.min(p, T); t++)
                    if (Double.isNaN(w[t][i])) w[t][i] = n > 0 ? s / n : 0.0;
            }
            // Rows are completed in time order, so each row's mean uses the already completed
            // earlier rows.
            for (int t = p; t < T; t++) fill(w[t], mean(w, t), rng);   // the interior completion
            Draw out = new Draw();
            if (path) {
                out.path = new double[T * K];
                java.util.Arrays.fill(out.path, Double.NaN);   // the first p rows have no lags: absent
                for (int t = p; t < T; t++) {
                    double[] mu = mean(w, t);
                    for (int i = 0; i < K; i++) out.path[t * K + i] = back(mu[i], log);
                }
            }
            out.forecasts = new double[h];
            for (int k = 0; k < H; k++) {  // row k holds flat forecasts k*K .. k*K+K-1
                double[] mu = mean(w, T + k);
                double[] e = rng == null ? new double[K] : mulL(L, gauss(K, rng));
                w[T + k] = new double[K];
                for (int i = 0; i < K; i++) {
                    w[T + k][i] = mu[i] + e[i];
                    if (k * K + i < h) out.forecasts[k * K + i] = back(w[T + k][i], log);
                }
            }
            return out;
        }
        // The joint Gaussian forecast of the next h flat values: means by the
        // mean recursion, covariances from the MA coefficients psi and S;
        // null when the model is invalid or a lag needed is missing.
        @Override public Future future(int h) {
            // The function requires the last p rows to be fully observed, so the forecast means
            // need no imputation.
            if (!ok || T < p) return null;
            for (int t = T - p; t < T; t++)
              for (int i = 0; i < K; i++) if (Double.isNaN(y[t][i])) return null;
            int H = (h + K - 1) / K;
            double[][] w = new double[T + H][];
            for (int t = 0; t < T; t++) w[t] = y[t];
            for (int k = 0; k < H; k++) w[T + k] = mean(w, T + k);
            double[][][] psi = new double[H][][];  // MA coefficients of the forecast errors
            for (int n = 0; n < H; n++) {
                psi[n] = new double[K][K];
                if (n == 0) { for (int i = 0; i < K; i++) psi[0][i][i] = 1; }
                else for (int l = 1; l <= Math.min(n, p); l++) {
                    double[][] t = mulM(A[l - 1], psi[n - l]);
                    for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) psi[n][i][j] += t[i][j];
                }
            }
            double[] mean = new double[h + 1]; double[][] cov = new double[h + 1][h + 1];
            mean[0] = Double.NaN;
            for (int x = 1; x <= h; x++) {
                // Flat forecast x maps to row a (1-based) and component i. For example, with K =
                // 2, x = 3 is row 2, component 0.
                int a = (x - 1) / K + 1, i = (x - 1) % K;
                mean[x] = w[T + a - 1][i];
                for (int yv = x; yv <= h; yv++) {
                    int b = (yv - 1) / K + 1, j = (yv - 1) % K;
                    double v = 0;
                    // The forecast errors at rows a and b share the innovations of steps 1..min(a,
                    // b). Each shared step s contributes psi[a-s] S psi[b-s]'.
                    for (int s = 1; s <= Math.min(a, b); s++) {
                        double[][] pa = psi[a - s], pb = psi[b - s];
                        for (int u = 0; u < K; u++) if (pa[i][u] != 0)
                            for (int q = 0; q < K; q++) v += pa[i][u] * S[u][q] * pb[j][q];
                    }
                    cov[x][yv] = v; cov[yv][x] = v;
                }
            }
            // A VAR has no current level, so mean[0] is NaN and hasNow is false.
            return new Future(mean, cov, false, log);
        }
    }

    // Cholesky of a (strict) positive-definite matrix; null at a non-positive pivot.
    static double[][] cholStrict(double[][] A) {
        int m = A.length; double[][] L = new double[m][m];
        for (int j = 0; j < m; j++) {
            double s = A[j][j];
            for (int k = 0; k < j; k++) s -= L[j][k] * L[j][k];
            // The negated test also returns null for a NaN pivot.
            if (!(s > 0)) return null;
            double d = Math.sqrt(s); L[j][j] = d;
            for (int i = j + 1; i < m; i++) {
                double v = A[i][j];
                for (int k = 0; k < j; k++) v -= L[i][k] * L[j][k];
                L[i][j] = v / d;
            }
        }
        return L;
    }

    static Model invalid() {
        return new Model() {
            public double logLik() { return Double.NEGATIVE_INFINITY; }
            public double[] oneStepSample(Random rng) { throw new IllegalStateException("invalid parameters"); }
            public double[][] oneStepMoments() { throw new IllegalStateException("invalid parameters"); }
            public Draw draw(int h, Random rng, boolean path) { throw new IllegalStateException("invalid parameters"); }
        };
    }

    // -- Shared numeric helpers.
    static final double LOG2PI = Math.log(2 * Math.PI);
    static double logSumExp(double[] v) {
        double mx = Double.NEGATIVE_INFINITY;
        for (double x : v) mx = Math.max(mx, x);
        // If every input is negative infinity, the result is negative infinity instead of NaN from
        // subtracting infinite values.
        if (!Double.isFinite(mx)) return mx;                    // all -inf: zero likelihood
        double s = 0; for (double x : v) s += Math.exp(x - mx);
        return mx + Math.log(s);
    }
    static double logAdd(double a, double b) {
        // Handles negative infinity explicitly, because subtracting two infinite values would
        // otherwise give NaN.
        if (a == Double.NEGATIVE_INFINITY) return b;
        if (b == Double.NEGATIVE_INFINITY) return a;
        double mx = Math.max(a, b); return mx + Math.log(Math.exp(a - mx) + Math.exp(b - mx));
    }
    static double binom(int n, int k) {
        // Builds the product incrementally to avoid factorial overflow. For example, binom(4, 2)
        // goes 3, then 3 x 4 / 2 = 6.
        double r = 1; for (int i = 1; i <= k; i++) r = r * (n - k + i) / i; return r;
    }
    static double[][] copy(double[][] a) { double[][] o = new double[a.length][]; for (int i = 0; i < a.length; i++) o[i] = a[i].clone(); return o; }
    static double[][] mulM(double[][] a, double[][] b) {
        int n = a.length, k = b.length, m = b[0].length; double[][] o = new double[n][m];
        // Zero entries of a are skipped, which makes the sparse transition and covariance products
        // cheaper.
        for (int i = 0; i < n; i++) for (int j = 0; j < k; j++) { double v = a[i][j]; if (v != 0) for (int l = 0; l < m; l++) o[i][l] += v * b[j][l]; }
        return o;
    }
    static double[][] addM(double[][] a, double[][] b) {
        double[][] o = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++) for (int j = 0; j < a[0].length; j++) o[i][j] = a[i][j] + b[i][j];
        return o;
    }
    static double[][] transpose(double[][] a) {
        double[][] o = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++) for (int j = 0; j < a[0].length; j++) o[j][i] = a[i][j];
        return o;
    }
    static double[] add(double[] a, double[] b) { double[] o = new double[a.length]; for (int i = 0; i < a.length; i++) o[i] = a[i] + b[i]; return o; }
    static double[] gauss(int m, Random rng) { double[] o = new double[m]; for (int i = 0; i < m; i++) o[i] = rng.nextGaussian(); return o; }
    static double[] mulL(double[][] L, double[] e) {
        int m = e.length; double[] o = new double[m];
        for (int i = 0; i < m; i++) { double s = 0; for (int j = 0; j <= i; j++) s += L[i][j] * e[j]; o[i] = s; }
        return o;
    }
    // Cholesky of a positive-semidefinite matrix: pivots at or below a
    // relative tolerance leave a zero column.
    static double[][] cholPsd(double[][] A) {
        int m = A.length; double[][] L = new double[m][m];
        double scale = 0; for (int i = 0; i < m; i++) scale = Math.max(scale, Math.abs(A[i][i]));
        // The tolerance scales with the largest diagonal entry, so matrices of any magnitude treat
        // round-off alike.
        double tol = 1e-12 * Math.max(scale, 1e-300);
        for (int j = 0; j < m; j++) {
            double s = A[j][j];
            for (int k = 0; k < j; k++) s -= L[j][k] * L[j][k];
            // Skipping leaves the whole column zero, so that direction receives no noise.
            if (s <= tol) continue;   // zero eigen-component
            double d = Math.sqrt(s); L[j][j] = d;
            for (int i = j + 1; i < m; i++) {
                double v = A[i][j];
                for (int k = 0; k < j; k++) v -= L[i][k] * L[j][k];
                L[i][j] = v / d;
            }
        }
        return L;
    }
    // Solve A X = B by Cholesky.
    static double[][] solveSpd(double[][] A, double[][] B) {
        int m = A.length; double tr = 0; for (int i = 0; i < m; i++) tr += Math.abs(A[i][i]);
        double ridge = 1e-12 * Math.max(tr / m, 1e-300);   // a tiny ridge against
        double[][] L = new double[m][m];                    // a near-singular A
        for (int j = 0; j < m; j++) {
            // The ridge is 1e-12 times the mean diagonal. It leaves well-conditioned solutions
            // practically unchanged and keeps the square root positive.
            double s = A[j][j] + ridge;
            for (int k = 0; k < j; k++) s -= L[j][k] * L[j][k];
            double d = Math.sqrt(Math.max(s, ridge)); L[j][j] = d;
            for (int i = j + 1; i < m; i++) {
                double v = A[i][j];
                for (int k = 0; k < j; k++) v -= L[i][k] * L[j][k];
                L[i][j] = v / d;
            }
        }
        int nc = B[0].length; double[][] X = new double[m][nc];
        for (int c = 0; c < nc; c++) {
            double[] yv = new double[m];
            for (int i = 0; i < m; i++) {
                // Forward substitution with L, then back substitution with L', for each column of
                // B.
                double s = B[i][c]; for (int k = 0; k < i; k++) s -= L[i][k] * yv[k]; yv[i] = s / L[i][i];
            }
            for (int i = m - 1; i >= 0; i--) {
                double s = yv[i]; for (int k = i + 1; k < m; k++) s -= L[k][i] * X[k][c]; X[i][c] = s / L[i][i];
            }
        }
        return X;
    }
}
