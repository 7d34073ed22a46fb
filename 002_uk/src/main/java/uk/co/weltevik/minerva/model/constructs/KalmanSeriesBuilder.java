/*
 * Turns a JSON specification for one of six Kalman-family or Markov time-series models into a node
 * fragment: one parameter node per fitted parameter, a likelihood node named series that carries
 * the constants and observations, derived regime-level nodes, and output nodes for the current
 * state and the forecasts. build first validates row counts and model-specific needs, then calls
 * constants, modelText and params, and checks that the parameters match SeriesSyntax's parse of
 * the model text in both count and order. label and parameterSets supply Results names and groups;
 * they recompute params from the same specification so they agree with build. Every method is
 * static and reads the specification afresh, so no state is shared between calls.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.particle.MatrixGrammar;
import uk.co.weltevik.minerva.model.particle.SeriesSyntax;

/**
 * Builds the tracking, time-varying regression, common trend, state-space,
 * hidden Markov and regime-switching time-series constructs.
 */
public final class KalmanSeriesBuilder {

	private KalmanSeriesBuilder() {}

	public static boolean handles(String model) {
		// A null model is treated as empty and is rejected; matching ignores case, so "StateSpace"
		// is accepted.
		String m = model == null ? "" : model.toLowerCase();
		return "tracking".equals(m) || "timevaryingregression".equals(m)
				|| "commontrend".equals(m) || "statespace".equals(m)
				|| "hiddenmarkov".equals(m) || "regimeswitching".equals(m);
	}

	/** The code in {@code __series}: 15 tracking, 16 time-varying
	 * regression, 17 common trends, 18 state space, 19 hidden Markov
	 * chain, 20 regime switching. */
	public static int code(String model) {
		// Lower-casing makes this accept the same six names as handles, and any other name throws.
		switch (model.toLowerCase()) {
			case "tracking": return 15;
			case "timevaryingregression": return 16;
			case "commontrend": return 17;
			case "statespace": return 18;
			case "hiddenmarkov": return 19;
			case "regimeswitching": return 20;
			default: throw new IllegalArgumentException("Not a Kalman type: " + model);
		}
	}

	/** The specification's model type, in lower case. */
	static String m(JSONObject spec) { return spec.optString("model", "").toLowerCase(); }

	/** The observation's width: the state space's observed size, one per
	 * series for the common trend's panel, or one number a row otherwise. */
	public static int width(JSONObject spec) {
		// Taking the width of a state-space model parses its matrices, so a state-space spec
		// without matrices throws here and therefore also in values.
		if ("statespace".equals(m(spec))) return grammar(spec).p;
		// For a common trend, the width is the number of entries under "variables": ["a","b","c"]
		// gives 3.
		return "commontrend".equals(m(spec)) ? names(spec, "variables").length : 1;
	}

	/** The strings listed under the given key (none when it is missing). */
	static String[] names(JSONObject spec, String key) {
		JSONArray v = spec.optJSONArray(key);
		String[] out = new String[v == null ? 0 : v.length()];
		// String.valueOf turns numbers into their text, so a name list may hold numbers as well as
		// strings.
		for (int i = 0; i < out.length; i++) out[i] = String.valueOf(v.opt(i));
		return out;
	}

	/** The observation's values, row by row flattened: one a row, or
	 * one per series a row (blank cells are missing values). */
	public static double[] values(JSONObject spec) {
		JSONArray s = spec.optJSONArray("series");
		// A specification without "series" yields no values, which build later rejects as fewer
		// than 4 rows.
		if (s == null) return new double[0];
		int K = width(spec);
		// Values are stored row by row, so series i of row t sits at t*K+i; with K=2 and 3 rows
		// there are 6 slots, and series 0 of row 1 is at index 2.
		double[] y = new double[s.length() * K];
		for (int t = 0; t < s.length(); t++) {
			// getJSONObject throws when a row is not a JSON object.
			Object o = s.getJSONObject(t).opt("y");
			if (K == 1) {
				y[t] = cell(o);
			} else {
				// In a panel, a y that is not an array makes the whole row missing; a short array
				// pads with NaN, and entries beyond K are ignored.
				JSONArray r = o instanceof JSONArray ? (JSONArray) o : null;
				for (int i = 0; i < K; i++)
					y[t * K + i] = r != null && i < r.length() ? cell(r.opt(i)) : Double.NaN;
			}
		}
		return y;
	}

	static double cell(Object o) {
		// Null, JSON null and blank or whitespace-only strings become NaN, which marks a missing
		// value; everything else is converted by PlateConstructBuilder.asDouble.
		return o == null || JSONObject.NULL.equals(o) || String.valueOf(o).trim().isEmpty()
				? Double.NaN : PlateConstructBuilder.asDouble(o);
	}

	/** The state-space equations from the specification's matrices
	 * (throws when none are given). */
	static MatrixGrammar grammar(JSONObject spec) {
		// The matrix text is trimmed before the emptiness check, so whitespace alone counts as
		// missing.
		String t = spec.optString("matrices", "").trim();
		if (t.isEmpty())
			throw new IllegalArgumentException("A state-space model needs its matrices (T, Z, Q and H).");
		return MatrixGrammar.of(t);
	}

