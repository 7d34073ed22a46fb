package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.particle.SeriesModels;
import uk.co.weltevik.minerva.model.particle.SeriesSyntax;

/**
 * Builds a time-series model as an ordinary Minerva network.
 *
 * "ar" is built as a regression on lag columns (plus any regressors) through
 * the GLM builder, with its forecasts as a chain of ARForecast nodes. The
 * state-space families (local level/trend, damped trend, seasonal, MA/ARMA/
 * ARIMA, GARCH, change points, counts, proportions, stochastic volatility)
 * and the VAR are one "series" node over their parameter nodes, with output
 * nodes reading the state and the forecasts off it. The remaining
 * state-space models are delegated to KalmanSeriesBuilder.
 */
public final class TimeSeriesBuilder {
	private TimeSeriesBuilder() {}

	public static final int DEFAULT_START = 2;
	public static final int VAR_MAX_COEFFICIENTS = 18;

	/** Builds the network for the spec's model. */
	public static JSONObject build(JSONObject spec) {
		String model = spec.optString("model", "ar").toLowerCase();
		if ("ar".equals(model)) return buildAr(spec);
		if (KalmanSeriesBuilder.handles(model)) return KalmanSeriesBuilder.build(spec);
		// Called only for its exception, so an unknown model is rejected before VAR or series
		// building starts.
		code(spec); // rejects an unknown model
		if ("var".equals(model)) return buildVar(spec);
		return buildSeries(spec);
	}

	/** The series opcode for the spec's model. */
	public static int code(JSONObject spec) {
		String m = spec.optString("model", "ar").toLowerCase();
		switch (m) {
		case "locallevel": return 1;
		case "localtrend": return 2;
		case "dampedtrend": return 7;
		case "seasonal": return 3;
		case "ma":
		case "arma":
		case "arima": return 4; // (p, d, q) stored in the constants
		case "garch": return 5;
		case "changepoint":
		case "changerate": return 6;
		case "counts": return 8;     // Poisson local level, log rate
		case "proportions": return 9; // binomial local level, logit prevalence
		case "stochasticvolatility": return 10;
		case "var": return 11;       // multivariate autoregression
		case "tracking": case "timevaryingregression": case "commontrend":
		case "statespace": case "hiddenmarkov": case "regimeswitching":
			return KalmanSeriesBuilder.code(m);
		default: throw new IllegalArgumentException(
				"Unknown time-series model: " + spec.optString("model"));
		}
	}

	/** MA, ARMA and ARIMA are one model: p, d, q. */
	public static boolean isArima(String m) {
		return "ma".equals(m) || "arma".equals(m) || "arima".equals(m);
	}

	/** the (p, d, q) orders, clamped to 0..3, 0..2 and 0..3; "ma" has no
	 * autoregressive part. */
	public static int[] arimaOrders(JSONObject spec) {
		String m = spec.optString("model", "").toLowerCase();
		int p = "ma".equals(m) ? 0 : spec.optInt("p", "arma".equals(m) ? 1 : 0);
		int d = "arima".equals(m) ? spec.optInt("d", 1) : 0;
		int q = spec.optInt("q", 1);
		p = Math.max(0, Math.min(3, p));
		d = Math.max(0, Math.min(2, d));
		q = Math.max(0, Math.min(3, q));
		// An all-zero order would be white noise with nothing to fit, so q is forced to 1.
		if (p == 0 && q == 0 && d == 0) q = 1; // something to fit
		return new int[]{p, d, q};
	}

	/** seasonal period (default 12, at least 2). */
	public static int period(JSONObject spec) {
		return Math.max(2, spec.optInt("period", 12));
	}
	/** Number of harmonics for the seasonal component; 0 = dummies, capped
	 * at period/2. */
	public static int harmonics(JSONObject spec) {
		// The number of harmonics is capped at period/2. For example, period 12 allows at most 6.
		return Math.max(0, Math.min(period(spec) / 2, spec.optInt("harmonics", 0)));
	}
	public static boolean hasTrend(JSONObject spec) {
		return spec.optBoolean("trend", true);
	}

	/** Whether the model is fitted to the log of the values. */
	public static boolean logScale(JSONObject spec) {
		return spec.optBoolean("log", false);
	}

