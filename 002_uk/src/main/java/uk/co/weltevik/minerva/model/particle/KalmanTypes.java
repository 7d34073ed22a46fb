package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.json.JSONObject;

/**
 * Builders for the Kalman-family time-series types (15-18), each {@code build}
 * returning a {@link SeriesModels.Model} backed by the {@link StateSpace}
 * engine.
 *
 * <h2>Configuration keys</h2>
 * <ul>
 *   <li>Type 15 (tracking): {@code __order} (1 = level+slope,
 *       2 = +curvature, default 1), {@code __fdt} (time step applied beyond
 *       the training span; default = the last real step), and explicit
 *       timestamps {@code tm0 … tm{n-1}} — when absent the series is
 *       equispaced (unit steps).</li>
 *   <li>Type 16 (TVR): {@code __nu} (number of covariates), covariate values
 *       {@code u{j}_{t}} (1-based covariate j, time index t; a missing value
 *       flags the time as missing), and future values
 *       {@code uf{j}_{k}} (1-based, k ≥ 0 ahead). Priors: {@code __b0m{j}}
 *       (means; default mean(y) for j=0, 0 otherwise) and {@code __b0v{j}}
 *       (variances; default 100·var(y)).</li>
 *   <li>Type 17 (common trends): {@code __nv} (number of
 *       observed series, default 2), {@code __ntr} (number of common
 *       trends, default 1); loadings are parameters {@code l…},
 *       intercepts {@code c…}, observation σ's {@code sv…} and trend σ's
 *       {@code sw…}.</li>
 *   <li>Type 18 (custom): {@code __ssg} (id of the matrix grammar).</li>
 * </ul>
 */
public final class KalmanTypes {

	public static final int TRACKING = 15;
	public static final int TVR = 16;
	public static final int COMMON_TREND = 17;
	/** User-defined state-space model built from a matrix grammar. */
	public static final int CUSTOM = 18;

	static final int HORIZON = 0;
	/** Number of future rows prepared beyond the estimation span. */
	static final int CUSTOM_HORIZON = 64;

	/* Configuration keys. */
	public static final String ORDER = "__order";
	public static final String TIME = "tm";
	public static final String FDT = "__fdt";
	public static final String NU = "__nu";
	/** Number of common trends (type 17). */
	public static final String NTR = "__ntr";
	public static final String B0M = "__b0m";
	public static final String B0V = "__b0v";
	/** Grammar id of a custom (type 18) model. */
	public static final String GRAMMAR = "__ssg";

	private KalmanTypes() {}

	static boolean handles(int timeseriesType) {
		return timeseriesType == TRACKING
				|| timeseriesType == TVR
				|| timeseriesType == COMMON_TREND
				|| timeseriesType == CUSTOM;
	}

	static SeriesModels.Model build(int timeseriesType, Map<String, Double> config,
			double[] series, int start, Map<String, Double> params) {
		switch (timeseriesType) {
			case TRACKING:
				return tracking(config, series, start, params);
			case TVR:
				return tvr(config, series, start, params);
			case COMMON_TREND:
				return commonTrend(config, series, start, params);
			case CUSTOM:
				return custom(config, series, start, params);
			default:
				throw new IllegalArgumentException("Unknown Kalman type " + timeseriesType);
		}
	}

	static double get(Map<String, Double> params, String key) {
		Double v = params.get(key);
		return v == null ? Double.NaN : v.doubleValue();
	}

	/* ---------- Type 15: tracking ---------- */