	/** One series from a flattened panel. */
	static double[] column(double[] y, int K, int i) {
		// Picks series i out of the row-major layout: with y of length 6 and K=2, i=1 reads
		// indices 1, 3 and 5.
		double[] c = new double[y.length / K];
		for (int t = 0; t < c.length; t++) c[t] = y[t * K + i];
		return c;
	}

	/**
	 * The constants the series function reads: its code, the size, the
	 * start, and each model type's own settings, times, inputs and
	 * starting values.
	 */
	public static Map<String, Double> constants(JSONObject spec) {
		// A LinkedHashMap keeps insertion order, and build writes the constants in exactly this
		// order.
		Map<String, Double> c = new LinkedHashMap<>();
		String m = m(spec);
		c.put("__series", (double) code(m));
		double[] y = values(spec);
		// n counts rows, but __n is the total number of values: 10 rows of 2 series give n=10 and
		// __n=20.
		int K = width(spec), n = y.length / K;
		c.put("__n", (double) y.length);
		// The start defaults to 2, and negative values become 0. A start of 0 is written too: a
		// series node without __start takes its model's default.
		int start = Math.max(0, spec.optInt("start", 2));
		c.put("__start", (double) start);
		JSONArray s = spec.optJSONArray("series");
		// Markov models store the state count, clamped to 2 to 4, plus flags for Poisson emission
		// or, with normal emission only, a shared spread.
		if (markov(m)) {
			c.put("__nk", (double) states(spec));
			if (poisson(spec)) c.put("__emit", 1.0);
			if (spec.optBoolean("sharedSpread", false) && !poisson(spec)) c.put("__shared", 1.0);
		} else if ("statespace".equals(m)) {
			MatrixGrammar g = grammar(spec);
			// The grammar's id is stored; __nv is written only for a multi-series observation.
			c.put("__ssg", (double) g.id());
			if (K > 1) c.put("__nv", (double) K);
			boolean timed = false;
			// A single row carrying "t" switches on times for every row, and a row without one
			// then reads as NaN and fails the increasing check.
			for (int t = 0; t < n; t++) if (s.getJSONObject(t).has("t")) timed = true;
			if (timed) {
				double prev = Double.NEGATIVE_INFINITY, last = 0.0, before = 0.0;
				for (int t = 0; t < n; t++) {
					double tm = cell(s.getJSONObject(t).opt("t"));
					// Written as !(tm > prev) so that NaN also fails; prev starts at minus
					// infinity, so any finite first time passes.
					if (!(tm > prev))
						throw new IllegalArgumentException("Row " + (t + 1) + ": the times must increase.");
					c.put("tm" + t, tm);
					before = last; last = tm; prev = tm;
				}
				// The default forecast spacing is the last gap between times: times 0, 1, 3 give
				// 2. It is written only when times are given.
				c.put("__fdt", spec.optDouble("forecastSpacing", n > 1 ? last - before : 1.0));
			}
			JSONObject in = spec.optJSONObject("inputs"), fin = spec.optJSONObject("futureInputs");
			// Each grammar input must have an array under "inputs"; entries beyond the row count
			// are ignored, and missing cells get no in_name_t constant.
			for (String name : g.inputs) {
				JSONArray v = in == null ? null : in.optJSONArray(name);
				if (v == null) throw new IllegalArgumentException("The input " + name + " has no values (one per row).");
				for (int t = 0; t < n && t < v.length(); t++) {
					double x = cell(v.opt(t));
					if (Double.isFinite(x)) c.put("in_" + name + "_" + t, x);
				}
				JSONArray f = fin == null ? null : fin.optJSONArray(name);
				// Future inputs are optional and their length is not limited here; they are stored
				// as inf_name_k.
				for (int k = 0; f != null && k < f.length(); k++) {
					double x = cell(f.opt(k));
					if (Double.isFinite(x)) c.put("inf_" + name + "_" + k, x);
				}
			}
			return c;
		} else if ("tracking".equals(m)) {
			// Tracking order is clamped to 1 or 2.
			c.put("__order", (double) order(spec));
			boolean timed = false;
			for (int t = 0; t < n; t++) if (s.getJSONObject(t).has("t")) timed = true;
			double[] tm = new double[n];
			for (int t = 0; t < n; t++) {
				// Without times, the row index is the time (0, 1, 2, ...). With times, each row
				// needs a finite time that is strictly above the one before it.
				tm[t] = timed ? cell(s.getJSONObject(t).opt("t")) : t;
				if (!Double.isFinite(tm[t]))
					throw new IllegalArgumentException("Row " + (t + 1) + " has no time: give every row its time, or none.");
				if (t > 0 && !(tm[t] > tm[t - 1]))
					throw new IllegalArgumentException("Row " + (t + 1) + ": the times must increase.");
				// Time constants are written only for timed data; untimed data relies on the index
				// spacing.
				if (timed) c.put("tm" + t, tm[t]);
			}
			// The spacing defaults to the last time gap, and NaN or non-positive values are
			// rejected.
			double fdt = spec.optDouble("forecastSpacing", n > 1 ? tm[n - 1] - tm[n - 2] : 1.0);
			if (!(fdt > 0)) throw new IllegalArgumentException("The forecasts' time step must be above 0.");
			c.put("__fdt", fdt);
			// The initial uncertainties scale with the data.
			double[] ms = TimeSeriesBuilder.meanSd(y);
			// The state starts at the first finite observation (0 if there is none), with variance
			// 100 times the data variance: an SD of 2 gives 400.
			c.put("__m0", firstOf(y));
			c.put("__p0", 100.0 * ms[1] * ms[1]);
			double v = velocityScale(y, tm);
			// The velocity's starting variance is 4v², where v comes from velocityScale.
			c.put("__p0s", 4.0 * v * v);
		} else if ("timevaryingregression".equals(m)) {
			// Covariate constants are 1-based: the first covariate's row-t value is u1_t, and
			// missing cells are skipped.
			String[] xs = names(spec, "covariates");
			c.put("__nu", (double) xs.length);
			// A diffuse start for the intercept and each effect.
			double[] ms = TimeSeriesBuilder.meanSd(y);
			double[][] X = covariates(spec, xs.length, n);
			for (int j = 0; j < xs.length; j++)
				for (int t = 0; t < n; t++)
					if (Double.isFinite(X[j][t])) c.put("u" + (j + 1) + "_" + t, X[j][t]);
			// The covariates' future values the forecasts use.
			JSONArray future = spec.optJSONArray("future");
			// The horizon defaults to 5 and negative values become 0. Future row k is an array
			// with one value per covariate, stored as uf{j+1}_k.
			int h = Math.max(0, spec.optInt("horizon", 5));
			for (int k = 0; k < h; k++) {
				JSONArray f = future != null && k < future.length() ? future.optJSONArray(k) : null;
				for (int j = 0; j < xs.length; j++) {
					double v = f == null ? Double.NaN : f.optDouble(j, Double.NaN);
					if (Double.isFinite(v)) c.put("uf" + (j + 1) + "_" + k, v);
				}
			}
			// The intercept starts at the series mean with variance 100·sd². Each effect starts at
			// 0 with variance 100·ysd²/xsd², so ysd 2 and xsd 0.5 give 1600.
			c.put("__b0m0", ms[0]);
			c.put("__b0v0", 100.0 * ms[1] * ms[1]);
			for (int j = 0; j < xs.length; j++) {
				double xsd = TimeSeriesBuilder.meanSd(X[j])[1];
				c.put("__b0m" + (j + 1), 0.0);
				c.put("__b0v" + (j + 1), 100.0 * ms[1] * ms[1] / (xsd * xsd));
			}
		} else {
			// The common-trend branch covers any model type not matched above. The first trend
			// starts at the first series' first finite value, and a second trend starts from the
			// second series.
			c.put("__nv", (double) K);
			c.put("__ntr", (double) trends(spec));
			double[] c1 = column(y, K, 0);
			double[] ms = TimeSeriesBuilder.meanSd(c1);
			c.put("__m0", firstOf(c1));
			c.put("__p0", 100.0 * ms[1] * ms[1]);
			if (trends(spec) > 1) c.put("__m02", firstOf(column(y, K, 1)));
		}
		return c;
	}

