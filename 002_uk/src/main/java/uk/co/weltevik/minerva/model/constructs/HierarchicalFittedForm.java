package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.TimeSeriesClassical;

/**
 * The fitted form of the hierarchical, multivariate and time-series constructs: the fitted
 * estimates written out as nodes of a plate construct.
 *
 * <p>{@code normal} gives the pooled or per-group means, {@code multivariateNormal},
 * {@code multiResponse} and {@code factorModel} give their fitted means and covariances as
 * chains of Normals, and {@code timeSeries} gives the one-step-ahead prediction.</p>
 */
public final class HierarchicalFittedForm {

	private HierarchicalFittedForm() { }

	public static JSONObject fragment(String construct, JSONObject spec, JSONObject options) {
		JSONArray nodes = new JSONArray();
		Map<String, String> notes = new LinkedHashMap<String, String>();
		Map<String, JSONArray> manual = new LinkedHashMap<String, JSONArray>();
		Map<String, JSONArray> plates = new LinkedHashMap<String, JSONArray>();
		SingleDistributionFit.Result fit;
		String title;
		switch (construct) {
			case "normal": {
				fit = HierarchicalFit.normal(spec);
				String th = spec.optString("parameter", "").trim();
				if (th.isEmpty()) th = "theta";
				// Any pooling but "shared", in any case, is per group, including an absent one.
				boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
				String wv = spec.optString("withinVar", "known");
				JSONArray rows = spec.optJSONArray("rows");
				if (!perGroup) {
					// One parameter for all groups: the fitted mean as a constant.
					nodes.put(node(th, "Fitted mean", "ContinuousInterval",
							"Arithmetic(" + num(fit.estimates.get(th)) + ")", null, "prediction"));
					title = "Fitted mean";
				} else {
					double mu = fit.estimates.get("mu");
					double tau = fit.estimates.get("tau");
					nodes.put(node("mu", "Population mean", "ContinuousInterval",
							"Arithmetic(" + num(mu) + ")", null, "prediction"));
					nodes.put(node("tau", "Spread between groups", "ContinuousInterval",
							"Arithmetic(" + num(tau) + ")", null, "prediction"));
					for (int i = 0; rows != null && i < rows.length(); i++) {
						JSONObject r = rows.getJSONObject(i);
						String g = HierarchicalFit.id(String.valueOf(r.opt("group")));
						// A group with no estimate gets NaN rather than failing, so a single
						// failed group still yields a node.
						double theta = fit.estimates.getOrDefault(th + "_" + g, Double.NaN);
						nodes.put(node(th + "_" + g, "Mean of " + String.valueOf(r.opt("group")),
								"ContinuousInterval", "Arithmetic(" + num(theta) + ")", null, "prediction"));
						// Known within-group variance adds no value node per group; "perGroup"
						// uses each group's own sigma, anything else the shared sigma.
						if (!"known".equalsIgnoreCase(wv)) {
							double s = "perGroup".equalsIgnoreCase(wv)
									? fit.estimates.getOrDefault("sigma_" + g, Double.NaN)
									: fit.estimates.getOrDefault("sigma", Double.NaN);
							nodes.put(node("value_" + g, "A value in " + r.opt("group"), "ContinuousInterval",
									"Normal(" + num(theta) + ", " + num(Math.max(s * s, 1E-12)) + ")",
									null, "prediction"));
						}
					}
					// A group not seen is a draw from the population of groups:
					nodes.put(node(th + "_new", "Mean of a new group", "ContinuousInterval",
							"Normal(" + num(mu) + ", " + num(Math.max(tau * tau, 1E-12)) + ")",
							null, "prediction"));
					// And a value in it: the prediction's spread and the spread within a group:
					double sPred = fit.estimates.getOrDefault("sePred", 0.0);
					double sWithin = fit.estimates.getOrDefault("sigma", 0.0);
					// The new value's variance adds the prediction's and the within-group
					// variance; either left at 0 when not estimated, and held at 1E-12 or above.
					double vNew = Math.max(sPred * sPred + sWithin * sWithin, 1E-12);
					nodes.put(node("value_new", "A value in a new group", "ContinuousInterval",
							"Normal(" + th + "_new, " + num(vNew) + ")", Arrays.asList(th + "_new"), "prediction"));
					title = "Fitted means per group";
				}
				break;
			}
			case "multivariateNormal": {
				fit = HierarchicalFit.multivariateNormal(spec);
				String[] vars = MultivariateNormalBuilder.variables(spec);
				int d = vars.length;
				boolean indep = spec.optBoolean("independent", false);
				double[] m = new double[d];
				double[][] c = new double[d][d];
				for (int i = 0; i < d; i++) {
					m[i] = fit.estimates.get("m_" + HierarchicalFit.id(vars[i]));
					for (int j = i; j < d; j++) {
						Double v = fit.estimates.get("C_" + HierarchicalFit.id(vars[i]) + "_" + HierarchicalFit.id(vars[j]));
						// Only the upper triangle is read and mirrored, keeping the matrix
						// symmetric; a missing entry counts as 0.
						c[i][j] = c[j][i] = v == null ? 0.0 : v;
					}
				}
				// When independence is asserted the covariance is diagonal and the chain degenerates to a
				// set of Normals with no parents:
				chainNodes(nodes, vars, vars, m, indep ? diagonal(c) : c, "prediction", null);
				title = "Fitted multivariate Normal";
				break;
			}
			case "multiResponse": {
				fit = HierarchicalFit.multiResponse(spec);
				MultiResponseBuilder.Data dt = MultiResponseBuilder.data(spec);
				int d = dt.outcomes.length;
				int p = dt.covariates.length;
				int G = dt.labels.size();
				boolean indep = spec.optBoolean("independent", false);
				// The covariates are inputs, set to their mean over the data:
				List<String> covIds = new ArrayList<String>();
				for (int a = 0; a < p; a++) {
					String xid = "x_" + HierarchicalFit.id(dt.covariates[a]);
					covIds.add(xid);
					double[] col = new double[dt.x.length];
					for (int r = 0; r < col.length; r++) col[r] = dt.x[r][a];
					nodes.put(node(xid, dt.covariates[a], "ContinuousInterval",
							"Arithmetic(" + num(HierarchicalFit.mean(col)) + ")", null, "input"));
				}
				if (G > 0) {
					// The group is an input with equal probability over the groups seen and one not seen:
					JSONArray st = new JSONArray();
					JSONArray probs = new JSONArray();
					for (String l : dt.labels) {
						st.put(l);
						// Each of the G seen groups and the new group gets 1 / (G + 1); with 3
						// groups each row is 0.25, summing to 1.
						probs.put(new JSONArray().put(1.0 / (G + 1)));
					}
					st.put("A new group");
					probs.put(new JSONArray().put(1.0 / (G + 1)));
					nodes.put(node("group", dt.group, "Labelled", null, null, "input")
							.put("simulated", false).put("states", st));
					manual.put("group", probs);
				}
				// The mean of each response is a node of its own, a function of the covariates and, when
				// there are groups, of the group.
				String[] meanIds = new String[d];
				for (int j = 0; j < d; j++) {
					String rj = HierarchicalFit.id(dt.outcomes[j]);
					StringBuilder lin = new StringBuilder();
					for (int a = 0; a < p; a++)
						lin.append(" + ").append(num(fit.estimates.get("b_" + rj + "_" + HierarchicalFit.id(dt.covariates[a]))))
						   .append(" * ").append(covIds.get(a));
					meanIds[j] = "mean_" + rj;
					if (G > 0) {
						// One expression per seen group with its own intercept, and for a new group a Normal
						// about the common intercept with the spread between groups:
						JSONArray exprs = new JSONArray();
						for (String l : dt.labels)
							exprs.put("Arithmetic(" + num(fit.estimates.get("b0_" + rj + "_" + HierarchicalFit.id(l))) + lin + ")");
						double tau = fit.estimates.getOrDefault("tau_" + rj, 0.0);
						// A new group's mean is drawn about the common intercept mu0, carrying the
						// same covariate terms as the seen groups, with the between-group variance
						// tau^2.
						exprs.put("Normal(" + num(fit.estimates.get("mu0_" + rj)) + lin + ", "
								+ num(Math.max(tau * tau, 1E-12)) + ")");
						List<String> parents = new ArrayList<String>(covIds);
						parents.add("group");
						nodes.put(node(meanIds[j], "Mean of " + dt.outcomes[j], "ContinuousInterval", "",
								parents, "prediction")
								.put("partitionOn", new JSONArray().put("group"))
								.put("expressions", exprs));
					} else {
						nodes.put(node(meanIds[j], "Mean of " + dt.outcomes[j], "ContinuousInterval",
								"Arithmetic(" + num(fit.estimates.get("b0_" + rj)) + lin + ")", covIds, "prediction"));
					}
				}
				// The spread about those means is the shared covariance. Zero off-diagonals when independent.
				double[][] S = new double[d][d];
				for (int j = 0; j < d; j++) for (int s = j; s < d; s++)
					S[j][s] = S[s][j] = fit.estimates.get("S_" + HierarchicalFit.id(dt.outcomes[j]) + "_" + HierarchicalFit.id(dt.outcomes[s]));
				String[] residIds = new String[d];
				String[] residNames = new String[d];
				for (int j = 0; j < d; j++) {
					residIds[j] = "resid_" + HierarchicalFit.id(dt.outcomes[j]);
					residNames[j] = "Residual of " + dt.outcomes[j];
				}
				// The residuals have zero mean, so the responses' means come in only through the y
				// nodes that add the two.
				chainNodes(nodes, residIds, residNames, new double[d], indep ? diagonal(S) : S, "prediction", null);
				for (int j = 0; j < d; j++)
					nodes.put(node("y_" + HierarchicalFit.id(dt.outcomes[j]), dt.outcomes[j], "ContinuousInterval",
							"Arithmetic(" + meanIds[j] + " + " + residIds[j] + ")",
							Arrays.asList(meanIds[j], residIds[j]), "prediction"));
				title = "Fitted multi-response regression";
				break;
			}
			case "factorModel": {
				fit = HierarchicalFit.factorModel(spec);
				Object[] o = FactorModelBuilder.ordered(spec);
				String[] vars = (String[]) o[0];
				int d = vars.length;
				int k = FactorModelBuilder.factors(spec);
				// Standard Normal factors; each variable is a Normal about its mean plus loadings times factors:
				List<String> fids = new ArrayList<String>();
				for (int f = 1; f <= k; f++) {
					fids.add("f" + f);
					nodes.put(node("f" + f, "Factor " + f, "ContinuousInterval", "Normal(0, 1)", null, "prediction"));
				}
				for (int i = 0; i < d; i++) {
					String vi = HierarchicalFit.id(vars[i]);
					StringBuilder mean = new StringBuilder(num(fit.estimates.get("m_" + vi)));
					for (int f = 1; f <= k; f++)
						mean.append(" + ").append(num(fit.estimates.get("L_" + vi + "_" + f))).append(" * f").append(f);
					nodes.put(node("x_" + vi, vars[i], "ContinuousInterval",
							"Normal(" + mean + ", " + num(Math.max(fit.estimates.get("psi_" + vi), 1E-12)) + ")",
							fids, "prediction"));
				}
				title = "Fitted factor model";
				break;
			}
			case "timeSeries": {
				// The one-step-ahead prediction of the classical fit.
				JSONObject classical = uk.co.weltevik.minerva.model.hypothesis.TimeSeriesClassical.fit(spec);
				if (classical == null || classical.has("error"))
					throw new IllegalArgumentException("The series' classical fit did not run: "
							+ (classical == null ? "no result" : classical.optString("error")));
				fit = timeSeriesFit(classical);
				String model = spec.optString("model", "ar").toLowerCase();
				JSONObject end = classical.optJSONObject("endState");
				boolean log = spec.optBoolean("log", false);
				String kind = end == null ? "" : end.optString("kind", "");
				JSONObject var = classical.optJSONObject("var");
				// A VAR is used only when the end state holds lags; otherwise a univariate AR, a
				// GARCH or a quantile-fitted Normal follows.
				if (var != null && "lags".equals(kind)) {
					// One node per lag per series, a mean per series as a function of the lags, and the
					// residuals as a chain of Normals with the fitted covariance.
					JSONArray names = var.getJSONArray("names");
					JSONArray B = var.getJSONArray("B");
					JSONArray Sml = var.getJSONArray("Sml");
					JSONArray lagsArr = end.getJSONArray("lags");
					int K = names.length();
					int pOrd = var.getInt("order");
					String[] lagIds = new String[pOrd * K];
					for (int l = 1; l <= pOrd; l++) {
						// lags holds the newest row last, so lag l is the row l places from the
						// end; a missing row leaves that lag at 0.
						JSONArray row = lagsArr.optJSONArray(lagsArr.length() - l);
						for (int j = 0; j < K; j++) {
							String lid = "lag" + l + "_" + HierarchicalFit.id(names.getString(j));
							lagIds[(l - 1) * K + j] = lid;
							nodes.put(node(lid, names.getString(j) + " " + l + (l > 1 ? " steps" : " step") + " back",
									"ContinuousInterval",
									"Arithmetic(" + num(row == null ? 0.0 : row.optDouble(j, 0.0)) + ")", null, "input"));
						}
					}
					double[][] S = new double[K][K];
					for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) S[i][j] = Sml.getJSONArray(i).getDouble(j);
					String[] residIds = new String[K], residNames = new String[K], meanIds = new String[K];
					for (int i = 0; i < K; i++) {
						String ni = HierarchicalFit.id(names.getString(i));
						// Row 0 of B is the intercept of each series and row a (a >= 1) is the
						// coefficient on lagIds[a - 1], lag-major and series-minor as built above;
						// B must then have at most pOrd * K + 1 rows.
						StringBuilder mean = new StringBuilder(num(B.getJSONArray(0).getDouble(i)));
						for (int a = 1; a < B.length(); a++)
							mean.append(" + ").append(num(B.getJSONArray(a).getDouble(i))).append(" * ").append(lagIds[a - 1]);
						meanIds[i] = "mean_" + ni;
						nodes.put(node(meanIds[i], "Mean of next " + names.getString(i), "ContinuousInterval",
								"Arithmetic(" + mean + ")", Arrays.asList(lagIds), "prediction"));
						residIds[i] = "resid_" + ni;
						residNames[i] = "Residual of " + names.getString(i);
						// The VAR coefficients are copied into the estimates so that the exported
						// fit carries them under the same node ids.
						fit.estimates.put("c_" + ni, B.getJSONArray(0).getDouble(i));
						for (int a = 1; a < B.length(); a++)
							fit.estimates.put("a_" + ni + "_" + lagIds[a - 1], B.getJSONArray(a).getDouble(i));
						for (int j = i; j < K; j++) fit.estimates.put("S_" + ni + "_" + HierarchicalFit.id(names.getString(j)), S[i][j]);
					}
					chainNodes(nodes, residIds, residNames, new double[K], S, "prediction", null);
					for (int i = 0; i < K; i++)
						nodes.put(node("next_" + HierarchicalFit.id(names.getString(i)), "Next " + names.getString(i),
								"ContinuousInterval", "Arithmetic(" + meanIds[i] + " + " + residIds[i] + ")",
								Arrays.asList(meanIds[i], residIds[i]), "prediction"));
				}
				else if ("lags".equals(kind) && "ar".equals(model)) {
					JSONArray lagsArr = end.optJSONArray("lags");
					int pOrd = lagsArr == null ? 0 : lagsArr.length();
					// One node per lag, newest first.
					List<String> lagIds = new ArrayList<String>();
					StringBuilder mean = new StringBuilder(num(fit.estimates.getOrDefault("intercept", 0.0)));
					for (int l = 1; l <= pOrd; l++) {
						String lid = "lag" + l;
						lagIds.add(lid);
						// The newest value is stored last, so lag 1 is lags[pOrd - 1]; a lag entry
						// that is an array gives its first element, and anything else counts as 0.
						Object lv = lagsArr.opt(pOrd - l);           // lag l is lags[pOrd - l]
						double lval = lv instanceof Number ? ((Number) lv).doubleValue()
								: lv instanceof JSONArray ? ((JSONArray) lv).optDouble(0, 0.0) : 0.0;
						nodes.put(node(lid, "Value " + l + (l > 1 ? " steps" : " step") + " back", "ContinuousInterval",
								"Arithmetic(" + num(lval) + ")", null, "input"));
						mean.append(" + ").append(num(fit.estimates.getOrDefault("phi" + l, 0.0)))
								.append(" * ").append(lid);
					}
					double s = fit.estimates.getOrDefault("sigma", Double.NaN);
					nodes.put(node("next", "Next value", "ContinuousInterval",
							"Normal(" + mean + ", " + num(Math.max(s * s, 1E-12)) + ")", lagIds, "prediction"));
				}
				else if ("garch".equals(kind)) {
					// The conditional variance for the next step is known at the end of the series.
					double h = end.optDouble("h", Double.NaN);
					double mu = end.optDouble("mu", 0.0);
					nodes.put(node("variance_next", "Next step's variance", "ContinuousInterval",
							"Arithmetic(" + num(h) + ")", null, "prediction"));
					nodes.put(node("next", "Next return", "ContinuousInterval",
							"Normal(" + num(mu) + ", variance_next)", Arrays.asList("variance_next"), "prediction"));
				}
				else {
					// Otherwise fit a Normal (or a LogNormal for a logged series) to the one-step forecast interval.
					JSONArray fc = classical.optJSONArray("forecast");
					JSONArray one = fc == null || fc.length() == 0 ? null : fc.optJSONArray(0);
					// The one-step row needs five entries, of which the 5%, 50% and 95% quantiles
					// are taken at 0, 2 and 4.
					if (one == null || one.length() < 5)
						throw new IllegalArgumentException("The series' fit has no one-step forecast to export.");
					// The 5%, 50% and 95% quantiles; the 90% interval spans twice the 95% z-score.
					double q05 = one.getDouble(0), q50 = one.getDouble(2), q95 = one.getDouble(4);
					// A logged series with a non-positive 5% or 50% quantile falls back to the
					// Normal, as its logarithm is undefined.
					if (log && q05 > 0 && q50 > 0) {
						// 3.2897072539029444 is twice 1.6448536269514722, the standard Normal's
						// 95% quantile, so the log-spread of the 5%..95% interval divided by it is
						// the LogNormal's sigma; the median's log is its location, as the median
						// of a LogNormal is exp(location).
						double sl = (Math.log(q95) - Math.log(q05)) / 3.2897072539029444;
						nodes.put(node("next", "Next value", "ContinuousInterval",
								"LogNormal(" + num(Math.log(q50)) + ", " + num(Math.max(sl, 1E-9)) + ")", null, "prediction"));
					} else {
						// As above but on the natural scale: e.g. q05 = 8 and q95 = 12 give sd 4 /
						// 3.29 ≈ 1.216 and variance ≈ 1.478; the median stands in as the mean,
						// which holds for a symmetric interval.
						double sdv = (q95 - q05) / 3.2897072539029444;
						nodes.put(node("next", "Next value", "ContinuousInterval",
								"Normal(" + num(q50) + ", " + num(Math.max(sdv * sdv, 1E-12)) + ")", null, "prediction"));
					}
					// For a state-space fit, each state variable's filtered value at the end of the series,
					// from the end state's mean, parallel to its names.
					if ("state".equals(kind) && end.optJSONArray("mean") != null && end.optJSONArray("names") != null) {
						JSONArray nm = end.getJSONArray("names"), mn = end.getJSONArray("mean");
						// Names and means are paired up to the shorter list.
						for (int i = 0; i < Math.min(nm.length(), mn.length()); i++)
							nodes.put(node("state_" + HierarchicalFit.id(nm.getString(i)), nm.getString(i) + " now",
									"ContinuousInterval", "Arithmetic(" + num(mn.getDouble(i)) + ")", null, "prediction"));
					}
				}
				title = "Fitted series: the next step";
				break;
			}
			default:
				throw new IllegalArgumentException("No hierarchical or multivariate fitted form for " + construct + ".");
		}
		// What the fit could not do does not go into the form quietly:
		for (String f : fit.failures) {
			// Each failure is expected as "<id>: <reason>"; a string with no colon makes indexOf
			// return -1 and substring throws.
			String id = f.substring(0, f.indexOf(':'));
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject n = nodes.getJSONObject(i);
				String key = n.getString("key");
				// A node is marked when its key is the failed id, ends in "_" + id, ends in the id
				// with its leading letters removed, or when its expression holds the failed
				// estimate's printed value. The last two are loose, so one failure can mark
				// several nodes, and the notes for one key are joined with a space.
				boolean hit = key.equals(id)
						|| key.endsWith("_" + id) || key.endsWith(id.replaceAll("^[a-zA-Z]+", ""))
						|| (fit.estimates.containsKey(id) && n.optString("expression", "")
								.contains(num(fit.estimates.get(id))));
				if (hit) notes.merge(key, "Maximum likelihood failed for " + f, (a, b) -> a + " " + b);
			}
		}
		JSONObject sub = PlateConstructBuilder.build(
				new JSONObject().put("nodes", nodes).put("plates", new JSONArray()), new JSONObject(), title);
		JSONArray out = sub.getJSONArray("nodes");
		for (int i = 0; i < out.length(); i++) {
			JSONObject n = out.getJSONObject(i);
			// The notes and manual tables are keyed by the ids given to node(), so this relies on
			// PlateConstructBuilder keeping each node's id unchanged.
			String note = notes.get(n.getString("id"));
			if (note != null) n.put("description", note);
			JSONArray probs = manual.get(n.getString("id"));
			if (probs != null) {
				n.getJSONObject("configuration").put("table",
						new JSONObject().put("type", "Manual").put("probabilities", probs));
				// A Manual table replaces the simulated setting, so the group node is given exact
				// probabilities rather than a sampled distribution.
				n.getJSONObject("configuration").remove("simulated");
			}
		}
		sub.put("fit", fit.toJson());
		return sub;
	}

	/**
	 * Lift a classical series fit into the shape this exporter reads: the estimates by name, the AR
	 * coefficients as {@code phi<k>}, the intercept, and the innovation's standard deviation from the
	 * Gaussian log-likelihood.
	 */
	static SingleDistributionFit.Result timeSeriesFit(JSONObject classical) {
		SingleDistributionFit.Result r = new SingleDistributionFit.Result();
		JSONArray params = classical.optJSONArray("params");
		if (params != null) for (int i = 0; i < params.length(); i++) {
			JSONObject p = params.optJSONObject(i);
			if (p == null) continue;
			String name = p.optString("name", "p" + i);
			double v = p.optDouble("estimate", Double.NaN);
			r.estimates.put(name, v);
			String lower = name.toLowerCase();
			String lagPart = (lower.startsWith("\u03c6") || lower.startsWith("phi"))
					? lower.replaceAll("\\(.*\\)", "").replaceAll("[^0-9]", "") : "";
			if (!lagPart.isEmpty()) r.estimates.put("phi" + lagPart, v);
			if (lower.equals("c") || lower.equals("intercept") || lower.equals("const")) r.estimates.put("intercept", v);
		}
		double ll = classical.optDouble("logLik", Double.NaN);
		double n = classical.optDouble("n", Double.NaN);
		// Inverts the maximised Gaussian log-likelihood ll = -n/2 * (log(2*pi*sigma^2) + 1) for
		// sigma; e.g. ll = -141.89 over n = 100 gives sigma ≈ 1. Left out when ll is not finite or
		// n is missing or not positive, and then the AR branch's variance is NaN.
		if (Double.isFinite(ll) && n > 0) r.estimates.put("sigma", Math.sqrt(Math.exp(-2.0 * ll / n - 1.0) / (2 * Math.PI)));
		r.logLik = classical.optDouble("logLik", Double.NaN);
		r.method = classical.optString("method", "Maximum likelihood");
		// The end state travels out with the fit as a note.
		JSONObject end = classical.optJSONObject("endState");
		if (end != null) r.notes.put("endState", end.toString());
		return r;
	}

	/**
	 * A multivariate Normal as a chain of conditional Normals. Each term is conditional on everything
	 * before it, which is what makes the collection agree with the joint.
	 */
	static void chainNodes(JSONArray nodes, String[] ids, String[] names, double[] m, double[][] cov,
			String role, Map<String, String> notes) {
		double[][] ch = HierarchicalFit.chain(cov);
		for (int i = 0; i < ids.length; i++) {
			StringBuilder mean = new StringBuilder(num(m[i]));
			List<String> parents = new ArrayList<String>();
			for (int j = 0; j < i; j++) {
				// Row i of the chain holds the conditional variance at [0] and the coefficients on
				// the earlier terms from [1]; a coefficient of exactly 0 adds no parent, so a
				// diagonal covariance gives Normals with no parents.
				double cij = ch[i][1 + j];
				if (cij == 0.0) continue;
				parents.add(ids[j]);
				// Each earlier term enters centred on its own mean, so term i keeps mean m[i] when
				// the earlier ones sit at theirs.
				mean.append(" + ").append(num(cij)).append(" * (").append(ids[j]).append(" - ").append(num(m[j])).append(")");
			}
			nodes.put(node(ids[i], names[i], "ContinuousInterval",
					"Normal(" + mean + ", " + num(Math.max(ch[i][0], 1E-12)) + ")", parents, role));
		}
	}

	static double[][] diagonal(double[][] c) {
		double[][] d = new double[c.length][c.length];
		for (int i = 0; i < c.length; i++) d[i][i] = c[i][i];
		return d;
	}

	static String num(Double v) { return SingleDistributionFittedForm.num(v); }

	static JSONObject node(String id, String name, String type, String expression,
			List<String> parents, String role) {
		return SingleDistributionFittedForm.node(id, name, type, expression, parents, role);
	}
}