	/**
	 * Tracking model of order 1 (level + slope) or 2 (+ curvature) over
	 * possibly irregular time steps; {@code sa} is the process noise σ and
	 * {@code sv} the observation noise σ. The initial level has a diffuse
	 * prior (variance 1e6 by default), the derivatives a weaker one.
	 */
	static SeriesModels.Model tracking(Map<String, Double> config, double[] obs, int start,
			Map<String, Double> params) {
		int order = (int) Math.round(config.getOrDefault(ORDER, 1.0));
		double sa = get(params, "sa");
		double sv = get(params, "sv");
		// The negated comparisons also reject NaN, which get returns for a missing parameter; sa
		// may be 0, but sv must be strictly positive.
		if (!(sa >= 0.0) || !(sv > 0.0) || (order != 1 && order != 2)) {
			return SeriesModels.invalid();
		}
		int n = obs.length;
		int m = order + 1;
		double[] dt = times(config, n);
		if (dt == null) {
			return SeriesModels.invalid();
		}
		/* Transition and process covariance for each in-sample step. */
		double q = sa * sa;
		// The arrays have n slots but only n-1 are filled; the last slot stays null, and the fixed
		// matrices from f are expected to apply there and beyond.
		double[][][] Tt = new double[n][][];
		double[][][] Qt = new double[n][][];
		for (int t = 0; t + 1 < n; t++) {
			double[][][] step = trackingStep(order, dt[t], q);
			Tt[t] = step[0];
			Qt[t] = step[1];
		}
		// With no __fdt, the forecast step repeats the last real gap; a single observation has no
		// gap, so 1.0 is used.
		double fdt = config.getOrDefault(FDT, n > 1 ? dt[n - 2] : 1.0);
		double[][][] f = trackingStep(order, fdt, q);
		double[][] Z = new double[1][m];
		Z[0][0] = 1.0;
		StateSpace.Fixed sys = new StateSpace.Fixed(f[0], f[1], Z, new double[][]{{sv * sv}})
				.varying(Tt, Qt, null, null);
		/* Diffuse prior on the level (variance 1e6 unless configured), the
		 * derivatives' variances scaled by __p0s (default 1). */
		double[] a0 = new double[m];
		a0[0] = config.getOrDefault("__m0", 0.0);
		double[][] P0 = new double[m][m];
		P0[0][0] = config.getOrDefault("__p0", 1.0e6);
		for (int i = 1; i < m; i++) {
			// The curvature prior is a quarter of the slope prior; for example, __p0s=4 gives
			// slope variance 4 and curvature variance 1.
			P0[i][i] = config.getOrDefault("__p0s", 1.0) * (i == 1 ? 1.0 : 0.25);
		}
		return new StateSpaceSeries(new StateSpace(sys, a0, P0, null), column(obs), start, 0);
	}

	/** The order-1/2 transition matrix and process covariance over interval
	 *  dt, with process variance q; returned as {T, Q}. */
	static double[][][] trackingStep(int order, double dt, double q) {
		if (order == 1) {
			// These are the integrated white-noise covariances for a constant-velocity model; for
			// dt=2 and q=1 they give {{8/3, 2}, {2, 2}}.
			return new double[][][]{{{1.0, dt}, {0.0, 1.0}},
					{{q * dt * dt * dt / 3, q * dt * dt / 2},
					 {q * dt * dt / 2, q * dt}}};
		}
		double d2 = dt * dt, d3 = d2 * dt, d4 = d3 * dt, d5 = d4 * dt;
		// These are the constant-acceleration transition and the matching integrated-noise
		// covariance in powers of dt.
		return new double[][][]{{{1.0, dt, d2 / 2}, {0.0, 1.0, dt}, {0.0, 0.0, 1.0}},
				{{q * d5 / 20, q * d4 / 8, q * d3 / 6},
				 {q * d4 / 8, q * d3 / 3, q * d2 / 2},
				 {q * d3 / 6, q * d2 / 2, q * dt}}};
	}

	/** The time axis: explicit tm0…tm{n-1} when given (validated strictly
	 *  increasing), else uniform unit steps. Returns per-step dt (length n-1),
	 *  or null when the stamps are malformed. */
	static double[] times(Map<String, Double> config, int n) {
		// With n=0 or n=1 there are no steps, so the array is empty.
		double[] dt = new double[Math.max(n - 1, 0)];
		// Explicit stamps are used only when tm0 is present; after that every stamp up to tm{n-1}
		// must exist and strictly increase, or the result is null.
		if (!config.containsKey(TIME + "0")) {
			Arrays.fill(dt, 1.0);
			return dt;
		}
		for (int t = 0; t + 1 < n; t++) {
			Double a = config.get(TIME + t);
			Double b = config.get(TIME + (t + 1));
			if (a == null || b == null || !(b > a)) {
				return null;
			}
			dt[t] = b - a;
		}
		return dt;
	}

	/* ---------- Type 16: time-varying regression ---------- */