	/** (n-1) SD of the first differences of a series - a noise scale. */
	static double diffSd(double[] y) {
		double s = 0, s2 = 0;
		int n = 0;
		double prev = Double.NaN;
		for (double v : y) {
			if (Double.isFinite(v) && Double.isFinite(prev)) {
				double d = v - prev;
				s += d;
				s2 += d * d;
				n++;
			}
			if (Double.isFinite(v)) prev = v;
		}
		// This is the sample SD of the first differences. A difference is only taken between
		// finite values; a gap links the value after it back to the last finite one. With fewer
		// than 2 differences it returns 1. A zero SD returns 1e-6, so that priors like Uniform(0,
		// 3d) keep a positive width.
		double sd = n > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1))) : 1;
		return sd > 0 ? sd : 1e-6;
	}

	private static String num(double v) {
		return PlateConstructBuilder.numStr(PlateConstructBuilder.sig6(v));
	}

	/** A model parameter with its prior, the scale it lives on and a
	 * starting value. */
	public static final class Param {
		public final String name;      // the grammar's parameter name (sw, pacf1, ...)
		public final String prior;     // the prior expression
		public final String scale;     // unit | pos | corr | real | fixed
		public final double init;      // starting value
		public Param(String name, String prior, String scale, double init) {
			this.name = name; this.prior = prior; this.scale = scale; this.init = init;
		}
	}

	/**
	 * The model's parameters in the grammar's order, with default priors
	 * scaled from the data; a non-empty spec entry under priorKey(name)
	 * replaces a parameter's prior.
	 */
	public static List<Param> params(JSONObject spec) {
		String m = spec.optString("model", "").toLowerCase();
		if (KalmanSeriesBuilder.handles(m))
			return KalmanSeriesBuilder.params(spec);
		double[] z = modelScale(spec);
		double d = diffSd(z);
		double[] ms = meanSd(z); // marginal centre and spread
		List<Param> out = new ArrayList<>();
		switch (m) {
		case "locallevel": case "localtrend": case "dampedtrend": case "seasonal": {
			//   pars = sw, sz?, ss?, sv, damping?
			boolean trend = "localtrend".equals(m) || "dampedtrend".equals(m)
					|| ("seasonal".equals(m) && hasTrend(spec));
			out.add(new Param("sw", "Uniform(0.0, " + num(3 * d) + ")", "pos", 0.5 * d));
			if (trend)
				out.add(new Param("sz", "Uniform(0.0, " + num(d) + ")", "pos", 0.05 * d));
			if ("seasonal".equals(m))
				out.add(new Param("ss", "Uniform(0.0, " + num(d) + ")", "pos", 0.1 * d));
			out.add(new Param("sv", "Uniform(0.0, " + num(3 * d) + ")", "pos", 0.5 * d));
			if ("dampedtrend".equals(m) || ("seasonal".equals(m) && spec.optBoolean("damped", false)))
				out.add(new Param("damping", "Uniform(0.0, 1.0)", "unit", 0.9));
			break;
		}
		case "ma": case "arma": case "arima": {
			//   pars = mu?, pacf1.., macf1.., sigma
			//   (the coefficients are parameterised by partial autocorrelations,
			//   each uniform on (-1, 1))
			int[] o = arimaOrders(spec);
			double[] w = SeriesModels.difference(z, o[1]);
			double[] wm = meanSd(w);              // scale on the differenced series
			if (arimaMean(spec))
				out.add(new Param("mu", "Normal(" + num(wm[0]) + ", " + num(100 * wm[1] * wm[1]) + ")", "real", wm[0]));
			for (int i = 1; i <= o[0]; i++)
				out.add(new Param("pacf" + i, "Uniform(-1.0, 1.0)", "corr", 0));
			for (int j = 1; j <= o[2]; j++)
				out.add(new Param("macf" + j, "Uniform(-1.0, 1.0)", "corr", 0));
			out.add(new Param("sigma", "Uniform(0.0, " + num(3 * wm[1]) + ")", "pos", wm[1]));
			break;
		}
		case "garch": {
			//   pars = mu, lrsd, persistence, archShare
			out.add(new Param("mu", "Normal(" + num(ms[0]) + ", " + num(100 * ms[1] * ms[1]) + ")", "real", ms[0])); // mean
			out.add(new Param("lrsd", "Uniform(0.0, " + num(3 * ms[1]) + ")", "pos", ms[1])); // long-run SD
			out.add(new Param("persistence", "Uniform(0.0, 1.0)", "unit", 0.9));        // alpha + beta
			out.add(new Param("archShare", "Uniform(0.0, 1.0)", "unit", 0.1));          // alpha / (alpha + beta)
			break;
		}
		case "changepoint": case "changerate": {
			//   pars = mu1.. / sigma1.. / rate1..
			int K = changes(spec), ph = K + 1;
			String cin = changeIn(spec);
			if (changePoisson(spec)) {
				// top is the largest observed count, floored at 0. The rate prior's upper bound is
				// 1.5 * top + 1, so it stays positive even when every count is 0.
				double top = 0; for (double v : z) if (Double.isFinite(v)) top = Math.max(top, v);
				for (int k = 1; k <= ph; k++)
					out.add(new Param("rate" + k, "Uniform(0.0, " + num(1.5 * top + 1) + ")", "pos", Math.max(ms[0], 0.5)));
			} else {
				String meanPrior = "Normal(" + num(ms[0]) + ", " + num(9 * ms[1] * ms[1]) + ")";
				String sdPrior = "Uniform(0.0, " + num(3 * ms[1]) + ")";
				if ("variance".equals(cin))
					out.add(new Param("mu", meanPrior, "real", ms[0]));
				else for (int k = 1; k <= ph; k++)
					out.add(new Param("mu" + k, meanPrior, "real", ms[0] + (k - 1.5) * ms[1] / Math.max(K, 1)));
				if ("level".equals(cin))
					out.add(new Param("sigma", sdPrior, "pos", 0.7 * ms[1]));
				else for (int k = 1; k <= ph; k++)
					out.add(new Param("sigma" + k, sdPrior, "pos", 0.7 * ms[1]));
			}
			break;
		}
		case "counts": case "proportions": {
			//   counts:      pars = sw
			//   proportions: pars = sw, sens?, spec?
			out.add(new Param("sw", "Uniform(0.0, 1.0)", "pos", 0.1));
			JSONObject test = spec.optJSONObject("test"); // sensitivity/specificity study
			if ("proportions".equals(m) && test != null) {
				int det = test.getInt("detected"), inf = test.getInt("infectedTested");
				int clr = test.getInt("cleared"), un = test.getInt("uninfectedTested");
				// sens and spec are fixed at their point estimates. Division by zero is not
				// guarded here, so a 0 denominator gives Infinity or NaN.
				out.add(new Param("sens", "Sensitivity(" + det + ", " + inf + ")", "fixed", det / (double) inf));
				out.add(new Param("spec", "Specificity(" + clr + ", " + un + ")", "fixed", clr / (double) un));
			}
			break;
		}
		case "var": {
			// pars = c1.. | a{l}_i_j (l = lag) | sigma_i | rho_i_j
			int K = varNames(spec).length, P = varOrder(spec);
			double[] mean = new double[K], sd = new double[K];          // marginal centre and spread
			for (int i = 0; i < K; i++) {
				// VAR values are row-major T*K, so series i at time t sits at t*K + i. Integer
				// division drops any trailing partial row.
				double[] col = new double[z.length / K];
				for (int t = 0; t < col.length; t++) col[t] = z[t * K + i];
				double[] m2 = meanSd(col); mean[i] = m2[0]; sd[i] = m2[1];
			}
			for (int i = 0; i < K; i++) {                                                                       // intercepts
				double w = Math.abs(mean[i]) + 3 * sd[i];
				out.add(new Param("c" + (i + 1), "Normal(0.0, " + num(w * w) + ")", "real", 0.5 * mean[i]));
			}
			for (int l = 1; l <= P; l++)                                                                        // lag coefficients
				for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) {
					// For a cross-lag effect of series j on series i, the prior variance is
					// (sd_i/sd_j)^2, which makes it scale-free. The own-lag variance is 1. Both
					// are divided by l^2, so for example a lag-2 own coefficient has variance
					// 0.25.
					double v = (i == j ? 1.0 : (sd[i] / sd[j]) * (sd[i]
							/ sd[j])) / (l * l);                                                                 // variance shrinks with the lag
					out.add(new Param("a" + l + "_" + (i + 1) + "_" + (j + 1), "Normal(0.0, " + num(v) + ")", "real",
							i == j && l == 1 ? 0.5 : 0.0));                                                         // own first lag starts at 0.5
				}
			for (int i = 0; i < K; i++)                                                                         // shock SDs
				out.add(new Param("sigma" + (i + 1), "Uniform(0.0, " + num(2 * sd[i]) + ")", "pos", 0.5 * sd[i]));
			for (int i = 0; i < K; i++) for (int j = i + 1; j < K; j++)
				out.add(new Param("rho" + (i + 1) + "_" + (j + 1), "Uniform(-1.0, 1.0)", "corr", 0.0));         // shock correlations
			break;
		}
		case "stochasticvolatility": { // log-variance AR(1)
			// The variance is floored at 1e-300 so that log never sees 0. A constant series
			// therefore still gets a finite centre.
			double lv = Math.log(Math.max(ms[1] * ms[1], 1e-300)); // start at the series' own variance
			out.add(new Param("mu", "Normal(" + num(lv) + ", 4.0)", "real", lv));                     // log-variance centre
			out.add(new Param("persistence", "Uniform(0.0, 1.0)", "unit", 0.9));
			out.add(new Param("sigma", "Uniform(0.0, 1.0)", "pos", 0.2));           // the vol of volatility
			break;
		} default: throw new IllegalArgumentException("Unknown time-series model: " + spec.optString("model"));
		}
		// regressor effects on the state-space families, one beta per regressor
		String[] xs = regressorNames(spec);
		if (xs.length > 0 && !"ar".equals(m) && !"var".equals(m)) {
			double[][] X = regressorValues(spec);
			boolean lat = isLatent(m); // coefficients are on the link scale then
			// For latent families the betas act on the log or logit scale, so their prior is set
			// on a unit outcome scale. Otherwise the prior width is 10 outcome SDs divided by the
			// regressor's SD.
			double ysd = lat ? 1 : meanSd(z)[1];
			for (int j = 0; j < xs.length; j++) {
				double xsd = meanSd(X[j])[1];
				double sd = (lat ? 2 : 10 * ysd) / (xsd > 0 ? xsd : 1);
				out.add(new Param("beta" + (j + 1), "Normal(0.0, " + num(sd * sd) + ")", "real", 0));
			}
		}
		// the spec may replace any prior
		List<Param> o2 = new ArrayList<>();
		for (Param p : out) {
			String key = priorKey(p.name);
			// A blank override string is ignored, and the default prior is kept.
			o2.add(spec.has(key) && !spec.optString(key).trim().isEmpty()
					? new Param(p.name, spec.getString(key), p.scale, p.init) : p);
		}
		return o2;
	}

	/** The spec key that overrides a parameter's prior. */
	public static String priorKey(String name) {
		switch (name) {
		case "sw": return "levelNoisePrior";
		case "sz": return "slopeNoisePrior";
		case "sv": return "obsNoisePrior";
		default: return name + "Prior";
		}
	}

	/**
	 * A readable label for a parameter or output node of the model, or the
	 * raw name for anything else.
	 */
	public static String label(JSONObject spec, String name) {
		if (KalmanSeriesBuilder.handles(spec.optString("model", ""))) {
			String l = KalmanSeriesBuilder.label(spec, name);
			if (l != null) return l;
		}
		String model = spec.optString("model", "").toLowerCase();
		if (name.matches("beta\\d+")) {
			String[] xs = regressorNames(spec);
			int j = Integer.parseInt(name.substring(4)) - 1;
			return "Effect of " + (j < xs.length ? xs[j] : "regressor " + (j + 1)) + " (\u03b2" + (j + 1) + ")";
		}
		if ("var".equals(model)) {
			// Indices are 1-based. An index outside the names falls back to "series i".
			String[] v = varNames(spec); IntFunction<String> nm = i -> i >= 1 && i <= v.length ? v[i - 1] : "series " + i;
			Matcher q;
			// These patterns match single digits only, which is enough because a VAR has at most 4
			// series and order 3.
			if ((q = Pattern.compile("c(\\d)").matcher(name)).matches())
				return "Intercept of " + nm.apply(Integer.parseInt(q.group(1))) + " (c" + q.group(1) + ")";
			if ((q = Pattern.compile("a(\\d)_(\\d)_(\\d)").matcher(name)).matches()) {
				int l = Integer.parseInt(q.group(1));
				return "Effect of " + nm.apply(Integer.parseInt(q.group(3))) + " " + l + " step" + (l > 1 ? "s" : "")
						+ " back on " + nm.apply(Integer.parseInt(q.group(2))) + " (a" + l + "," + q.group(2) + q.group(3) + ")";
			}
			if ((q = Pattern.compile("sigma(\\d)").matcher(name)).matches())
				return "Shock SD of " + nm.apply(Integer.parseInt(q.group(1))) + " (\u03c3" + q.group(1) + ")";
			if ((q = Pattern.compile("rho(\\d)_(\\d)").matcher(name)).matches())
				return "Shock correlation of " + nm.apply(Integer.parseInt(q.group(1))) + " and "
						+ nm.apply(Integer.parseInt(q.group(2))) + " (\u03c1" + q.group(1) + q.group(2) + ")";
			if ((q = Pattern.compile("forecast_(\\d+)_(\\d)").matcher(name)).matches()) {
				int k = Integer.parseInt(q.group(1));
				return nm.apply(Integer.parseInt(q.group(2))) + ", " + k + " step" + (k > 1 ? "s" : "") + " ahead";
			}
		}
		if ("counts".equals(model) && "sw".equals(name)) return "Level noise SD, log scale (sw)";
		if ("proportions".equals(model) && "sw".equals(name)) return "Level noise SD, logit scale (sw)";
		if ("stochasticvolatility".equals(model)) {
			if ("mu".equals(name)) return "Mean log-variance (\u03bc)";
			if ("persistence".equals(name)) return "Persistence (\u03c6)";
			if ("sigma".equals(name)) return "Volatility of volatility (\u03c3)";
		}
		if (name.startsWith("pacf")) return "Partial autocorrelation " + name.substring(4) + " (r" + name.substring(4) + ")";
		if (name.startsWith("macf")) return "MA partial coefficient " + name.substring(4) + " (s" + name.substring(4) + ")";
		if (name.startsWith("phi") && name.length() > 3) return "AR coefficient " + name.substring(3) + " (\u03c6" + name.substring(3) + ")";
		if (name.startsWith("theta")) return "MA coefficient " + name.substring(5) + " (\u03b8" + name.substring(5) + ")";
		switch (name) {
		case "sw": return "Level noise SD (sw)";
		case "sz": return "Slope noise SD (sz)";
		case "ss": return "Seasonal noise SD (ss)";
		case "sv": return "Observation noise SD (sv)";
		case "damping": return "Damping (\u03c6)";
		case "mu": return "garch".equalsIgnoreCase(spec.optString("model")) ? "Mean return (\u03bc)"
				: (arimaOrders(spec)[1] > 0 ? "Drift (\u03bc)" : "Mean (\u03bc)");
		case "sigma": return "Noise SD (\u03c3)";
		case "lrsd": return "Long-run SD";
		case "persistence": return "Persistence (\u03b1 + \u03b2)";
		case "archShare": return "Reaction share (\u03b1 / (\u03b1 + \u03b2))";
		case "alpha": return "Reaction to the last surprise (\u03b1)";
		case "beta": return "Carry-over of volatility (\u03b2)";
		// The before/after wording applies only to one change in level. Otherwise the switch falls
		// through to the generic segment labels below.
		case "mu1": if (changes(spec) == 1 && "level".equals(changeIn(spec))) return "Mean before the change (\u03bc1)"; break;
		case "mu2": if (changes(spec) == 1 && "level".equals(changeIn(spec))) return "Mean after the change (\u03bc2)"; break;
		case "level_last": return "Level now"; case "volatility_next": return "Volatility of the next value";
		case "change_time": return "Time of the change"; case "rate_now": return "Rate now";
		case "prevalence_now": return "Prevalence now"; case "volatility_now": return "Volatility now";
		case "sens": return "Test sensitivity"; case "spec": return "Test specificity";
		}
		// With no change there is one segment, so its parameters are labelled without a segment
		// number.
		if (("changepoint".equals(model) || "changerate".equals(model)) && changes(spec) == 0) {
			if (name.matches("mu\\d?")) return "Mean (\u03bc)";
			if (name.matches("sigma\\d?")) return "SD (\u03c3)";
			if (name.matches("rate\\d")) return "Rate (\u03bb)";
		}
		if (name.matches("mu\\d")) return "Mean in segment " + name.substring(2) + " (\u03bc" + name.substring(2) + ")";
		if (name.matches("sigma\\d")) return "SD in segment " + name.substring(5) + " (\u03c3" + name.substring(5) + ")";
		if (name.matches("rate\\d")) return "Rate in segment " + name.substring(4) + " (\u03bb" + name.substring(4) + ")";
		if (name.matches("change_time_\\d")) return "Time of change " + name.substring(12);
		return name;
	}

	/** the number of change points, 0 to 3. */
	public static int changes(JSONObject spec) {
		return Math.max(0, Math.min(3, spec.optInt("changes", 1)));
	}
	public static String changeIn(JSONObject spec) {
		String c = spec.optString("changeIn", "level").toLowerCase();
		return "variance".equals(c) || "both".equals(c) ? c : "level";
	}

	/** whether the change-point model treats the values as Poisson counts. */
	public static boolean changePoisson(JSONObject spec) {
		return "changerate".equalsIgnoreCase(spec.optString("model", ""))
				|| "poisson".equalsIgnoreCase(spec.optString("family", "gaussian"));
	}

	// --- regressors: covariate names and their values ---------

	public static String[] regressorNames(JSONObject spec) {
		JSONArray cv = spec.optJSONArray("covariates");
		String[] out = new String[cv == null ? 0 : cv.length()];
		for (int j = 0; j < out.length; j++) out[j] = String.valueOf(cv.opt(j));
		return out;
	}

	/** the regressor values as x[j][t]; a missing value reads as 0. */
	public static double[][] regressorValues(JSONObject spec) {
		int k = regressorNames(spec).length;
		JSONArray s = spec.optJSONArray("series");
		int T = s == null ? 0 : s.length();
		double[][] X = new double[k][T];
		for (int t = 0; t < T; t++) {
			JSONArray xr = s.getJSONObject(t).optJSONArray("x");
			for (int j = 0; j < k; j++)
				X[j][t] = xr == null ? 0 : xr.optDouble(j, 0);
		}
		return X;
	}

	/** ARIMA keeps a mean by default only when it is not differenced; the
	 * "mean" field overrides either way. */
	public static boolean arimaMean(JSONObject spec) {
		return spec.optBoolean("mean", arimaOrders(spec)[1] == 0);
	}

	/** the values on the model's working scale: their log when a log scale
	 * is asked for, else as given. */
	public static double[] modelScale(JSONObject spec) {
		double[] y = values(spec);
		if (!logScale(spec)) return y;
		double[] z = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			if (Double.isFinite(y[i]) && !(y[i] > 0))
				throw new IllegalArgumentException("A log scale needs every value above 0 (value " + (i + 1) + " is " + y[i] + ").");
			z[i] = Double.isFinite(y[i]) ? Math.log(y[i]) : Double.NaN;
		}
		return z;
	}

	/** NaN-skipping mean and SD in one pass. */
	public static double[] meanSd(double[] v) {
		double s = 0, s2 = 0; int n = 0;
		for (double x : v) if (Double.isFinite(x)) { s += x; s2 += x * x; n++; }
		double mean = n > 0 ? s / n : 0;
		// With fewer than 2 finite values the SD defaults to 1, and a zero SD also becomes 1.
		// Priors scaled by it therefore always have a positive width.
		double sd = n > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1))) : 1;
		return new double[]{ mean, sd > 0 ? sd : 1 };
	}

	/** [m1, P1, P2] in the model's scale: the initial level, its variance
	 * and the variance of the other initial states. */
	public static double[] initialState(JSONObject spec) {
		double[] z = modelScale(spec);
		double d = diffSd(z);
		double[] ms = meanSd(z);
		double first = Double.NaN;
		// a seasonal model starts from the mean of its first period
		if ("seasonal".equalsIgnoreCase(spec.optString("model", ""))) {
			double s = 0; int n = 0;
			// The seasonal start is the mean of the finite values in the first period. If none are
			// finite, it falls back to the first observed value.
			for (int t = 0; t < z.length && t < period(spec); t++) if (Double.isFinite(z[t])) { s += z[t]; n++; }
			if (n > 0) first = s / n;
		}
		if (Double.isNaN(first)) {
			for (double v : z) if (Double.isFinite(v)) { first = v; break; } // first observed value
		}
		// P1 is a diffuse level variance, 100 marginal variances. P2 is 4 difference variances for
		// the other states.
		return new double[]{ first, 100 * ms[1] * ms[1], 4 * d * d };
	}

	/**
	 * The series node's constants: opcode, length, first explained point,
	 * the initial state and the model's shape, regressor values and trial
	 * counts, as a name -&gt; value map.
	 */
	public static Map<String, Double> seriesConstants(JSONObject spec) {
		if (KalmanSeriesBuilder.handles(spec.optString("model", "")))
			return KalmanSeriesBuilder.constants(spec);
		Map<String, Double> c = new LinkedHashMap<>();
		int code = code(spec);
		String m = spec.optString("model", "").toLowerCase();
		c.put("__series", (double) code);
		c.put("__n", (double) values(spec).length);
		int start = firstExplained(spec);
		// __start is written even when it is 0: a series node without one takes its model's default.
		c.put("__start", (double) start);
		if (logScale(spec)) c.put("__log", 1.0);
		// A VAR needs only its size and order. It has no scalar initial state, so the method
		// returns early.
		if ("var".equals(m)) { // number of series and the lag order
			c.put("__nv", (double) varNames(spec).length);
			c.put("__p", (double) varOrder(spec));
			return c;
		}
		double[] init = initialState(spec); // [m1, P1, P2]
		c.put("__m0", init[0]); c.put("__p0", init[1]);
		c.put("__p0s", init[2]);
		if ("seasonal".equals(m)) {
			c.put("__period", (double) period(spec));
			c.put("__trend", hasTrend(spec) ? 1.0 : 0.0);
			c.put("__damped", spec.optBoolean("damped", false) ? 1.0 : 0.0);
			c.put("__p0y", init[1]); // seasonal states open like the level
			if (harmonics(spec) > 0) c.put("__harm", (double) harmonics(spec));
		}
		if ("changepoint".equals(m) || "changerate".equals(m)) {
			c.put("__k", (double) changes(spec));
			c.put("__cin", (double) ("level".equals(changeIn(spec)) ? 0 : "variance".equals(changeIn(spec)) ? 1 : 2));
			if (changePoisson(spec)) c.put("__fam", 1.0); // Poisson counts
		}
		String[] xs = regressorNames(spec);
		if (xs.length > 0 && !"ar".equals(m)) {
			c.put("__nx", (double) xs.length);
			double[][] X = regressorValues(spec);
			for (int j = 0; j < xs.length; j++) for (int t = 0; t < X[j].length; t++)
				if (X[j][t] != 0) c.put("x" + j + "_" + t, X[j][t]); // zeros are left out
			// future regressor values over the horizon, NaN where not given
			JSONArray futCk = spec.optJSONArray("future");
			int hCk = Math.max(0, spec.optInt("horizon", 5));
			for (int k = 0; k < hCk; k++) {
				JSONArray f = futCk != null && k < futCk.length() ? futCk.optJSONArray(k) : null;
				for (int j = 0; j < xs.length; j++)
					c.put("xf" + j + "_" + k, f == null ? Double.NaN : f.optDouble(j, Double.NaN));
			}
		}
		if (isLatent(m)) {
			double[] y = values(spec), n = trials(spec);
			for (int t = 0; t < n.length; t++)
				if (n[t] != 1) c.put("n" + t, n[t]); // trials or exposure, where not 1
			double sy = 0, sn = 0; int k = 0;
			// For example, if the first counts are 3, 5 and 4 over exposures of 10 each, the
			// starting rate is log((12 + 0.5)/30). The +0.5 keeps the log finite when every count
			// is 0.
			for (int t = 0; t < y.length && k < 5; t++)
				if (Double.isFinite(y[t])) { sy += y[t]; sn += n[t]; k++; } // starting level from the first 5 observed values
			if ("counts".equals(m)) c.put("__m0", Math.log((sy + 0.5) / Math.max(sn, 1e-9))); // log rate
			if ("proportions".equals(m)) {
				// The starting prevalence is (sy + 0.5)/(sn + 1), which stays strictly inside (0,
				// 1), so the logit is finite.
				double r = (sy + 0.5) / (sn + 1);
				c.put("__m0", Math.log(r / (1 - r)));
			}
			// The latent start variance is a fixed 4 on the link scale, replacing the data-based
			// P1 from initialState.
			c.put("__p0", 4.0);
		}
		if (isArima(m)) {
			int[] o = arimaOrders(spec);
			c.put("__p", (double) o[0]); c.put("__d", (double) o[1]); c.put("__q", (double) o[2]);
			c.put("__mean", arimaMean(spec) ? 1.0 : 0.0);
		}
		return c;
	}

	/**
	 * The output node reading the model's current state, or null when the
	 * model has none (ARIMA, VAR, several change points).
	 */
	public static String nowNode(JSONObject spec) {
		String m = spec.optString("model", "").toLowerCase();
		if (isArima(m) || "var".equals(m)) return null;
		if ("garch".equals(m)) return "volatility_next";
		if ("counts".equals(m)) return "rate_now";
		if ("proportions".equals(m)) return "prevalence_now";
		if ("stochasticvolatility".equals(m)) return "volatility_now";
		if ("changepoint".equals(m) || "changerate".equals(m))
			return changes(spec) == 1 ? "change_time" : null; // more changes get change_time_k nodes
		return "level_last";
	}

	/** A readable title for the model. */
	public static String title(JSONObject spec) {
		String m = spec.optString("model", "").toLowerCase();
		switch (m) {
		case "locallevel": return "Local level";
		case "localtrend": return "Local linear trend";
		case "dampedtrend": return "Damped trend";
		case "seasonal": {
			String base = hasTrend(spec) ? "Seasonal with trend (Holt-Winters)" : "Seasonal level";
			int h = harmonics(spec);
			return h > 0 ? base + ", " + h + (h == 1 ? " harmonic" : " harmonics") : base;
		}
		case "garch": return "GARCH(1, 1)";
		case "changepoint": case "changerate": {
			int K = changes(spec);
			if (K == 0) return changePoisson(spec) ? "Constant rate (no change)" : "No change (constant level)";
			String what = changePoisson(spec) ? "rate"
					: "level".equals(changeIn(spec)) ? "level"
					: "variance".equals(changeIn(spec)) ? "variance" : "level and variance";
			return (K == 1 ? "Change in " : K + " changes in ") + what;
		}
		case "counts": return "Count series";
		case "proportions": return spec.optJSONObject("test") != null ? "Prevalence series (imperfect test)"
				: "Proportion series";
		case "stochasticvolatility": return "Stochastic volatility";
		case "var": return "VAR(" + varOrder(spec) + ") of " + varNames(spec).length + " series";
		default: {
			int[] o = arimaOrders(spec);
			return "ma".equals(m) ? "MA(" + o[2] + ")"
					: "arma".equals(m) ? "ARMA(" + o[0] + ", " + o[2] + ")"
					: "ARIMA(" + o[0] + ", " + o[1] + ", " + o[2] + ")";
			}
		}
	}

	/**
	 * The k partial autocorrelations prefix1..prefixk turned into
	 * coefficients by the Durbin-Levinson recursion, as expressions over
	 * those variables.
	 */
	static String[] partialExpressions(String prefix, int k) {
		String[] phi = new String[0];
		for (int n = 1; n <= k; n++) {
			String[] nx = new String[n];
			String r = prefix + n;
			nx[n - 1] = r;
			for (int j = 0; j < n - 1; j++)
				nx[j] = "(" + phi[j] + ") - " + r + " * (" + phi[n - 2 - j] + ")";
			phi = nx;
		}
		return phi;
	}

	private static JSONObject buildSeries(JSONObject spec) {
		double[] y = values(spec);
		int T = y.length;
		if (T < 4) throw new IllegalArgumentException("A time series needs at least 4 values.");
		String m = spec.optString("model", "").toLowerCase();
		// The check only applies when there are regressors and a positive horizon. The future rows
		// must cover every step.
		if (regressorNames(spec).length > 0 && !"ar".equals(m) && Math.max(0, spec.optInt("horizon", 5)) > 0) { // a forecast with regressors needs their future values
			JSONArray future = spec.optJSONArray("future");
			if (future == null || future.length() < spec.optInt("horizon", 5))
				throw new IllegalArgumentException("The forecast needs the regressors' values over the horizon ("
						+ spec.optInt("horizon", 5) + " rows).");
		}
		if (isLatent(m) && !"stochasticvolatility".equals(m)) {
			double[] n = trials(spec);
			for (int t = 0; t < T; t++) if (Double.isFinite(y[t])) {
				// Counts must be finite whole numbers that are 0 or more. Proportions also need a
				// whole number of tests n with y no greater than n. Stochastic volatility is
				// excluded because its values are real.
				if (y[t] < 0 || Math.rint(y[t]) != y[t])
					throw new IllegalArgumentException("Value " + (t + 1) + " is " + y[t] + ": a count must be a whole number, 0 or more.");
				if (!(n[t] > 0)) throw new IllegalArgumentException("Row " + (t + 1) + ": the "
						+ ("counts".equals(m) ? "exposure" : "number tested") + " must be above 0.");
				if ("proportions".equals(m) && (y[t] > n[t] || Math.rint(n[t]) != n[t]))
					throw new IllegalArgumentException("Row " + (t + 1) + ": " + y[t] + " positive of " + n[t] + " tested is not possible.");
			}
		}
		if ("changerate".equals(m) || (changePoisson(spec) && "changepoint".equals(m)))
			for (int t = 0; t < T; t++)
				if (Double.isFinite(y[t]) && (y[t] < 0 || Math.rint(y[t]) != y[t]))
					throw new IllegalArgumentException("Value " + (t + 1) + " is " + y[t]
							+ ": a count must be a whole number, 0 or more.");
		// The series must be at least two full periods long plus two values. For example, period
		// 12 needs 26 values.
		if ("seasonal".equals(m) && T < 2 * period(spec) + 2)
			throw new IllegalArgumentException("A seasonal model of period " + period(spec)
					+ " needs at least " + (2 * period(spec) + 2) + " values.");
		List<Param> ps = params(spec);
		JSONArray nodes = new JSONArray();
		for (Param p : ps) nodes.put(param(p.name, p.prior));
		for (JSONObject fx : futureInputs(spec)) nodes.put(fx); // the known future regressor values
		nodes.put(seriesNode(spec, ps, y));
		if (isArima(m)) {                            // ARIMA: phi and theta from the partial coefficients
			int[] o = arimaOrders(spec);
			String[] phi = partialExpressions("pacf", o[0]),
				psi = partialExpressions("macf", o[2]); // theta is the negated recursion
			for (int i = 0; i < o[0]; i++)
				nodes.put(transform("phi" + (i + 1), "Arithmetic(" + phi[i] + ")", usedParents(phi[i], "pacf", o[0])));
			for (int j = 0; j < o[2]; j++)
				nodes.put(transform("theta" + (j + 1), "Arithmetic(-(" + psi[j] + "))", usedParents(psi[j], "macf", o[2])));
		}
		if ("garch".equals(m)) { // alpha and beta from persistence and share
			nodes.put(transform("alpha", "Arithmetic(persistence * archShare)",
					new JSONArray().put("persistence").put("archShare")));
			nodes.put(transform("beta", "Arithmetic(persistence * (1 - archShare))",
					new JSONArray().put("persistence").put("archShare")));
		}
		String now = nowNode(spec); // the state at the last point
		// A single change point reports its time. The other families report the state at the last
		// point.
		if (now != null) nodes.put(output(now, "change_time".equals(now) ? "SeriesChangeTime(series, 1)"
				: "SeriesState(series)"));
		for (int k : forecastSteps(spec))
			nodes.put(output("forecast_" + k, "SeriesForecast(series, " + k + ")"));
		if (("changepoint".equals(m) || "changerate".equals(m)) && changes(spec) > 1)
			for (int k = 1; k <= changes(spec); k++) // one node per change time
				nodes.put(output("change_time_" + k, "SeriesChangeTime(series, " + k + ")"));
		return PlateConstructBuilder.buildTimeSeriesNodes(nodes, title(spec));
	}

	/**
	 * Input nodes for the known future regressor values, one per forecast
	 * step and regressor: an expression kept under "futureInputs" wins,
	 * else the value given in "future"; with neither, no node.
	 */
	static List<JSONObject> futureInputs(JSONObject spec) {
		List<JSONObject> out = new ArrayList<>();
		String m = spec.optString("model", "").toLowerCase();
		boolean ar = "ar".equals(m);
		String[] xs = regressorNames(spec);
		if (xs.length == 0) {
			return out;
		} else if ("var".equals(m)) { // a VAR takes no regressor inputs
		} else { // AR keys use the covariate's token name, the others the regressor index
			JSONArray future = spec.optJSONArray("future");
			JSONObject kept = spec.optJSONObject("futureInputs");
			for (int k : forecastSteps(spec)) for (int j = 0; j < xs.length; j++) {
				String key = ar ? PlateConstructBuilder.tokenName(xs[j]) + "_at_" + k
						: "x" + (j + 1) + "_at_" + k;
				// Forecast step k reads the future row k-1, because the rows are 0-based.
				JSONArray row = future != null && k - 1 < future.length() ? future.optJSONArray(k - 1) : null;
				double v = row == null ? Double.NaN : row.optDouble(j, Double.NaN);
				String in = kept == null ? "" : kept.optString(key, "").trim();
				// A node is made only when there is a kept expression or a finite given value.
				// Steps with neither get no input node.
				if (!in.isEmpty() || Double.isFinite(v))
					out.add(new JSONObject().put("kind", "node").put("role", "input").put("key", key)
						.put("name", xs[j] + " at step " + k).put("nodeType", "ContinuousInterval")
						.put("simulated", true).put("expression", in.isEmpty()
							? "Arithmetic(" + PlateConstructBuilder.numStr(PlateConstructBuilder.sig6(v)) + ")" : in));
			}
			return out;
		}
		return out;
	}

	/** the variables prefix1..prefixk that an expression actually uses. */
	private static JSONArray usedParents(String expr, String prefix, int k) {
		JSONArray a = new JSONArray();
		for (int i = 1; i <= k; i++)
			if (Pattern.compile("\\b" + prefix + i + "\\b").matcher(expr).find())
				a.put(prefix + i);
		return a;
	}

	private static JSONObject transform(String key, String expr, JSONArray parents) {
		return new JSONObject().put("kind", "node").put("role", "transform").put("key", key).put("name", key)
				.put("nodeType", "ContinuousInterval").put("simulated", true).put("expression", expr)
				.put("parents", parents).put("output", true);
	}

	private static JSONObject param(String key, String prior) {
		return new JSONObject().put("kind", "node").put("role", "parameter").put("key", key).put("name", key)
				.put("nodeType", "ContinuousInterval").put("simulated", true).put("expression", prior)
				.put("output", true);
	}

	private static JSONObject output(String key, String expression) {
		return new JSONObject().put("kind", "node").put("role", "likelihood").put("key", key).put("name", key)
				.put("nodeType", "ContinuousInterval").put("simulated", true).put("expression", expression)
				.put("parents", new JSONArray().put("series")).put("output", true);
	}

	/** The constants that are data and go on the series node: length,
	 * start, initial state, trial counts and regressor values. */
	private static boolean dataConstant(String k) {
		return "__n".equals(k) || k.equals("__start") || k.equals("__m0") || k.equals("__p0")
			|| k.equals("__p0s") || k.equals("__p0y") || k.matches("n\\d+|x\\d+_\\d+|xf\\d+_\\d+");
	}

	/** the grammar text of the spec's series model. */
	public static String modelText(JSONObject spec) {
		String m = spec.optString("model", "").toLowerCase();
		return SeriesSyntax.text(code(spec), seriesConstants(spec),
			"proportions".equals(m) && spec.optJSONObject("test") != null);
	}

	private static JSONObject seriesNode(JSONObject spec, List<Param> ps, double[] y) {
		String text = modelText(spec);
		java.util.List<String> want = new java.util.ArrayList<>(SeriesSyntax.parse(text).params);
		// each regressor adds one beta after the grammar's own parameters
		int base = want.size();
		for (int j = base; j < ps.size(); j++) want.add("beta" + (j - base + 1));
		// The grammar's own parameter list plus one beta per regressor must match params() exactly
		// in count and in order. The series expression passes the parameters by position, so a
		// mismatch here would bind priors to the wrong slots.
		if (want.size() != ps.size())
			throw new IllegalStateException("Time-series parameters do not match the grammar: "
				+ ps.size() + " for " + text + " (" + String.join(", ", want) + ")");
		JSONArray parents = new JSONArray();
		StringBuilder ex = new StringBuilder("TimeSeries(\"" + text + "\"");
		for (int j = 0; j < ps.size(); j++) {
			// An order check by name. params() must list the parameters in the same order
			// SeriesSyntax parses them out of the grammar text.
			if (j >= want.size() || !ps.get(j).name.equals(want.get(j)))
				throw new IllegalStateException("Time-series parameters out of the grammar's order: "
					+ ps.get(j).name + " for " + text);
			parents.put(ps.get(j).name);
			ex.append(", ").append(ps.get(j).name);
		}
		// Future regressor inputs come after all parameters, in the order futureInputs returns
		// them. That is the same order buildSeries adds them as nodes.
		for (JSONObject fx : futureInputs(spec)) { // the future regressor inputs are parents too
			parents.put(fx.getString("key"));
			ex.append(", ").append(fx.getString("key"));
		}
		ex.append(")");
		JSONArray consts = new JSONArray();
		// Only data constants go on the node. The shape constants such as __series, __period and
		// __p already live in the grammar text.
		for (Map.Entry<String, Double> e : seriesConstants(spec).entrySet())
			if (dataConstant(e.getKey())) consts.put(PlateConstructBuilder.varObj(e.getKey(), e.getValue()));
		for (int t = 0; t < y.length; t++)
			if (Double.isFinite(y[t])) consts.put(PlateConstructBuilder.varObj("y" + t, y[t]));
		return new JSONObject().put("kind", "node").put("role", "likelihood").put("key", "series")
				.put("name", "series").put("nodeType", "ContinuousInterval").put("simulated", true)
				.put("working", true).put("expression", ex.toString())
				.put("parents", parents).put("constants", consts);
	}

	/** the forecast steps that get nodes: those listed in forecastNodes
	 * within the horizon, else the first and the last step. */
	public static int[] forecastSteps(JSONObject spec) {
		int h = Math.max(0, spec.optInt("horizon", 5));
		TreeSet<Integer> ks = new TreeSet<>();
		JSONArray want = spec.optJSONArray("forecastNodes");
		if (want != null) {
			for (int i = 0; i < want.length(); i++) {
				int k = want.optInt(i, 0);
				if (k >= 1 && k <= h) ks.add(k);
			}
		} else if (h > 0) { ks.add(1); ks.add(h); }
		return ks.stream().mapToInt(Integer::intValue).toArray();
	}

	/** model families with a latent state behind the observations. */
	public static boolean isLatent(String m) {
		return "counts".equals(m) || "proportions".equals(m) || "stochasticvolatility".equals(m);
	}

	/** each row's n (trials or exposure) as doubles, 1 where absent. */
	public static double[] trials(JSONObject spec) {
		JSONArray s = spec.optJSONArray("series");
		double[] n = new double[s == null ? 0 : s.length()];
		for (int i = 0; i < n.length; i++) n[i] = s.getJSONObject(i).optDouble("n", 1);
		return n;
	}

	/** The series in readable units: counts and proportions divided by their
	 * n; the other families as given. */
	public static double[] displayValues(JSONObject spec) {
		double[] y = values(spec); String m = spec.optString("model", "").toLowerCase();
		if (isLatent(m) && !"stochasticvolatility".equals(m)) {
			double[] n = trials(spec); double[] out = new double[y.length];
			for (int t = 0; t < y.length; t++) out[t] = y[t] / n[t];
			return out;
		}
		return y;
	}

	public static double[] values(JSONObject spec) {
		if (KalmanSeriesBuilder.handles(spec.optString("model", "")))
			return KalmanSeriesBuilder.values(spec);
		JSONArray s = spec.optJSONArray("series");
		if (s == null) return new double[0];
		// The VAR series is flattened row by row. A short or missing "y" array becomes NaN for
		// those series.
		if ("var".equalsIgnoreCase(spec.optString("model", ""))) { // row-major T*K layout, NaN where a value is missing
			int K = varNames(spec).length;
			double[] y = new double[s.length() * K];
			for (int t = 0; t < s.length(); t++) {
				JSONArray r = s.getJSONObject(t).optJSONArray("y");
				for (int i = 0; i < K; i++)
					y[t * K + i] = r != null && i < r.length() ? PlateConstructBuilder.asDouble(r.opt(i)) : Double.NaN;
			}
			return y;
		}
		double[] y = new double[s.length()];
		for (int i = 0; i < y.length; i++) y[i] = PlateConstructBuilder.asDouble(s.getJSONObject(i).opt("y"));
		return y;
	}

	/** The first data index the model explains: the user's start (default
	 * 2), but no earlier than the AR order, the seasonal states, the ARIMA
	 * differencing or the VAR order allow. */
	public static int firstExplained(JSONObject spec) {
		int s = Math.max(0, spec.optInt("start", DEFAULT_START));
		String m = spec.optString("model", "ar").toLowerCase();
		// AR cannot explain a point before it has p lagged values. For example, order 3 with start
		// 2 gives 3.
		if ("ar".equals(m)) return Math.max(Math.max(1, spec.optInt("order", 1)), s);
		if ("seasonal".equals(m)) {
			return Math.max(s, 1 + (hasTrend(spec) ? 1 : 0)
				+ SeriesModels.seasonalStates(period(spec), harmonics(spec)));
		}
		// Only the differencing uses up values, because ARMA terms are handled by the state-space
		// likelihood.
		if (isArima(m)) return Math.max(s, arimaOrders(spec)[1]); // only the differencing uses up values
		if ("var".equals(m)) return Math.max(s, varOrder(spec));
		return s;
	}

	/** number of series the model explains: one per series for a VAR, else 1. */
	public static int width(JSONObject spec) {
		if (KalmanSeriesBuilder.handles(spec.optString("model", "")))
			return KalmanSeriesBuilder.width(spec);
		return "var".equalsIgnoreCase(spec.optString("model", "")) ? varNames(spec).length : 1;
	}

	// --- VAR: the multivariate autoregression ---------

	public static String[] varNames(JSONObject spec) {
		JSONArray v = spec.optJSONArray("variables");
		String[] out = new String[v == null ? 0 : v.length()];
		for (int i = 0; i < out.length; i++) out[i] = String.valueOf(v.opt(i));
		return out;
	}
	public static int varOrder(JSONObject spec) { return Math.max(1, Math.min(3, spec.optInt("order", 1))); }
	/** forecast node id for series i (0-based) at step k. */
	public static String varForecastId(int k, int i) { return "forecast_" + k + "_" + (i + 1); }

	private static JSONObject buildVar(JSONObject spec) {
		String[] names = varNames(spec);
		int K = names.length, P = varOrder(spec);
		if (K < 2 || K > 4) throw new IllegalArgumentException("A VAR explains 2 to 4 series together (this one has " + K + ").");
		// K*K*P lag coefficients are capped at 18, which is VAR_MAX_COEFFICIENTS. For example, K =
		// 3 allows P up to 2, and K = 4 allows only P = 1.
		if (K * K * P > VAR_MAX_COEFFICIENTS) throw new IllegalArgumentException(
			"A VAR(" + P + ") of " + K + " series has " + K * K * P + " lag coefficients; at most 18 - "
			+ "use fewer series or a lower order.");
		double[] y = values(spec);
		int T = y.length / K;
		// For example, K = 2 and P = 1 need at least 1 + 4 + 3 = 8 rows.
		if (T < P + 2 * K + 3)
			throw new IllegalArgumentException("A VAR(" + P + ") of " + K + " series needs at least " + (P + 2 * K + 3) + " rows.");
		List<Param> ps = params(spec);
		JSONArray nodes = new JSONArray();
		for (Param p : ps) nodes.put(param(p.name, p.prior));
		for (JSONObject fx : futureInputs(spec)) nodes.put(fx);
		nodes.put(seriesNode(spec, ps, y));
		for (int k : forecastSteps(spec))
			for (int i = 0; i < K; i++)
				nodes.put(output(varForecastId(k, i), "SeriesForecast(series, " + k + ", " + (i + 1) + ")"));
		return PlateConstructBuilder.buildTimeSeriesNodes(nodes, title(spec));
	}

	/** the lag covariate name. */
	static String lagName(int i) { return "lag" + i; }

	/**
	 * The regression form of an AR model: p lag columns plus the spec's
	 * regressors, one row per explained point, with the AR defaults for the
	 * spread form, coefficient prior and intercept prior.
	 */
	public static JSONObject regressionSpec(JSONObject spec) {
		int p = Math.max(1, spec.optInt("order", 1));
		int start = firstExplained(spec);
		double[] y = values(spec);
		JSONArray series = spec.optJSONArray("series");
		JSONArray covIn = spec.optJSONArray("covariates");
		JSONArray covs = new JSONArray();
		for (int i = 1; i <= p; i++) covs.put(lagName(i)); // lag1 = the previous value
		if (covIn != null) for (int j = 0; j < covIn.length(); j++) covs.put(covIn.opt(j));
		JSONArray rows = new JSONArray();
		for (int t = start; t < y.length; t++) {
			JSONArray x = new JSONArray();
			// Lags are taken from the raw values. Starting at firstExplained, which is at least p,
			// keeps t - i at 0 or more.
			for (int i = 1; i <= p; i++) x.put(y[t - i]);
			JSONArray xr = series.getJSONObject(t).optJSONArray("x"); // missing regressor values read as 0
			if (covIn != null) for (int j = 0; j < covIn.length(); j++)
				x.put(xr != null && j < xr.length() ? xr.optDouble(j, 0) : 0);
			rows.put(new JSONObject().put("x", x).put("y", y[t]));
		}
		JSONObject g = new JSONObject().put("family", "gaussian").put("link", "identity")
				.put("intercept", spec.optBoolean("intercept", true)).put("covariates", covs)
				.put("rows", rows).put("standardise", false).put("compact", true).put("output", true)
				.put("outcome", spec.optString("outcome", "y"));
		for (String k : new String[]{ "coefPrior", "spreadForm", "sigmaSpread", "sigmaPrior", "interceptPrior" })
			if (spec.has(k)) g.put(k, spec.get(k));
		if (!spec.has("spreadForm")) g.put("spreadForm", "precision"); // the AR default; an explicit choice wins
		if (!spec.has("coefPrior")) g.put("coefPrior", new JSONObject().put("treatment", "fixed").put("scale", 1.0));
		if (!spec.has("interceptPrior")) { // SD of |mean| + 10 SDs of the explained values
			// The start index is clamped so copyOfRange is valid even when start is past the end
			// of the series.
			double[] ms = meanSd(Arrays.copyOfRange(y, Math.min(start, y.length), y.length));
			double w = Math.abs(ms[0]) + 10 * ms[1];
			g.put("interceptPrior", "Normal(0.0, " + num(w * w) + ")");
		}
		return g;
	}

	private static JSONObject buildAr(JSONObject spec) {
		int p = Math.max(1, spec.optInt("order", 1));
		double[] y = values(spec);
		if (y.length < p + 3) throw new IllegalArgumentException("An AR(" + p + ") needs at least " + (p + 3) + " values.");
		JSONObject g = regressionSpec(spec);
		// the forecast: one ARForecast node per step, over the regression's
		// coefficients, the last p values as constants and the future
		// regressor values as constants
		int h = Math.max(0, spec.optInt("horizon", 5));
		JSONArray covIn = spec.optJSONArray("covariates");
		JSONArray future = spec.optJSONArray("future");
		boolean intercept = g.optBoolean("intercept", true);
		// the forecast reads the noise as a precision when the regression is
		// parameterised that way
		boolean precision = "precision".equalsIgnoreCase(g.optString("spreadForm", "sd"));
		String sig = precision ? "sigma_prec" : "sigma";
		JSONArray extra = new JSONArray();
		int[] steps = forecastSteps(spec);
		int far = steps.length == 0 ? 0 : steps[steps.length - 1];
		List<JSONObject> fxs = futureInputs(spec); // future regressor input nodes
		for (JSONObject fx : fxs) extra.put(fx);
		for (int k : steps) {
			JSONArray parents = new JSONArray();
			JSONArray consts = new JSONArray();
			if (intercept) parents.put("b0");
			for (int i = 1; i <= p; i++) parents.put("b_" + lagName(i));
			consts.put(PlateConstructBuilder.varObj("__arP", p));
			if (precision) consts.put(PlateConstructBuilder.varObj("__arPrec", 1));
			// y_lag1 is the last value, y_lag2 the one before it, and so on, newest first.
			for (int i = 1; i <= p; i++) consts.put(PlateConstructBuilder.varObj("y_lag" + i, y[y.length - i])); // newest first
			if (covIn != null) for (int j = 0; j < covIn.length(); j++) {
				String c = PlateConstructBuilder.tokenName(String.valueOf(covIn.opt(j)));
				parents.put("b_" + c);
				// A k-step forecast needs the regressor value at every step up to k, so any gap
				// there throws.
				for (int st = 1; st <= k; st++) { // x at each future step up to this one, which must be given
					double xv = future != null && st - 1 < future.length() && future.optJSONArray(st - 1) != null
						? future.getJSONArray(st - 1).optDouble(j, Double.NaN) : Double.NaN;
					if (!Double.isFinite(xv)) throw new IllegalArgumentException(
						"The forecast needs the regressors' values over the horizon (" + h + " rows).");
					consts.put(PlateConstructBuilder.varObj("x_" + c + "_" + st, xv));
				}
			}
			for (JSONObject fx : fxs) // only inputs up to this step
				if (Integer.parseInt(fx.getString("key").replaceAll(".*_at_", "")) <= k) parents.put(fx.getString("key"));
			parents.put(sig);
			StringBuilder ex = new StringBuilder("ARForecast(" + k);
			for (int i = 0; i < parents.length(); i++) ex.append(", ").append(parents.getString(i));
			extra.put(new JSONObject().put("kind", "node").put("role", "likelihood").put("key", "forecast_" + k)
					.put("name", "forecast_" + k).put("nodeType", "ContinuousInterval").put("simulated", true)
					.put("expression", ex + ")").put("parents", parents).put("output", true).put("constants", consts));
		}
		// This still throws when covariates exist but fewer than h future rows are given, even if
		// no forecast step reached the missing rows.
		if (far > 0 && covIn != null && covIn.length() > 0
				&& (future == null || future.length() < h))
			throw new IllegalArgumentException("The forecast needs the regressors' values over the horizon ("
					+ h + " rows).");
		return PlateConstructBuilder.buildGLM(g, extra);
	}
}