	static boolean markov(String m) { return "hiddenmarkov".equals(m) || "regimeswitching".equals(m); }

	/**
	 * The state count is clamped to 2 to 4, so 7 becomes 4 and 1 becomes 2.
	 */
	static int states(JSONObject spec) { return Math.max(2, Math.min(4, spec.optInt("states", 2))); }

	/**
	 * Poisson emission is honoured only for the hidden Markov type; matching ignores case, and the
	 * default is normal.
	 */
	static boolean poisson(JSONObject spec) { return "hiddenmarkov".equals(m(spec)) && "poisson".equalsIgnoreCase(spec.optString("emission", "normal")); }

	static int order(JSONObject spec) { return Math.max(1, Math.min(2, spec.optInt("order", 1))); }

	static int trends(JSONObject spec) { return Math.max(1, Math.min(2, spec.optInt("trends", 1))); }

	/**
	 * Returns the first finite value, or 0 when every value is missing.
	 */
	static double firstOf(double[] y) { for (double v : y) if (Double.isFinite(v)) return v; return 0.0; }

	/** The typical speed between observed rows per unit of time, at the
	 * data's own scale (never below 1e-6). */
	static double velocityScale(double[] y, double[] tm) {
		// Takes the slope between each pair of consecutive finite observations, skipping gaps. It
		// returns the larger of the slopes' sample SD (1 when there are fewer than two slopes) and
		// the absolute mean slope, and at least 1e-6. For y 0, 2, NaN, 8 at times 0 to 3, the
		// slopes are 2 and 3, the SD is 0.707 and the mean is 2.5, so it returns 2.5.
		double s = 0, s2 = 0; int k = 0; int last = -1;
		for (int t = 0; t < y.length; t++) {
			if (Double.isFinite(y[t])) {
				if (last >= 0) {
					double v = (y[t] - y[last]) / (tm[t] - tm[last]);
					s += v; s2 += v * v; k++;
				}
				last = t;
			}
		}
		// The Math.max with 0 keeps rounding error from making the variance negative before the
		// square root.
		double sd = k > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / k) / (k - 1))) : 1.0;
		double mean = k > 0 ? Math.abs(s / k) : 0.0;
		return Math.max(sd, Math.max(mean, 1e-6));
	}

	static double[][] covariates(JSONObject spec, int k, int n) {
		JSONArray s = spec.optJSONArray("series");
		// Covariate-major: X[j][t] is covariate j at row t, read from the row's "x" array, with
		// NaN where the entry is absent.
		double[][] X = new double[k][n];
		for (int t = 0; t < n; t++) {
			JSONArray x = s.getJSONObject(t).optJSONArray("x");
			for (int j = 0; j < k; j++)
				X[j][t] = x != null && j < x.length() ? cell(x.opt(j)) : Double.NaN;
		}
		return X;
	}

	/** The fitted parameters, in the grammar's order. */
	public static List<TimeSeriesBuilder.Param> params(JSONObject spec) {
		String m = m(spec);
		double[] y = values(spec);
		List<TimeSeriesBuilder.Param> out = new ArrayList<>();
		if (markov(m)) {
			// Each regime gets a stay chance and K-2 go shares, so 2 states have no go parameters.
			// With 3 states the order is stay1, go1_1, stay2, go2_1, stay3, go3_1.
			int K = states(spec);
			double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
			for (double v : y) if (Double.isFinite(v)) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
			double[] ms = TimeSeriesBuilder.meanSd(y);
			// The range is floored at 1e-6 so constant data still gives positive increments.
			double range = Math.max(hi - lo, 1e-6);
			for (int i = 1; i <= K; i++) {
				out.add(new TimeSeriesBuilder.Param("stay" + i, "Uniform(0.0, 1.0)", "unit", 0.8));
				for (int j = 1; j <= K - 2; j++)
					out.add(new TimeSeriesBuilder.Param("go" + i + "_" + j, "Uniform(0.0, 1.0)", "unit", 0.5));
			}
			if (poisson(spec)) {
				// Poisson rates are bounded by hi+1. The first rate starts at the smallest count,
				// but at least 0.5, and each step starts at range/K.
				out.add(new TimeSeriesBuilder.Param("rate1", "Uniform(0.0, " + num(hi + 1) + ")", "pos", Math.max(lo, 0.5)));
				for (int k = 2; k <= K; k++)
					out.add(new TimeSeriesBuilder.Param("step" + k, "Uniform(0.0, " + num(hi + 1) + ")", "pos", range / K));
			} else {
				// The first level starts half a step above the minimum: lo 0, hi 10 and 2 states
				// give mu1 = 2.5 and gap2 = 5.
				out.add(new TimeSeriesBuilder.Param("mu1", "Uniform(" + num(lo - ms[1]) + ", " + num(hi) + ")", "real", lo + 0.5 * range / K));
				for (int k = 2; k <= K; k++)
					out.add(new TimeSeriesBuilder.Param("gap" + k, "Uniform(0.0, " + num(range + ms[1]) + ")", "pos", range / K));
				// A shared spread gives one sigma; otherwise each regime gets its own sigma.
				if (spec.optBoolean("sharedSpread", false))
					out.add(new TimeSeriesBuilder.Param("sigma", "Uniform(0.0, " + num(2 * ms[1]) + ")", "pos", 0.5 * ms[1]));
				else
					for (int k = 1; k <= K; k++)
						out.add(new TimeSeriesBuilder.Param("sigma" + k, "Uniform(0.0, " + num(2 * ms[1]) + ")", "pos", 0.5 * ms[1]));
			}
			// Only regime switching adds the persistence coefficient, bounded between -1 and 1.
			if ("regimeswitching".equals(m))
				out.add(new TimeSeriesBuilder.Param("persistence", "Uniform(-1.0, 1.0)", "corr", 0.3));
		} else if ("statespace".equals(m)) {
			double sd = TimeSeriesBuilder.meanSd(y)[1];
			// Every grammar parameter gets the same positive prior, up to 3 data SDs, starting at
			// half an SD.
			for (String name : grammar(spec).params)
				out.add(new TimeSeriesBuilder.Param(name, "Uniform(0.0, " + num(3 * sd) + ")", "pos", 0.5 * sd));
		} else if ("tracking".equals(m)) {
			int n = y.length;
			double[] tm = new double[n];
			JSONArray s = spec.optJSONArray("series");
			// Times are re-read here without checks; build calls constants first, which rejects
			// bad times.
			for (int t = 0; t < n; t++) tm[t] = s.getJSONObject(t).has("t")
					? cell(s.getJSONObject(t).opt("t")) : t;
			double v = velocityScale(y, tm);
			// span is the mean spacing between rows. For order 1 the bound is 3v/√span; for order
			// 2 it is 3v/span^1.5. With v 2.5 and span 1 the bound is 7.5 and sa starts at 1.5.
			double span = n > 1 ? (tm[n - 1] - tm[0]) / (n - 1) : 1.0;
			double top = order(spec) == 1 ? 3 * v / Math.sqrt(span)
					: 3 * v / Math.pow(span, 1.5);
			double ds = TimeSeriesBuilder.diffSd(y);
			out.add(new TimeSeriesBuilder.Param("sa", "Uniform(0.0, " + num(top) + ")", "pos", 0.2 * top));
			out.add(new TimeSeriesBuilder.Param("sv", "Uniform(0.0, " + num(3 * ds) + ")", "pos", 0.5 * ds));
		} else if ("timevaryingregression".equals(m)) {
			String[] xs = names(spec, "covariates");
			double ysd = TimeSeriesBuilder.meanSd(y)[1];
			double[][] X = covariates(spec, xs.length, y.length);
			// The intercept's and the effects' drift SDs start at 5% of their bounds. An effect's
			// bound is scaled by ysd/xsd so it is expressed in the covariate's units.
			out.add(new TimeSeriesBuilder.Param("sv", "Uniform(0.0, " + num(3 * ysd) + ")", "pos", 0.5 * ysd));
			out.add(new TimeSeriesBuilder.Param("sb0", "Uniform(0.0, " + num(ysd) + ")", "pos", 0.05 * ysd));
			for (int j = 0; j < xs.length; j++) {
				double xsd = TimeSeriesBuilder.meanSd(X[j])[1];
				out.add(new TimeSeriesBuilder.Param("sb" + (j + 1), "Uniform(0.0, " + num(ysd / xsd) + ")", "pos", 0.05 * ysd / xsd));
			}
		} else {
			// The first r series carry the trends directly. Only the later series get loadings and
			// intercepts, so K=3 with r=1 yields l2_1, l3_1, c2, c3, sw1 and sv1 to sv3.
			int K = width(spec), r = trends(spec);
			double[] mean = new double[K], sd = new double[K];
			for (int i = 0; i < K; i++) {
				double[] ms = TimeSeriesBuilder.meanSd(column(y, K, i));
				mean[i] = ms[0]; sd[i] = ms[1];
			}
			// Loadings of the series beyond the trends, then their intercepts.
			for (int i = r; i < K; i++) {
				for (int k = 0; k < r; k++) {
					// The loading prior's second argument is the square of twice the SD ratio, and
					// the loading starts at the ratio itself.
					double scale = 2.0 * sd[i] / sd[k];
					out.add(new TimeSeriesBuilder.Param("l" + (i + 1) + "_" + (k + 1),
							"Normal(0.0, " + num(scale * scale) + ")", "real", sd[i] / sd[k]));
				}
			}
			for (int i = r; i < K; i++)
				out.add(new TimeSeriesBuilder.Param("c" + (i + 1),
						"Normal(" + num(mean[i]) + ", " + num(100.0 * sd[i] * sd[i]) + ")", "real", mean[i]));
			// The trends' noises, then each series' noise.
			for (int k = 0; k < r; k++) {
				// Trend k's noise bound comes from the differenced SD of series k, which carries
				// that trend.
				double d = TimeSeriesBuilder.diffSd(column(y, K, k));
				out.add(new TimeSeriesBuilder.Param("sw" + (k + 1), "Uniform(0.0, " + num(3 * d) + ")", "pos", 0.5 * d));
			}
			for (int i = 0; i < K; i++)
				out.add(new TimeSeriesBuilder.Param("sv" + (i + 1), "Uniform(0.0, " + num(3 * sd[i]) + ")", "pos", 0.5 * sd[i]));
		}
		// Priors given in the specification replace the defaults.
		JSONObject pri = spec.optJSONObject("priors");
		// Only a non-blank prior string replaces a default, and the parameter's scale and starting
		// value are kept.
		List<TimeSeriesBuilder.Param> o2 = new ArrayList<>();
		for (TimeSeriesBuilder.Param p : out)
			o2.add(pri == null || pri.optString(p.name, "").trim().isEmpty() ? p
					: new TimeSeriesBuilder.Param(p.name, pri.getString(p.name), p.scale, p.init));
		return o2;
	}

	/**
	 * Bounds are passed through PlateConstructBuilder's sig6 and numStr helpers before being
	 * written into prior texts.
	 */
	static String num(double v) { return PlateConstructBuilder.numStr(PlateConstructBuilder.sig6(v)); }

	// --- the model's text and where it sits --------------------------------

	public static String modelText(JSONObject spec) {
		String m = m(spec);
		// Poisson takes precedence over a shared spread, giving e.g. "HiddenMarkov(3, poisson)" or
		// "RegimeSwitching(2, shared)". This text must parse to the same parameter names that
		// params produces.
		if (markov(m))
			return ("regimeswitching".equals(m) ? "RegimeSwitching(" : "HiddenMarkov(")
					+ states(spec)
					+ (poisson(spec) ? ", poisson" : spec.optBoolean("sharedSpread", false) ? ", shared" : "")
					+ ")";
		if ("statespace".equals(m)) return "StateSpace(" + grammar(spec).text + ")";
		if ("tracking".equals(m)) return order(spec) == 1 ? "Tracking" : "Tracking(2)";
		if ("timevaryingregression".equals(m))
			return "TimeVaryingRegression(" + names(spec, "covariates").length + ")";
		// Any unmatched type falls through to common trend: "CommonTrend(3, 2)" with two trends,
		// "CommonTrend(3)" with one.
		return "CommonTrend(" + width(spec) + (trends(spec) > 1 ? ", " + trends(spec) : "") + ")";
	}

	public static String title(JSONObject spec) {
		String m = m(spec);
		if ("hiddenmarkov".equals(m))
			return "Hidden Markov model (" + states(spec) + " regimes"
					+ (poisson(spec) ? ", counts" : "") + ")";
		if ("regimeswitching".equals(m)) return "Regime switching (" + states(spec) + " regimes)";
		if ("statespace".equals(m)) return "State-space model";
		if ("tracking".equals(m)) return order(spec) == 1 ? "Tracking (constant velocity)"
				: "Tracking (constant acceleration)";
		if ("timevaryingregression".equals(m)) return "Time-varying regression";
		// As in modelText, every type not matched above gets the common-trend title.
		return trends(spec) > 1 ? "Common trends (2)" : "Common trend";
	}

	/** The node holding the model's latent state now. */
	public static String nowNode(JSONObject spec) {
		// The key of the state output node that build adds and that parameterSets groups; label
		// has a name for each of these five keys.
		String m = m(spec);
		if (markov(m)) return "regime_now";
		if ("statespace".equals(m)) return "state_now";
		if ("tracking".equals(m)) return "position_now";
		if ("timevaryingregression".equals(m)) return "intercept_now";
		return "trend_now";
	}

	// --- the fragment -------------------------------------------------------

	public static JSONObject build(JSONObject spec) {
		String m = m(spec);
		double[] y = values(spec);
		// n counts rows; Math.max guards the division when the width is 0.
		int K = width(spec), n = y.length / Math.max(K, 1);
		if (n < 4) throw new IllegalArgumentException("A time series needs at least 4 rows.");
		// The "covariates" key must be present, but an empty list is allowed and gives a drifting
		// intercept alone.
		if ("timevaryingregression".equals(m)
				&& names(spec, "covariates").length == 0 && !spec.has("covariates"))
			throw new IllegalArgumentException("A time-varying regression needs its covariates (or an empty list for a drifting level alone).");
		// Two series with two trends are rejected, since at least one series must lie beyond the
		// trends.
		if ("commontrend".equals(m) && (K < 2 || trends(spec) >= K))
			throw new IllegalArgumentException("A common trend needs at least 2 series, more than its trends.");
		// Future covariate rows are needed only when there are covariates and a positive horizon,
		// and there must be at least as many rows as the horizon.
		if ("timevaryingregression".equals(m) && Math.max(0, spec.optInt("horizon", 5)) > 0
				&& names(spec, "covariates").length > 0) {
			JSONArray future = spec.optJSONArray("future");
			if (future == null || future.length() < spec.optInt("horizon", 5))
				throw new IllegalArgumentException("The forecast needs the covariates' values over the horizon ("
						+ spec.optInt("horizon", 5) + " rows).");
		}
		Map<String, Double> c = constants(spec);
		String text = modelText(spec);
		List<TimeSeriesBuilder.Param> ps = params(spec);
		// The parameter names parsed from the model text must equal params' names one for one, in
		// both count and order, or building stops.
		List<String> want = SeriesSyntax.parse(text).params;
		if (want.size() != ps.size())
			throw new IllegalStateException("Parameters do not match the grammar: " + ps.size()
					+ " for " + text + " (" + String.join(", ", want) + ")");

		JSONArray nodes = new JSONArray();
		JSONArray parents = new JSONArray();
		StringBuilder ex = new StringBuilder("TimeSeries(\"" + text + "\"");
		for (int j = 0; j < ps.size(); j++) {
			TimeSeriesBuilder.Param p = ps.get(j);
			if (!p.name.equals(want.get(j)))
				throw new IllegalStateException("Parameters out of the grammar's order: " + p.name + " for " + text);
			// Each parameter becomes a node whose expression is its prior; its name is also
			// appended to the TimeSeries call and the parent list, e.g. TimeSeries("Tracking", sa,
			// sv).
			nodes.put(new JSONObject().put("kind", "node").put("role", "parameter").put("key", p.name)
					.put("name", p.name).put("nodeType", "ContinuousInterval").put("simulated", true)
					.put("expression", p.prior).put("output", true));
			parents.put(p.name);
			ex.append(", ").append(p.name);
		}
		ex.append(")");
		JSONArray consts = new JSONArray();
		// The model code in __series is left out of the node's constants; every other constant is
		// written in map order.
		for (Map.Entry<String, Double> e : c.entrySet())
			if (!e.getKey().equals("__series"))
				consts.put(PlateConstructBuilder.varObj(e.getKey(), e.getValue()));
		// Missing values get no constant.
		for (int t = 0; t < y.length; t++)
			if (Double.isFinite(y[t])) consts.put(PlateConstructBuilder.varObj("y" + t, y[t]));
		nodes.put(new JSONObject().put("kind", "node").put("role", "likelihood").put("key", "series")
				.put("name", "series").put("nodeType", "ContinuousInterval").put("simulated", true)
				.put("working", true).put("expression", ex.toString())
				.put("parents", parents).put("constants", consts));
		// The Markov family's levels: each regime after the first is the
		// one before plus its own increment.
		if (markov(m)) {
			// For example, with normal emission level2 is mu1 + gap2 and level3 is level2 + gap3;
			// with Poisson emission rate2 is rate1 + step2.
			String first = poisson(spec) ? "rate1" : "mu1";
			String inc = poisson(spec) ? "step" : "gap";
			String lvl = poisson(spec) ? "rate" : "level";
			String prev = first;
			for (int k = 2; k <= states(spec); k++) {
				nodes.put(new JSONObject().put("kind", "node").put("role", "transform")
						.put("key", lvl + k).put("name", lvl + k)
						.put("nodeType", "ContinuousInterval").put("simulated", true).put("output", true)
						.put("expression", "Arithmetic(" + prev + " + " + inc + k + ")")
						.put("parents", new JSONArray().put(prev).put(inc + k)));
				prev = lvl + k;
			}
		}
		// The state output and the forecasts read the series node. A panel gets one forecast per
		// step and series, with the series index 1-based in the expression.
		nodes.put(output(nowNode(spec), "SeriesState(series)"));
		for (int k : TimeSeriesBuilder.forecastSteps(spec)) {
			if (K == 1) nodes.put(output("forecast_" + k, "SeriesForecast(series, " + k + ")"));
			else for (int i = 0; i < K; i++)
				nodes.put(output(TimeSeriesBuilder.varForecastId(k, i),
						"SeriesForecast(series, " + k + ", " + (i + 1) + ")"));
		}
		// PlateConstructBuilder assembles the final fragment from these nodes and the title.
		return PlateConstructBuilder.buildTimeSeriesNodes(nodes, title(spec));
	}

	/** Each parameter's natural-language name for the Results. */
	public static String label(JSONObject spec, String name) {
		// Returns null for any name it does not know, such as state-space parameters other than
		// state_now. For example, "go2_1" gives "Regime 2: share of its moves to the next other
		// regime (1)" and "gap3" gives "Gap from regime 2 to 3".
		String m = m(spec);
		if (markov(m)) {
			if (name.matches("stay\\d+")) return "Chance of staying in regime " + name.substring(4);
			if (name.matches("go\\d+_\\d+"))
				return "Regime " + name.substring(2, name.indexOf('_'))
						+ ": share of its moves to the next other regime (" + name.substring(name.indexOf('_') + 1) + ")";
			if ("mu1".equals(name)) return "Level of regime 1 (\u03bc1)";
			if (name.matches("level\\d+")) return "Level of regime " + name.substring(5) + " (\u03bc" + name.substring(5) + ")";
			if (name.matches("gap\\d+")) return "Gap from regime " + (Integer.parseInt(name.substring(3)) - 1) + " to " + name.substring(3);
			if ("rate1".equals(name)) return "Rate in regime 1 (\u03bb1)";
			if (name.matches("rate\\d+")) return "Rate in regime " + name.substring(4) + " (\u03bb" + name.substring(4) + ")";
			if (name.matches("step\\d+")) return "Rise from regime " + (Integer.parseInt(name.substring(4)) - 1) + " to " + name.substring(4);
			if ("sigma".equals(name)) return "SD (\u03c3)";
			if (name.matches("sigma\\d+")) return "SD in regime " + name.substring(5) + " (\u03c3" + name.substring(5) + ")";
			if ("persistence".equals(name)) return "Persistence of deviations (\u03c6)";
			if ("regime_now".equals(name)) return "Regime now";
			return null;
		}
		if ("statespace".equals(m))
			return "state_now".equals(name) ? "First state now" : null;
		if ("tracking".equals(m)) {
			if ("sa".equals(name)) return order(spec) == 1 ? "Acceleration noise SD (\u03c3a)" : "Jerk noise SD (\u03c3j)";
			if ("sv".equals(name)) return "Measurement noise SD (\u03c3v)";
			if ("position_now".equals(name)) return "Position now";
			return null;
		}
		if ("timevaryingregression".equals(m)) {
			String[] xs = names(spec, "covariates");
			if ("sv".equals(name)) return "Noise SD (\u03c3)";
			if ("sb0".equals(name)) return "Drift SD of the intercept";
			if (name.matches("sb\\d+")) {
				int j = Integer.parseInt(name.substring(2));
				// Covariate indices are 1-based, and an index past the covariate list gets no
				// label.
				return j <= xs.length ? "Drift SD of the effect of " + xs[j - 1] : null;
			}
			if ("intercept_now".equals(name)) return "Intercept now";
			return null;
		}
		// Common-trend names look up "variables" by 1-based index and fall back to the raw name:
		// with variables a, b, c, "l3_1" gives "c's loading on trend 1".
		String[] v = names(spec, "variables");
		Matcher l = Pattern.compile("l(\\d+)_(\\d+)").matcher(name);
		if (l.matches()) {
			int i = Integer.parseInt(l.group(1));
			return (i <= v.length ? v[i - 1] : name) + "'s loading on trend " + l.group(2);
		}
		if (name.matches("c\\d+")) {
			int i = Integer.parseInt(name.substring(1));
			return "Intercept of " + (i <= v.length ? v[i - 1] : name);
		}
		if (name.matches("sw\\d+"))
			return trends(spec) > 1 ? "Noise SD of trend " + name.substring(2) : "Trend noise SD";
		if (name.matches("sv\\d+")) {
			int i = Integer.parseInt(name.substring(2));
			return "Noise SD of " + (i <= v.length ? v[i - 1] : name);
		}
		if ("trend_now".equals(name)) return "Common trend now";
		return null;
	}

	/** The Results grouping. */
	static JSONArray parameterSets(JSONObject spec,
								   BiFunction<String, String[], JSONObject> set) {
		// set receives "key|title|kind" and the member names, and returns one group. params is
		// recomputed so that the groups match build's parameters.
		String m = m(spec);
		JSONArray sets = new JSONArray();
		List<String> names = new ArrayList<>();
		for (TimeSeriesBuilder.Param p : params(spec)) names.add(p.name);
		if (markov(m)) {
			List<String> stay = new ArrayList<>(), lv = new ArrayList<>(), sd = new ArrayList<>();
			for (String n : names) if (n.startsWith("stay")) stay.add(n);
			// The levels group lists the first level and the derived level or rate nodes, not the
			// gaps or steps; the go shares belong to no group.
			lv.add(poisson(spec) ? "rate1" : "mu1");
			for (int k = 2; k <= states(spec); k++) lv.add((poisson(spec) ? "rate" : "level") + k);
			// The pattern sigma\d* catches both the shared sigma and the per-regime sigmas.
			for (String n : names) if (n.matches("sigma\\d*")) sd.add(n);
			sets.put(set.apply("stay|Chance of staying in each regime|probability",
					stay.toArray(new String[0])));
			sets.put(set.apply("levels|" + (poisson(spec) ? "Rate in each regime|rate" : "Level of each regime|real"),
					lv.toArray(new String[0])));
			if (!sd.isEmpty()) sets.put(set.apply("sd|SDs|positive", sd.toArray(new String[0])));
			if (names.contains("persistence"))
				sets.put(set.apply("persistence|Persistence of deviations (\u03c6)|real",
						new String[]{"persistence"}));
		} else if ("statespace".equals(m)) {
			// A state-space model puts all of its grammar parameters in one group.
			sets.put(set.apply("params|The model's parameters|real", names.toArray(new String[0])));
		} else if ("tracking".equals(m)) {
			sets.put(set.apply("noise|Noise SDs|positive", new String[]{"sa", "sv"}));
		} else if ("timevaryingregression".equals(m)) {
			sets.put(set.apply("noise|Noise SD (\u03c3)|positive", new String[]{"sv"}));
			List<String> sb = new ArrayList<>();
			for (String n : names) if (n.startsWith("sb")) sb.add(n);
			sets.put(set.apply("drift|How fast each coefficient drifts|positive", sb.toArray(new String[0])));
		} else {
			List<String> ls = new ArrayList<>(), cs = new ArrayList<>(),
					sw = new ArrayList<>(), sv = new ArrayList<>();
			for (String n : names) {
				if (n.matches("l\\d+_\\d+")) ls.add(n);
				else if (n.matches("c\\d+")) cs.add(n);
				else if (n.matches("sw\\d+")) sw.add(n);
				else if (n.matches("sv\\d+")) sv.add(n);
			}
			sets.put(set.apply("loadings|Loadings on the common trend|real", ls.toArray(new String[0])));
			sets.put(set.apply("intercepts|Intercepts|real", cs.toArray(new String[0])));
			// The noise group lists the trend noises first, then each series' noise.
			sets.put(set.apply("noise|Noise SDs|positive", concat(sw, sv)));
		}
		// label always names the now node, so this group's title is never null.
		sets.put(set.apply("now|" + label(spec, nowNode(spec)) + "|real", new String[]{nowNode(spec)}));
		int K = width(spec);
		int[] steps = TimeSeriesBuilder.forecastSteps(spec);
		// No forecast group is added when there are no forecast steps.
		if (steps.length > 0) {
			if (K == 1) {
				String[] f = new String[steps.length];
				for (int i = 0; i < steps.length; i++) f[i] = "forecast_" + steps[i];
				sets.put(set.apply("forecast|Forecasts|real", f));
			} else {
				// A panel gets one forecast group per series, named from "variables", or numbered
				// when that list has no name for it.
				String[] v = names(spec, "variables");
				for (int i = 0; i < K; i++) {
					String[] f = new String[steps.length];
					for (int k = 0; k < steps.length; k++)
						f[k] = TimeSeriesBuilder.varForecastId(steps[k], i);
					// Group keys are 1-based (forecast1, forecast2, ...), while varForecastId
					// takes the 0-based series index.
					sets.put(set.apply("forecast" + (i + 1) + "|Forecasts of "
							+ (i < v.length ? v[i] : "series " + (i + 1)) + "|real", f));
				}
			}
		}
		return sets;
	}

	private static String[] concat(List<String> a, List<String> b) {
		List<String> o = new ArrayList<>(a);
		o.addAll(b);
		return o.toArray(new String[0]);
	}

	private static JSONObject output(String key, String expression) {
		// Each output is a likelihood node whose only parent is series and which is marked as
		// output.
		return new JSONObject().put("kind", "node").put("role", "likelihood").put("key", key)
				.put("name", key).put("nodeType", "ContinuousInterval").put("simulated", true)
				.put("expression", expression).put("parents", new JSONArray().put("series"))
				.put("output", true);
	}
}