	/**
	 * Random-walk-coefficient regression: y_t = b_{0,t} + sum_j u_{j,t} b_{j,t}
	 * + e_t, with coefficient σ's {@code sb{j}} and observation σ {@code sv}.
	 */
	static SeriesModels.Model tvr(Map<String, Double> config, double[] obs, int start,
			Map<String, Double> params) {
		int k = (int) Math.round(config.getOrDefault(NU, 0.0));
		int m = k + 1;
		int n = obs.length;
		double sv = get(params, "sv");
		if (!(sv > 0.0)) {
			return SeriesModels.invalid();
		}
		double[][] Q = new double[m][m];
		for (int j = 0; j < m; j++) {
			double sb = get(params, "sb" + j);
			if (!(sb >= 0.0)) {
				return SeriesModels.invalid();
			}
			Q[j][j] = sb * sb;
		}
		double[][] T = new double[m][m];
		for (int j = 0; j < m; j++) {
			T[j][j] = 1.0;
		}
		double[] yy = obs.clone();
		// The extra CUSTOM_HORIZON slots hold supplied future design rows for forecasting beyond
		// the data.
		double[][][] Zt = new double[n + CUSTOM_HORIZON][][];
		for (int t = 0; t < n; t++) {
			double[] row = new double[m];
			row[0] = 1.0;
			for (int j = 1; j <= k; j++) {
				Double u = config.get("u" + j + "_" + t);
				if (u == null || !Double.isFinite(u)) {
					// A NaN observation is treated as missing, so the covariate row value does not
					// matter, but it must stay finite.
					yy[t] = Double.NaN; // missing covariate ⇒ skip the observation
					row[j] = 0.0;       // any finite value; y[t] is NaN
				} else {
					row[j] = u;
				}
			}
			Zt[t] = new double[][]{row};
		}
		for (int f = 0; f < CUSTOM_HORIZON; f++) {
			double[] row = new double[m];
			row[0] = 1.0;
			boolean any = false;
			for (int j = 1; j <= k; j++) {
				Double u = config.get("uf" + j + "_" + f);
				if (u == null || !Double.isFinite(u)) {
					// A NaN entry marks a future covariate that was not supplied; a row is stored
					// only when at least one covariate was given, or when there are no covariates
					// at all.
					row[j] = Double.NaN; // no supplied future value
				} else {
					row[j] = u;
					any = true;
				}
			}
			// Rows that are not stored stay null, and those times fall back to Zf, whose covariate
			// entries are NaN.
			if (k == 0 || any) {
				Zt[n + f] = new double[][]{row};
			}
		}
		double[][] Zf = new double[1][m];
		Zf[0][0] = 1.0;
		for (int j = 1; j <= k; j++) {
			Zf[0][j] = Double.NaN; // no future covariate values beyond the supplied rows
		}
		StateSpace.Fixed sys = new StateSpace.Fixed(T, Q, Zf, new double[][]{{sv * sv}})
				.varying(null, null, Zt, null);
		double[] a0 = new double[m];
		double[][] P0 = new double[m][m];
		double sd = sdOf(obs);
		for (int j = 0; j < m; j++) {
			a0[j] = config.getOrDefault(B0M + j, j == 0 ? meanOf(obs) : 0.0);
			// The default prior variance is 100·var(y); for example, sd 2 gives 400. sdOf never
			// returns 0, so the default is always positive.
			P0[j][j] = config.getOrDefault(B0V + j, 100.0 * sd * sd);
			// The negated test also catches a configured variance that is zero, negative or NaN.
			if (!(P0[j][j] > 0.0)) {
				return SeriesModels.invalid();
			}
		}
		return new StateSpaceSeries(new StateSpace(sys, a0, P0, null), column(yy), start, 0);
	}

	/* ---------- Type 17: common trends ---------- */

	/**
	 * K observed series driven by r common random-walk trends with
	 * [I_r; L] loadings, per-series observation σ's, per-trend σ's and
	 * intercepts c for the series beyond the first r.
	 */
	static SeriesModels.Model commonTrend(Map<String, Double> config, double[] obs, int start,
			Map<String, Double> params) {
		int K = (int) Math.round(config.getOrDefault("__nv", 2.0));
		int r = (int) Math.round(config.getOrDefault(NTR, 1.0));
		// Only one or two common trends are accepted, and there must be fewer trends than series
		// so that at least one series has free loadings.
		if (K < 2 || r < 1 || r > 2 || r >= K) {
			return SeriesModels.invalid();
		}
		// Integer division drops any trailing partial block when obs.length is not a multiple of
		// K.
		int n = obs.length / K; // time-major blocks of K values
		double[][] yy = new double[n][K];
		for (int t = 0; t < n; t++) {
			for (int i = 0; i < K; i++) {
				yy[t][i] = obs[t * K + i];
			}
		}
		/* The first r series load on the trends through the identity; the
		 * remaining series get free loadings l and intercepts c. */
		double[][] Z = new double[K][r];
		double[] d = new double[K];
		for (int i = 0; i < K; i++) {
			for (int k = 0; k < r; k++) {
				if (i < r) {
					// The first r series load on the trends through the identity, which fixes the
					// scale and rotation of the trends.
					Z[i][k] = i == k ? 1.0 : 0.0;
				} else {
					double l = get(params, "l" + (i + 1) + "_" + (k + 1));
					if (!Double.isFinite(l)) {
						return SeriesModels.invalid();
					}
					Z[i][k] = l;
				}
			}
			if (i >= r) {
				double ci = get(params, "c" + (i + 1));
				if (!Double.isFinite(ci)) {
					return SeriesModels.invalid();
				}
				d[i] = ci;
			}
		}
		double[][] T = new double[r][r];
		double[][] Q = new double[r][r];
		double[][] H = new double[K][K];
		for (int k = 0; k < r; k++) {
			T[k][k] = 1.0;
			double sw = get(params, "sw" + (k + 1));
			if (!(sw >= 0.0)) {
				return SeriesModels.invalid();
			}
			Q[k][k] = sw * sw;
		}
		for (int i = 0; i < K; i++) {
			double sv = get(params, "sv" + (i + 1));
			if (!(sv > 0.0)) {
				return SeriesModels.invalid();
			}
			H[i][i] = sv * sv;
		}
		StateSpace.Fixed sys = new StateSpace.Fixed(T, Q, Z, H).constantInputs(null, d);
		double[] a0 = new double[r];
		double[][] P0 = new double[r][r];
		for (int k = 0; k < r; k++) {
			double[] col = new double[n];
			for (int t = 0; t < n; t++) {
				col[t] = yy[t][k];
			}
			// The first trend's mean key is __m0 and later ones add the 1-based index, such as
			// __m02; the default is the first finite value of the matching identity-loaded series.
			a0[k] = config.getOrDefault("__m0" + (k == 0 ? "" : String.valueOf(k + 1)), firstOf(col));
			double sd = sdOf(col);
			// A single __p0 overrides the variance of every trend.
			P0[k][k] = config.getOrDefault("__p0", 100.0 * sd * sd);
		}
		return new StateSpaceSeries(new StateSpace(sys, a0, P0, null), yy, start, 0);
	}

	/* ---------- Filtered and smoothed output for analysis ---------- */

	/** Smoothed signal of a width-1 model across [0, n): [mean, var].
	 *  Null for wide models, non-state-space models and failed fits. */
	public static double[][] smoothedSignal(SeriesModels.Model model) {
		// Here the pattern variable s is the same model cast to StateSpaceSeries.
		if (!(model instanceof StateSpaceSeries s)) return null;
		if (s.K != 1) return null;
		StateSpace.Run r = s.ss.filter(s.y, s.start, true);
		// A log-likelihood of negative infinity signals that the filter failed.
		if (r.ll == Double.NEGATIVE_INFINITY) return null;
		double[][][] sig = s.ss.smoothedSignal(r);
		int n = s.y.length;
		double[] mean = new double[n];
		double[] var = new double[n];
		for (int t = 0; t < n; t++) {
			mean[t] = sig[0][t][0];
			// Values are clamped at 0 to remove tiny negative variances caused by rounding.
			var[t] = Math.max(0, sig[1][t][0]);
		}
		return new double[][]{mean, var};
	}

	/** Filtered (causal) width-1 signal across [0, n): [mean, var]
	 *  E[f_t | y_1..y_t]. Null for wide models, non-state-space models and
	 *  failed fits. */
	public static double[][] filteredSignal(SeriesModels.Model model) {
		if (!(model instanceof StateSpaceSeries s)) return null;
		if (s.K != 1) return null;
		StateSpace.Run r = s.ss.filter(s.y, s.start, true);
		if (r.ll == Double.NEGATIVE_INFINITY) return null;
		double[][][] sig = s.ss.filteredSignal(r);
		int n = s.y.length;
		double[] mean = new double[n];
		double[] var = new double[n];
		for (int t = 0; t < n; t++) {
			mean[t] = sig[0][t][0];
			var[t] = Math.max(0, sig[1][t][0]);
		}
		return new double[][]{mean, var};
	}

	/** Smoothed states per time: [time][0 = state means (m), 1 = state
	 *  covariance (m×m, row-major)]. */
	public static double[][][] smoothedStates(SeriesModels.Model model) {
		if (!(model instanceof StateSpaceSeries s)) return null;
		StateSpace.Run r = s.ss.filter(s.y, s.start, true);
		if (r.ll == Double.NEGATIVE_INFINITY) return null;
		double[][] states = s.ss.smoothed(r);
		int m = s.ss.m;
		double[][][] out = new double[states.length][2][];
		for (int t = 0; t < states.length; t++) {
			out[t][0] = Arrays.copyOf(states[t], m);
			// Each smoothed row packs the m means followed by the m×m covariance in row-major
			// order.
			out[t][1] = Arrays.copyOfRange(states[t], m, m + m * m);
		}
		return out;
	}

	/** Single-output types (15/16/18); the common-trend type (17) is wide. */
	public static boolean singleSeries(int timeseriesType) {
		return timeseriesType == TRACKING || timeseriesType == TVR || timeseriesType == CUSTOM;
	}

	/**
	 * Smoothed trajectory of every observation signal and every state:
	 * {signal means K×n, signal variances K×n, state means m×n, state
	 * variances m×n}. Null for non-state-space models and failed fits.
	 */
	public static double[][][] smoothedAll(SeriesModels.Model model) {
		if (!(model instanceof StateSpaceSeries s)) return null;
		StateSpace.Run r = s.ss.filter(s.y, s.start, true);
		if (r.ll == Double.NEGATIVE_INFINITY) return null;
		double[][][] sig = s.ss.smoothedSignal(r);
		double[][] states = s.ss.smoothed(r);
		int n = s.y.length;
		int K = s.K;
		int m = s.ss.m;
		double[][] sm = new double[K][n];
		double[][] sv = new double[K][n];
		double[][] am = new double[m][n];
		double[][] av = new double[m][n];
		for (int t = 0; t < n; t++) {
			for (int i = 0; i < K; i++) {
				sm[i][t] = sig[0][t][i];
				// The signal covariance is K×K in row-major order, so the diagonal entry is at
				// i·K+i.
				sv[i][t] = Math.max(0, sig[1][t][i * K + i]);
			}
			for (int j = 0; j < m; j++) {
				am[j][t] = states[t][j];
				// The diagonal of the row-major covariance starts at offset m and has stride m+1.
				av[j][t] = Math.max(0, states[t][m + j * m + j]);
			}
		}
		return new double[][][]{sm, sv, am, av};
	}

	/** A state-space model evaluated from its matrix grammar; matrices
	 *  marked as time-varying are re-evaluated at each step with that step's
	 *  dt and inputs. */
	static SeriesModels.Model custom(Map<String, Double> config, double[] obs, int start,
			Map<String, Double> params) {
		Double gid = config.get(GRAMMAR);
		MatrixGrammar g = gid == null ? null : MatrixGrammar.byId((int) Math.round(gid));
		if (g == null) {
			throw new IllegalArgumentException("State space: the model's matrices were not found.");
		}

		double[] pv = new double[g.params.size()];
		for (int i = 0; i < pv.length; i++) {
			pv[i] = get(params, g.params.get(i));
			if (!Double.isFinite(pv[i])) {
				return SeriesModels.invalid(); // incomplete estimated parameters
			}
		}

		int P = g.p;
		int m = g.m;
		// Integer division drops any trailing partial block of P values.
		int n = obs.length / P; // time-major blocks of P values

		/* The time axis, possibly irregular, as for type 15. */
		double[] dt = times(config, n);
		if (dt == null) {
			return SeriesModels.invalid();
		}
		double fdt = config.getOrDefault(FDT, n > 1 ? dt[n - 2] : 1.0);
		// dtNext(t) is the gap from t to t+1; in-sample it is dt[t], and from the last real time
		// onward it is fdt.
		IntToDoubleFunction dtNext = idx -> idx + 1 < n ? dt[idx] : fdt;  // out of sample → fdt
		// dtHere(t) is the gap that led into time t; time 0 has no predecessor, so it borrows the
		// first gap, or fdt for a single observation.
		IntToDoubleFunction dtHere = idx -> idx == 0 ? (n > 1 ? dt[0] : fdt) : idx < n ? dt[idx - 1] : fdt;

		/* Inputs for the in-sample steps and CUSTOM_HORIZON future rows;
		 * unsupplied values are NaN. */
		final int L = n + CUSTOM_HORIZON;
		boolean tT = g.timed("T"), tQ = g.timed("Q"), tZ = g.timed("Z");
		boolean tH = g.timed("H"), tc = g.timed("c"), td = g.timed("d");
		int ni = g.inputs.size();
		double[][] in = new double[L][ni];
		for (int t = 0; t < L; t++) {
			for (int j = 0; j < ni; j++) {
				String nm = g.inputs.get(j);
				// In-sample inputs use keys in_<name>_<t>, and future inputs use inf_<name>_<k>
				// counted from 0 after the data.
				Double v = t < n ? config.get("in_" + nm + "_" + t) : config.get("inf_" + nm + "_" + (t - n));
				in[t][j] = v == null ? Double.NaN : v;
			}
		}
		double[] noIn = new double[ni];
		Arrays.fill(noIn, Double.NaN);

		/* Evaluate the fixed matrices, then the time-varying ones per step. */
		double[][] T0 = g.eval("T", pv, fdt, L, noIn);
		double[][] Q0 = g.eval("Q", pv, fdt, L, noIn);
		double[][] Z0 = g.eval("Z", pv, fdt, L, noIn);
		double[][] H0 = g.eval("H", pv, fdt, L, noIn);
		StateSpace.Fixed sys = new StateSpace.Fixed(T0, Q0, Z0, H0);
		double[][][] Tt = tT ? new double[L][][] : null;
		double[][][] Qt = tQ ? new double[L][][] : null;
		double[][][] Zt = tZ ? new double[L][][] : null;
		double[][][] Ht = tH ? new double[L][][] : null;
		double[][] ci = tc ? new double[L][] : null;
		double[][] di = td ? new double[L][] : null;
		for (int t = 0; t < L; t++) {
			// T, Q and c for step t describe the move into state t+1, so they take the inputs of
			// row t+1; the last row has no successor and gets all-NaN inputs.
			double[] inN = t + 1 < L ? in[t + 1] : noIn; // inputs of the next step; unsupplied past the end
			// T/Q/c use the next step's dt and inputs (the step entering the next state);
			// Z/H/d use this step's.
			if (tT) Tt[t] = g.eval("T", pv, dtNext.applyAsDouble(t), t, inN);
			if (tQ) Qt[t] = g.eval("Q", pv, dtNext.applyAsDouble(t), t, inN);
			if (tZ) Zt[t] = g.eval("Z", pv, dtHere.applyAsDouble(t), t, in[t]);
			if (tH) Ht[t] = g.eval("H", pv, dtHere.applyAsDouble(t), t, in[t]);
			if (tc) ci[t] = columnOf(g.eval("c", pv, dtNext.applyAsDouble(t), t, inN));
			if (td) di[t] = columnOf(g.eval("d", pv, dtHere.applyAsDouble(t), t, in[t]));
		}
		sys.varying(Tt, Qt, Zt, Ht).inputs(ci, di);
		// A constant c or d is evaluated once, at fdt with time 0.
		if (!tc && g.mats.containsKey("c")) { sys.cConst = columnOf(g.eval("c", pv, fdt, 0.0)); }
		if (!td && g.mats.containsKey("d")) { sys.dConst = columnOf(g.eval("d", pv, fdt, 0.0)); }

		/* Initial conditions from the grammar, evaluated at the first step's
		 * inputs; P0 defaults to a diffuse diagonal. */
		double[] a0 = g.mats.containsKey("a0") ? columnOf(g.eval("a0", pv, dtHere.applyAsDouble(0), 0.0, in[0])) : new double[m];
		double[][] P0 = g.eval("P0", pv, dtHere.applyAsDouble(0), 0.0, in[0]);
		if (P0 == null) {
			P0 = new double[m][m];
			for (int i = 0; i < m; i++) {
				P0[i][i] = 1.0e6;
			}
		}
		// A non-finite initial covariance would corrupt every filter step, so the model is
		// rejected.
		for (double[] row : P0) {
			for (double v : row) {
				if (!Double.isFinite(v)) {
					return SeriesModels.invalid();
				}
			}
		}

		double[][] yy = new double[n][P];
		for (int t = 0; t < n; t++) {
			for (int i = 0; i < P; i++) {
				yy[t][i] = obs[t * P + i];
			}
		}
		return new StateSpaceSeries(new StateSpace(sys, a0, P0, null), yy, start, 0);
	}

	/** Column matrix -> vector, null-safe. */
	private static double[] columnOf(double[][] a) {
		if (a == null) {
			return null;
		}
		double[] o = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			o[i] = a[i][0];
		}
		return o;
	}

	static double[][] column(double[] obs) {
		double[][] o = new double[obs.length][1];
		for (int t = 0; t < obs.length; t++) {
			o[t][0] = obs[t];
		}
		return o;
	}

	static double meanOf(double[] obs) {
		double s = 0;
		int n = 0;
		for (double v : obs) {
			if (Double.isFinite(v)) {
				s += v;
				n++;
			}
		}
		return n > 0 ? s / n : 0.0;
	}

	static double sdOf(double[] obs) {
		double m = meanOf(obs), s = 0;
		int n = 0;
		for (double v : obs) {
			if (Double.isFinite(v)) {
				s += (v - m) * (v - m);
				n++;
			}
		}
		double sd = n > 1 ? Math.sqrt(s / (n - 1)) : 1.0;
		return sd > 0 ? sd : 1.0;
	}

	static double firstOf(double[] obs) {
		for (double v : obs) {
			if (Double.isFinite(v)) {
				return v;
			}
		}
		return 0.0;
	}

	/* ====================================================================
	 * A state-space model behind the shared series-model interface.
	 * ==================================================================== */
	static final class StateSpaceSeries implements SeriesModels.Model {

		final StateSpace ss;
		final double[][] y;
		final int start;
		final int K;     // observation width
		final int now;   // state index reported as 'now', or negative for none

		StateSpaceSeries(StateSpace ss, double[][] y, int start, int now) {
			this.ss = ss;
			this.y = y;
			this.start = start;
			this.now = now;
			// With no rows, the width is taken from the system's observation dimension.
			this.K = y.length == 0 ? ss.p : y[0].length;
		}

		@Override
		public double logLik() {
			if (K == 1) {
				double[] y1 = new double[y.length];
				for (int t = 0; t < y.length; t++) {
					y1[t] = y[t][0];
				}
				// For width 1, the scalar likelihood path is used on a flattened copy of the
				// series.
				return ss.logLikScalar(y1, 0.0, start);
			}
			return ss.logLik(y, start);
		}

		@Override
		public JSONObject endState() {
			/* End state of the filter over the stored data; null when filtering fails. */
			try {
				// Any runtime failure while filtering is reported as a null end state instead of
				// an exception.
				return SeriesModels.gssEnd(ss.filter(y, start, false), null, false);
			} catch (RuntimeException e) {
				return null;
			}
		}

		@Override
		public double[][] oneStepMoments() {
			int n = y.length;
			StateSpace.Run r = ss.filter(y, start, true);
			double[] mean = new double[n * K];
			double[] var = new double[n * K];
			Arrays.fill(mean, Double.NaN);
			Arrays.fill(var, Double.NaN);
			// A failed filter returns arrays that are entirely NaN; times before start also stay
			// NaN.
			if (r.ll == Double.NEGATIVE_INFINITY) {
				return new double[][]{mean, var};
			}
			for (int t = start; t < n; t++) {
				double[][] Z = ss.sys.Z(t);
				double[][] H = ss.sys.H(t);
				double[] d = ss.sys.d(t);
				for (int i = 0; i < K; i++) {
					double[] PZ = StateSpace.mulV(r.Pp[t], Z[i]);
					mean[t * K + i] = StateSpace.dot(Z[i], r.ap[t]) + (d == null ? 0.0 : d[i]);
					// The predictive variance of series i is Z_i·P·Z_iᵀ + H_ii, clamped at 0.
					var[t * K + i] = Math.max(0, StateSpace.dot(Z[i], PZ) + H[i][i]);
				}
			}
			return new double[][]{mean, var};
		}

		@Override
		public double[] oneStepSample(Random rng) {
			double[][] mv = oneStepMoments();
			double[] out = new double[mv[0].length];
			for (int i = 0; i < out.length; i++) {
				// A NaN mean stays NaN, so missing moments carry through to the sample.
				out[i] = Double.isNaN(mv[0][i]) ? Double.NaN : mv[0][i] + Math.sqrt(mv[1][i]) * rng.nextGaussian();
			}
			return out;
		}

		@Override
		public SeriesModels.Draw draw(int h, Random rng, boolean path) {
			int n = y.length;
			int m = ss.m;
			SeriesModels.Draw out = new SeriesModels.Draw();
			out.forecasts = new double[h];
			Arrays.fill(out.forecasts, Double.NaN);
			StateSpace.Run r = ss.filter(y, start, path);
			if (r.ll == Double.NEGATIVE_INFINITY) {
				out.now = Double.NaN;
				return out;
			}
			double[] end;
			if (path) {
				double[][] a = ss.drawStates(y, r, rng);
				out.path = new double[n * K];
				for (int t = 0; t < n; t++) {
					double[][] Z = ss.sys.Z(t);
					double[] d = ss.sys.d(t);
					for (int i = 0; i < K; i++) {
						out.path[t * K + i] = StateSpace.dot(Z[i], a[t]) + (d == null ? 0.0 : d[i]);
					}
				}
				// With no data, the prior mean stands in for the end state.
				end = n > 0 ? a[n - 1] : ss.a0.clone();
			} else {
				end = r.aEnd.clone();
				// When rng is null the end state is the filtered mean itself and the simulation
				// has no noise, so the result is the mean forecast.
				if (rng != null) { // draw the end state from N(aEnd, PEnd)
					double[][] L = StateSpace.cholPsd(r.PEnd);
					double[] e = new double[m];
					for (int i = 0; i < m; i++) {
						e[i] = rng.nextGaussian();
					}
					for (int i = 0; i < m; i++) {
						for (int j = 0; j <= i; j++) {
							end[i] += L[i][j] * e[j];
						}
					}
				}
			}
			if (now >= 0) {
				// Only the state component at index now is reported as the current value.
				out.now = end[now];
			}
			// Forward simulation of states and observations over the horizon
			int H = (h + K - 1) / K;
			double[] a = end;
			for (int k = 0; k < H; k++) {
				// Step k moves the state from time n-1+k to n+k, so transitions are read at t and
				// observation matrices at t+1.
				int t = n - 1 + k;
				double[] next = StateSpace.mulV(ss.sys.T(t), a);
				double[] ct = ss.sys.c(t);
				if (ct != null) {
					for (int j = 0; j < m; j++) {
						next[j] += ct[j];
					}
				}
				if (rng != null) {
					double[][] L = StateSpace.cholPsd(ss.sys.Q(t));
					double[] e = new double[m];
					for (int i = 0; i < m; i++) {
						e[i] = rng.nextGaussian();
					}
					for (int i = 0; i < m; i++) {
						for (int j = 0; j <= i; j++) {
							next[i] += L[i][j] * e[j];
						}
					}
				}
				a = next;
				double[][] Z = ss.sys.Z(t + 1);
				double[][] Hm = ss.sys.H(t + 1);
				double[] d = ss.sys.d(t + 1);
				double[] e = new double[K];
				if (rng != null) {
					double[][] L = StateSpace.cholPsd(Hm);
					double[] g = new double[K];
					for (int i = 0; i < K; i++) {
						g[i] = rng.nextGaussian();
					}
					for (int i = 0; i < K; i++) {
						for (int j = 0; j <= i; j++) {
							e[i] += L[i][j] * g[j];
						}
					}
				}
				for (int i = 0; i < K && k * K + i < h; i++) {
					out.forecasts[k * K + i] = StateSpace.dot(Z[i], a) + (d == null ? 0.0 : d[i]) + e[i];
				}
			}
			return out;
		}

		@Override
		public SeriesModels.Future future(int h) {
			StateSpace.Run r = ss.filter(y, start, false);
			if (r.ll == Double.NEGATIVE_INFINITY) {
				return null;
			}
			int n = y.length;
			int H = (h + K - 1) / K;
			double[][] f = ss.forecast(r, H);
			// f[1] is a flattened (H·K)×(H·K) covariance, so row i starts at i·dim; when h is not
			// a multiple of K, dim is larger than h. For example, h=5 and K=2 give H=3 and dim=6.
			int dim = H * K; // stride of f[1] is the internal horizon * K, not h
			double[] mean = new double[h + 1];
			double[][] cov = new double[h + 1][h + 1];
			for (int i = 0; i < h; i++) {
				mean[i + 1] = f[0][i];
				for (int j = 0; j < h; j++) {
					cov[i + 1][j + 1] = f[1][i * dim + j];
				}
			}
			boolean hasNow = now >= 0;
			if (hasNow) {
				mean[0] = r.aEnd[now];
				cov[0][0] = r.PEnd[now][now];
				// Cov(state_now(n-1), y_{n+k}) propagated through the transitions.
				double[][] G = r.PEnd;
				for (int k = 0; k < H; k++) {
					G = StateSpace.mul(ss.sys.T(n - 1 + k), G);
					double[][] Z = ss.sys.Z(n + k);
					for (int i = 0; i < K && k * K + i < h; i++) {
						double v = 0.0;
						for (int j = 0; j < ss.m; j++) {
							v += Z[i][j] * G[j][now];
						}
						cov[0][k * K + i + 1] = v;
						cov[k * K + i + 1][0] = v;
					}
				}
			} else {
				mean[0] = Double.NaN;
			}
			for (double v : mean) {
				// An infinite mean in the current value or any forecast makes the whole result
				// unusable, so null is returned.
				if (Double.isInfinite(v)) {
					return null;
				}
			}
			return new SeriesModels.Future(mean, cov, hasNow, false);
		}

	}

}
