/*
 * Inspects one construct's specification JSON and returns a JSON array of messages, each an object
 * with a "level" of "warning" or "note" and a "text". check picks one checker, from the GLM family
 * when one is given and otherwise from the construct name, and every checker appends to the same
 * list through add, so messages come out in the order the checks run. The GLM checker builds a
 * design matrix and runs, in order, the coefficient count, constant-column, exact-dependence,
 * collinearity and outcome checks; the usable flags are cleared along the way and read by the
 * later steps. The others count rows, groups, failures or values against fixed thresholds. The
 * solving, inverting, number-formatting and plural helpers at the end are shared by all of them.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the data of a construct for situations where the result rests
 * mostly on the prior, or where the calculation cannot succeed, and reports
 * them as warnings and notes.
 */
public final class ConstructDiagnostics {

	/**
	 * Pooled groups with a learned prior get a note when there are fewer groups than this.
	 */
	static final int FEW_GROUPS = 5;
	/**
	 * binaryChecks adds a note when the smaller of successes and failures is under this many per
	 * coefficient; with 4 coefficients the threshold is 40.
	 */
	static final int EVENTS_PER_COEFFICIENT = 10;
	/**
	 * Variance-inflation threshold, compared with a diagonal entry of the inverse correlation
	 * matrix; a value above 10 means the other covariates explain more than 90% of that
	 * covariate's variance.
	 */
	static final double HIGH_VIF = 10.0;
	/**
	 * Absolute pairwise correlation above which two covariates get a note.
	 */
	static final double HIGH_CORRELATION = 0.9;

	private ConstructDiagnostics() {
	}

	/**
	 * A null spec gives an empty array. A non-null glmFamily takes precedence over the construct
	 * name, and construct names are compared without regard to case. An unrecognised name adds
	 * nothing, so the result is an empty array.
	 */
	public static JSONArray check(String construct, JSONObject spec,
			String glmFamily) {
		List<JSONObject> out = new ArrayList<>();
		if (spec == null) {
			return new JSONArray();
		}
		if (glmFamily != null) {
			glm(spec, glmFamily, out);
		} else if ("betaBinomial".equalsIgnoreCase(construct)) {
			betaBinomial(spec, out);
		} else if ("normal".equalsIgnoreCase(construct)) {
			normal(spec, out);
		} else if ("eventRate".equalsIgnoreCase(construct)) {
			eventRate(spec, out);
		} else if ("lifetime".equalsIgnoreCase(construct)) {
			lifetime(spec, out);
		} else if ("distributionFit".equalsIgnoreCase(construct)) {
			distributionFit(spec, out);
		} else if ("reliabilityGrowth".equalsIgnoreCase(construct)) {
			reliabilityGrowth(spec, out);
		} else if ("multivariateNormal".equalsIgnoreCase(construct)
				|| "factorModel".equalsIgnoreCase(construct)) {
			multivariateNormal(spec, out);
		}
		return new JSONArray(out);
	}

	/**
	 * Rows with a blank are left out, and too few complete rows leave the
	 * correlations to the prior.
	 */
	private static void multivariateNormal(JSONObject spec,
			List<JSONObject> out) {
		// n counts the rows that MultivariateNormalBuilder.complete keeps, and left counts the
		// rest. For example, 10 rows with 2 incomplete give n = 8 and the text "2 rows have a
		// blank and are left out".
		String[] vars = MultivariateNormalBuilder.variables(spec);
		int d = vars.length;
		double[][] rows = MultivariateNormalBuilder.rows(spec, d);
		int n = MultivariateNormalBuilder.complete(rows).length;
		int left = rows.length - n;
		if (left > 0) {
			add(out, "warning",
					left + " row" + (left == 1 ? " has" : "s have")
							+ " a blank and " + (left == 1 ? "is" : "are")
							+ " left out: the exact answer needs a value in "
							+ "every column.");
		}
		// The comparison uses complete rows only. With 3 variables, 3 complete rows warn and 4 do
		// not.
		if (n <= d) {
			add(out, "warning",
					"Only " + n + " complete rows for " + d
							+ " variables: the correlations rest mostly on "
							+ "the prior.");
		}
	}

	/**
	 * Each message is a fresh two-key object, appended so that message order follows call order.
	 */
	private static void add(List<JSONObject> out, String level, String text) {
		out.add(new JSONObject().put("level", level).put("text", text));
	}

	// ---- GLM -----------------------------------------------------------------

	static void glm(JSONObject spec, String family, List<JSONObject> out) {
		JSONArray rows = spec.optJSONArray("rows");
		// A missing or empty row list yields no GLM messages at all, not even the coefficient
		// count.
		if (rows == null || rows.length() == 0) {
			return;
		}
		// The intercept is on unless the spec says otherwise.
		boolean intercept = spec.optBoolean("intercept", true);
		JSONArray covArr = spec.optJSONArray("covariates");
		List<String> covs = new ArrayList<>();
		if (covArr != null) {
			for (int i = 0; i < covArr.length(); i++) {
				covs.add(String.valueOf(covArr.opt(i)));
			}
		}
		int n = rows.length();
		int q = covs.size();
		double[][] x = new double[n][q];
		for (int r = 0; r < n; r++) {
			JSONArray xr = rows.getJSONObject(r).optJSONArray("x");
			for (int j = 0; j < q; j++) {
				// A short or missing "x" array fills the missing covariates with 0.0, so such a
				// row still takes part in every check.
				x[r][j] = (xr == null || j >= xr.length())
						? 0.0 : PlateConstructBuilder.asDouble(xr.opt(j));
			}
		}
		boolean ordinal = "ordinal".equals(family);
		// An ordinal model counts its cut points in place of an intercept. Forcing the intercept
		// off here also keeps it out of the dependence basis and out of the message wording.
		if (ordinal) {
			intercept = false;
		}
		List<String> cats = ("categorical".equals(family) || ordinal)
				? PlateConstructBuilder.glmCategories(spec) : new ArrayList<>();
		// Coefficients per linear predictor: covariates, plus one for the intercept, plus K−1 cut
		// points for an ordinal model. For example, 3 covariates, no intercept and 4 levels give 3
		// + 0 + 3 = 6.
		int perSet = q + (intercept ? 1 : 0)
				+ (ordinal ? Math.max(0, cats.size() - 1) : 0);
		// A categorical model has one coefficient set per non-reference category. With perSet 3
		// and 3 categories this gives 6. The max(1, …) keeps at least one set when fewer than two
		// categories are listed.
		int coefficients = "categorical".equals(family)
				? perSet * Math.max(1, cats.size() - 1) : perSet;
		double observations = n;
		// For a binomial model each trial counts as an observation, so two rows of 5 trials count
		// as 10 observations rather than 2.
		if ("binomial".equals(family)) {
			observations = 0.0;
			for (int r = 0; r < n; r++) {
				observations += trials(rows.getJSONObject(r));
			}
		}

		// No more observations than coefficients: the data cannot determine
		// them all.
		if (observations <= coefficients) {
			add(out, "warning", "There "
					+ (observations == 1 ? "is " : "are ")
					+ plural(observations, "observation") + " for "
					+ plural(coefficients, "coefficient")
					+ ": the data cannot determine them all, so the result "
					+ "is largely the prior. Add data, drop covariates, or "
					+ "choose Ridge or LASSO.");
		}

		// Zero-variance covariates; a constant is indistinguishable from the
		// intercept.
		boolean[] usable = new boolean[q];
		// Exact range check: a column whose minimum equals its maximum is left unusable. Every
		// later check skips it, so a constant column is reported only once.
		for (int j = 0; j < q; j++) {
			double lo = Double.POSITIVE_INFINITY;
			double hi = Double.NEGATIVE_INFINITY;
			for (int r = 0; r < n; r++) {
				lo = Math.min(lo, x[r][j]);
				hi = Math.max(hi, x[r][j]);
			}
			if (hi - lo == 0.0) {
				add(out, "warning", "`" + covs.get(j) + "` is " + num(lo)
						+ " in every row, so its effect cannot be told apart "
						+ "from " + (intercept ? "the intercept"
						: "a constant") + ": its coefficient is the prior. "
						+ "Drop it.");
			} else {
				usable[j] = true;
			}
		}
		// The order matters. dependence clears usable for dependent columns before collinearity
		// reads the flags, so an exactly redundant column is not reported again as merely
		// correlated.
		dependence(x, covs, usable, intercept, out);
		collinearity(x, covs, usable, out);

		if ("bernoulli".equals(family) || "binomial".equals(family)) {
			double[] yb = new double[n];
			double[] m = new double[n];
			double succ = 0.0;
			double fail = 0.0;
			String firstLabel = null;
			for (int r = 0; r < n; r++) {
				JSONObject row = rows.getJSONObject(r);
				// m holds the trials per row, and yb below holds the successes; failures in a row
				// are m − yb.
				m[r] = "binomial".equals(family) ? trials(row) : 1.0;
				Object y = row.opt("y");
				double yn = PlateConstructBuilder.asDouble(y);
				// Text labels: "true" is a success; "false" and the first
				// other label seen are failures.
				if ("bernoulli".equals(family) && y instanceof String
						&& Double.isNaN(yn)) {
					// For example, the labels "no", "yes", "no" map to 0, 1, 0, because "no" is
					// the first label seen. Any label other than "false", "true" and that first
					// one counts as a success.
					String s = (String) y;
					if (firstLabel == null) {
						firstLabel = s;
					}
					yn = !"true".equalsIgnoreCase(s)
							&& ("false".equalsIgnoreCase(s)
							|| s.equals(firstLabel)) ? 0.0 : 1.0;
				}
				// A Bernoulli outcome is collapsed to 0 or 1, with any non-zero number counting as
				// a success. A binomial outcome keeps its success count as given.
				yb[r] = "bernoulli".equals(family) ? (yn != 0.0 ? 1 : 0) : yn;
				succ += yb[r];
				fail += m[r] - yb[r];
			}
			// Without a category, perSet is the whole coefficient count, so the
			// events-per-coefficient threshold uses every coefficient.
			binaryChecks(x, covs, usable, intercept, yb, m, succ, fail,
					"success", "failure", perSet, out, null);
		} else if (ordinal) {
			// An unused level leaves the cut points on either side of it to
			// the prior.
			int K = cats.size();
			double[] count = new double[K];
			for (int r = 0; r < n; r++) {
				// Outcomes that match no listed level give −1 and are not counted anywhere.
				int k = cats.indexOf(
						String.valueOf(rows.getJSONObject(r).opt("y")));
				if (k >= 0) {
					count[k] += 1.0;
				}
			}
			for (int k = 0; k < K; k++) {
				if (count[k] == 0.0) {
					add(out, "warning", "Level `" + cats.get(k)
							+ "` never occurs, so the cut points on either "
							+ "side of it come from the prior alone. Remove "
							+ "the level or merge it with a neighbour.");
				}
			}
		} else if ("categorical".equals(family)) {
			int K = cats.size();
			double[] count = new double[K];
			int[] cat = new int[n];
			for (int r = 0; r < n; r++) {
				// cat keeps each row's category index, or −1 for an unlisted label, for the
				// pairwise loops below.
				cat[r] = cats.indexOf(
						String.valueOf(rows.getJSONObject(r).opt("y")));
				if (cat[r] >= 0) {
					count[cat[r]] += 1.0;
				}
			}
			for (int k = 0; k < K; k++) {
				if (count[k] == 0.0) {
					// Every other category is measured against the first one, which is why an
					// empty first category is described as affecting the others.
					add(out, "warning", "Category `" + cats.get(k)
							+ "` never occurs, so " + (k == 0
							? "the other categories' coefficients, all "
							+ "measured against it," : "its coefficients")
							+ " come from the prior alone. Remove the "
							+ "category or merge it with another.");
				} else if (k != 0) {
					// Category 0 is the reference, with no coefficients.
					// Each other category is checked as a 0/1 outcome among
					// the rows in category k or the reference.
					double[] yb = new double[n];
					double[] m = new double[n];
					// in counts the rows of category k and ref counts reference rows. Rows in any
					// other category keep m = 0 and are skipped by the separation checks.
					double in = 0.0;
					double ref = 0.0;
					for (int r = 0; r < n; r++) {
						if (cat[r] == k || cat[r] == 0) {
							m[r] = 1.0;
							yb[r] = cat[r] == k ? 1.0 : 0.0;
							if (cat[r] == k) {
								in += 1.0;
							} else {
								ref += 1.0;
							}
						}
					}
					// When the reference category is empty, the pairwise check is skipped; that
					// case already produced the never-occurs warning for category 0.
					if (ref != 0.0) {
						binaryChecks(x, covs, usable, intercept, yb, m, in, ref,
								"`" + cats.get(k) + "` row",
								"`" + cats.get(0) + "` row", perSet, out,
								cats.get(k));
					}
				}
			}
		} else if ("poisson".equals(family)) {
			// Only a total of exactly zero warns; a handful of non-zero counts adds nothing.
			double total = 0.0;
			for (int r = 0; r < n; r++) {
				total += PlateConstructBuilder
						.asDouble(rows.getJSONObject(r).opt("y"));
			}
			if (total == 0.0) {
				add(out, "warning", "Every count is 0, so the data say only "
						+ "that the rate is very small: the coefficients are "
						+ "mostly the prior.");
			}
		}
	}

	/**
	 * A missing or non-numeric "trials" value counts as a single trial.
	 */
	private static double trials(JSONObject row) {
		double m = row.has("trials")
				? PlateConstructBuilder.asDouble(row.opt("trials")) : 1.0;
		return Double.isNaN(m) ? 1.0 : m;
	}

	/**
	 * Finds covariates that are exact linear combinations of the intercept
	 * and the covariates before them, reports them and marks them unusable.
	 */
	static void dependence(double[][] x, List<String> covs, boolean[] usable,
			boolean intercept, List<JSONObject> out) {
		int n = x.length;
		int q = covs.size();
		// Orthonormal basis of the design subspace built so far, the intercept
		// first. A covariate adds its residual to the basis; a null residual
		// means it is a combination of the columns already in the basis.
		List<double[]> basis = new ArrayList<>();
		List<Integer> basisCols = new ArrayList<>();
		if (intercept) {
			double[] one = new double[n];
			// Unit-length column of ones; its tag −1 in basisCols marks the intercept for formula
			// and theirs.
			Arrays.fill(one, 1.0 / Math.sqrt(n));
			basis.add(one);
			basisCols.add(-1);
		}
		// Classical Gram–Schmidt in column order. Each accepted column is orthonormalised and
		// appended, so a later column is tested against the intercept and every earlier accepted
		// column.
		for (int j = 0; j < q; j++) {
			if (!usable[j]) {
				continue;
			}
			double[] v = new double[n];
			double norm0 = 0.0;
			for (int r = 0; r < n; r++) {
				v[r] = x[r][j];
				norm0 += v[r] * v[r];
			}
			// Removes the projection of the column on each basis vector; what remains is the part
			// no earlier column explains.
			for (double[] b : basis) {
				double d = dot(v, b);
				for (int r = 0; r < n; r++) {
					v[r] -= d * b[r];
				}
			}
			double norm = Math.sqrt(dot(v, v));
			// The tolerance is relative to the column's original length, with a floor of 1. If x3
			// = x1 + x2 in every row, the residual of x3 is zero, so x3 is flagged while x1 and x2
			// stay usable.
			if (norm <= 1.0e-9 * Math.max(1.0, Math.sqrt(norm0))) {
				usable[j] = false;
				// Only columns accepted before this one are in basisCols, so the later column of a
				// dependent set is the one named and marked unusable.
				add(out, "warning", "`" + covs.get(j) + "` = "
						+ formula(x, j, basisCols, covs)
						+ " in every row, so its effect cannot be told "
						+ "apart from " + theirs(basisCols, covs)
						+ ": only their combined effect is learned, and "
						+ "how it is shared between them is the prior. Drop "
						+ "one of them" + (intercept
						? " (with 0/1 dummy columns for a category, leave "
						+ "one category's column out)." : "."));
			} else {
				// Normalising keeps each projection a plain dot product for the columns that
				// follow.
				for (int r = 0; r < n; r++) {
					v[r] /= norm;
				}
				basis.add(v);
				basisCols.add(j);
			}
		}
	}

	/**
	 * The combination, read off the least-squares regression of {@code x[j]}
	 * on the basis columns, written as a formula.
	 */
	private static String formula(double[][] x, int j,
			List<Integer> cols, List<String> covs) {
		// Builds the normal equations XᵀX c = Xᵀx_j over the basis columns, with the intercept as
		// a column of ones, and solves them for the combination's coefficients.
		int p = cols.size();
		int n = x.length;
		double[][] a = new double[p][p];
		double[] b = new double[p];
		for (int r = 0; r < n; r++) {
			for (int s = 0; s < p; s++) {
				double xs = cols.get(s) < 0 ? 1.0 : x[r][cols.get(s)];
				b[s] += xs * x[r][j];
				for (int t = 0; t < p; t++) {
					a[s][t] += xs * (cols.get(t) < 0 ? 1.0
							: x[r][cols.get(t)]);
				}
			}
		}
		double[] c = solve(a, b);
		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < p; s++) {
			// Coefficients under 1e-9 are dropped. If solve returns null, every term is skipped
			// and the formula reads "0".
			if (c == null || Math.abs(c[s]) < 1.0e-9) {
				continue;
			}
			double v = c[s];
			// The intercept term prints as a bare number, a coefficient of ±1 prints with no
			// factor, and others print as "v × name". For example, the coefficients 2, 1 and −0.5
			// give "2 + x1 − 0.5 × x2".
			String term = cols.get(s) < 0 ? num(Math.abs(v))
					: (Math.abs(Math.abs(v) - 1.0) < 1.0e-9 ? ""
					: num(Math.abs(v)) + " × ")
					+ covs.get(cols.get(s));
			// Only the first term carries a bare minus sign; later terms are joined with a spaced
			// " + " or " − ".
			sb.append(sb.length() == 0 ? (v < 0 ? "−" : "")
					: (v < 0 ? " − " : " + ")).append(term);
		}
		return sb.length() == 0 ? "0" : sb.toString();
	}

	private static String theirs(List<Integer> cols, List<String> covs) {
		List<String> names = new ArrayList<>();
		for (int c : cols) {
			names.add(c < 0 ? "the intercept" : "`" + covs.get(c) + "`");
		}
		// Builds a possessive list. For example, [−1, 0] with first covariate a gives "the
		// intercept and `a`'s"; three names are joined as "x, y and z's".
		return names.size() == 1 ? names.get(0) + "'s"
				: String.join(", ", names.subList(0, names.size() - 1))
				+ " and " + names.get(names.size() - 1) + "'s";
	}

	/**
	 * Pairwise correlation and variance inflation of the standardised
	 * covariates that survived the dependence check.
	 */
	static void collinearity(double[][] x, List<String> covs,
			boolean[] usable, List<JSONObject> out) {
		int n = x.length;
		int q = covs.size();
		List<Integer> idx = new ArrayList<>();
		for (int j = 0; j < q; j++) {
			if (usable[j]) {
				idx.add(j);
			}
		}
		// Correlation needs at least two usable covariates and three rows.
		if (idx.size() < 2 || n < 3) {
			return;
		}
		double[][] z = new double[n][idx.size()];
		for (int s = 0; s < idx.size(); s++) {
			int j = idx.get(s);
			double m = 0.0;
			for (int r = 0; r < n; r++) {
				m += x[r][j];
			}
			m /= n;
			double ss = 0.0;
			for (int r = 0; r < n; r++) {
				ss += (x[r][j] - m) * (x[r][j] - m);
			}
			// Population standard deviation, dividing by n. It is non-zero because constant
			// columns were already marked unusable.
			double sd = Math.sqrt(ss / n);
			for (int r = 0; r < n; r++) {
				z[r][s] = (x[r][j] - m) / sd;
			}
		}
		int p = idx.size();
		double[][] corr = new double[p][p];
		for (int s = 0; s < p; s++) {
			for (int t = 0; t < p; t++) {
				double c = 0.0;
				for (int r = 0; r < n; r++) {
					c += z[r][s] * z[r][t];
				}
				// Because the columns are standardised, z'z/n is the correlation matrix, with ones
				// on the diagonal.
				corr[s][t] = c / n;
			}
		}
		boolean[] named = new boolean[p];
		for (int s = 0; s < p; s++) {
			for (int t = s + 1; t < p; t++) {
				if (Math.abs(corr[s][t]) > HIGH_CORRELATION) {
					// Covariates already named in a pair are skipped by the variance-inflation
					// note below, so each covariate gets at most one note from this method.
					named[s] = named[t] = true;
					add(out, "note", "`" + covs.get(idx.get(s)) + "` and "
							+ "`" + covs.get(idx.get(t)) + "` move together "
							+ "(correlation " + num2(corr[s][t])
							+ "): their separate effects are poorly "
							+ "determined and their coefficients will be "
							+ "wide and tied to each other. Consider "
							+ "Ridge, or keep one of them.");
				}
			}
		}
		if (p < 3) {
			// With two there is no "rest", so the diagonal is only a rewrite
			// of the correlation judged a line up.
			return;
		}
		// Each diagonal entry of the inverse correlation matrix equals 1/(1 − R²), where R² is
		// from regressing that covariate on the rest. For example, R² = 0.95 gives 20, which is
		// above the threshold. A singular matrix gives null, and then no inflation notes are
		// added.
		double[][] inv = invert(corr);
		if (inv == null) {
			return;
		}
		for (int s = 0; s < p; s++) {
			if (named[s] || inv[s][s] <= HIGH_VIF) {
				continue;
			}
			add(out, "note", "`" + covs.get(idx.get(s)) + "` is almost "
					+ "determined by the other covariates together "
					+ "(variance inflation " + num2(inv[s][s]) + "): its "
					+ "coefficient is poorly determined. Consider Ridge.");
		}
	}

	private static void binaryChecks(double[][] x, List<String> covs,
			boolean[] usable, boolean intercept, double[] y, double[] m,
			double succ, double fail, String succNoun, String failNoun,
			int perSet, List<JSONObject> out, String category) {
		// category is null for Bernoulli and binomial outcomes; for a categorical model it names
		// the category whose pairwise outcome is checked, and the wording changes to match.
		String whose = category == null ? "the coefficients"
				: "the coefficients of `" + category + "`";
		String succWord = pluralWord(succNoun);
		String failWord = pluralWord(failNoun);
		// With no successes or no failures, only this warning is given, and the
		// events-per-coefficient and separation checks are skipped.
		if (succ == 0.0 || fail == 0.0) {
			add(out, "warning", "There are no "
					+ (succ == 0 ? succWord : failWord)
					+ ", so " + whose + " are pushed towards infinity "
					+ "and held only by the prior. The data cannot "
					+ "estimate them.");
			return;
		}
		// Few events per coefficient.
		double events = Math.min(succ, fail);
		// For example, perSet 4 gives a threshold of 40, so 12 successes against 88 failures note
		// "Only 12 successes for 4 coefficients". The noun is the one for the smaller class.
		if (events < EVENTS_PER_COEFFICIENT * perSet) {
			add(out, "note", "Only " + plural(events,
					succ <= fail ? succNoun : failNoun) + " for "
					+ plural(perSet, "coefficient")
					+ (category == null ? "" : " of `" + category + "`")
					+ " (fewer than " + EVENTS_PER_COEFFICIENT
					+ " per coefficient): " + whose + " lean on the prior "
					+ "and will be wide. Consider Ridge, or fewer "
					+ "covariates.");
		}
		// Complete or quasi-complete separation by a single covariate:
		// successes on one side of a value and failures on the other, with
		// at most ties at that value.
		int n = x.length;
		// For each usable covariate, records the ranges of the values where successes and failures
		// occur. A binomial row with both successes and failures enters both ranges, so it can
		// never be on one side only.
		for (int j = 0; j < covs.size(); j++) {
			if (!usable[j]) {
				continue;
			}
			double maxS = Double.NEGATIVE_INFINITY;
			double minS = Double.POSITIVE_INFINITY;
			double maxF = Double.NEGATIVE_INFINITY;
			double minF = Double.POSITIVE_INFINITY;
			for (int r = 0; r < n; r++) {
				if (m[r] == 0.0) {
					continue;
				}
				if (y[r] > 0.0) {
					maxS = Math.max(maxS, x[r][j]);
					minS = Math.min(minS, x[r][j]);
				}
				if (m[r] - y[r] > 0.0) {
					maxF = Math.max(maxF, x[r][j]);
					minF = Math.min(minF, x[r][j]);
				}
			}
			String side = null;
			if (maxF < minS) {
				side = "every " + succNoun + " has `" + covs.get(j)
						+ "` of " + num(minS) + " or more, every "
						+ failNoun + " " + num(maxF) + " or less";
			} else if (maxS < minF) {
				side = "every " + succNoun + " has `" + covs.get(j)
						+ "` of " + num(maxS) + " or less, every "
						+ failNoun + " " + num(minF) + " or more";
			} else if (maxF <= minS || maxS <= minF) {
				side = "`" + covs.get(j) + "` splits " + succWord
						+ " from " + failWord + " except for ties at "
						+ "one value";
			}
			if (side != null) {
				add(out, "warning", "Separation: " + side + ". The data "
						+ "push `" + covs.get(j) + "`'s coefficient"
						+ (category == null ? "" : " for `" + category + "`")
						+ " towards infinity, so its value is held only by "
						+ "the prior: the predicted chances are sound, the "
						+ "coefficient is not. Choose Ridge or LASSO, or a "
						+ "tighter prior.");
				// Only the first separating covariate is reported, and the combination check is
				// skipped once one is found.
				return;
			}
		}
		// A combination that splits the classes exactly, with no single
		// covariate doing it alone.
		if (separatedByCombination(x, usable, intercept, y, m)) {
			add(out, "warning", "Separation: a combination of the "
					+ "covariates splits " + succWord + " from "
					+ failWord + " exactly. The data push " + whose
					+ " towards infinity, so their values are held "
					+ "only by the prior. Choose Ridge or LASSO, or a "
					+ "tighter prior.");
		}
	}

	/** Plural of a noun: "es" after a final s, otherwise "s". */
	private static String pluralWord(String noun) {
		// For example, "success" becomes "successes" and "`b` row" becomes "`b` rows".
		return noun + (noun.endsWith("s") ? "es" : "s");
	}

	/**
	 * Looks for a linear combination of the usable covariates that separates
	 * successes from failures: a logistic fit by Newton steps on standardised
	 * columns, from zero, that does not converge and drives the linear
	 * predictor beyond 15 somewhere in the data.
	 */
	static boolean separatedByCombination(double[][] x, boolean[] usable,
			boolean intercept, double[] y, double[] m) {
		int n = x.length;
		List<Integer> idx = new ArrayList<>();
		for (int j = 0; j < usable.length; j++) {
			if (usable[j]) {
				idx.add(j);
			}
		}
		// With neither usable covariates nor an intercept, there is nothing to fit.
		int p = idx.size() + (intercept ? 1 : 0);
		if (p == 0) {
			return false;
		}
		double[][] d = new double[n][p];
		for (int s = 0; s < idx.size(); s++) {
			int j = idx.get(s);
			double mu = 0.0;
			for (int r = 0; r < n; r++) {
				mu += x[r][j];
			}
			mu /= n;
			double ss = 0.0;
			for (int r = 0; r < n; r++) {
				ss += (x[r][j] - mu) * (x[r][j] - mu);
			}
			// Non-zero because only non-constant columns are usable. Standardising puts every
			// coefficient on a comparable scale for the step-size test.
			double sd = Math.sqrt(ss / n);
			for (int r = 0; r < n; r++) {
				d[r][s + (intercept ? 1 : 0)] = (x[r][j] - mu) / sd;
			}
		}
		if (intercept) {
			for (int r = 0; r < n; r++) {
				d[r][0] = 1.0;
			}
		}
		double[] beta = new double[p];
		// Up to 40 Newton–Raphson steps, starting from beta = 0, where every fitted chance is 0.5.
		// The gradient is Xᵀ(y − m·p) and the Hessian is XᵀWX with weights w = m·p(1−p). Rows with
		// m = 0 add nothing.
		for (int it = 0; it < 40; it++) {
			double[] g = new double[p];
			double[][] h = new double[p][p];
			for (int r = 0; r < n; r++) {
				if (m[r] == 0.0) {
					continue;
				}
				double eta = 0.0;
				for (int s = 0; s < p; s++) {
					eta += d[r][s] * beta[s];
				}
				double pr = 1.0 / (1.0 + Math.exp(-eta));
				double w = m[r] * pr * (1.0 - pr);
				for (int s = 0; s < p; s++) {
					g[s] += d[r][s] * (y[r] - m[r] * pr);
					for (int t = 0; t < p; t++) {
						h[s][t] += w * d[r][s] * d[r][t];
					}
				}
			}
			for (int s = 0; s < p; s++) {
				// A tiny ridge on the diagonal keeps the Hessian solvable when the weights
				// underflow to zero as the fitted chances reach 0 or 1.
				h[s][s] += 1.0e-9;
			}
			double[] step = solve(h, g);
			if (step == null) {
				// If the Hessian is still singular, the loop stops and the size of the linear
				// predictor decides.
				break;
			}
			double size = 0.0;
			for (int s = 0; s < p; s++) {
				beta[s] += step[s];
				size = Math.max(size, Math.abs(step[s]));
			}
			if (size < 1.0e-8) {
				// converged: no separation
				return false;
			}
		}
		// Reached after 40 steps without convergence, or after a singular step. The linear
		// predictor is taken over every row.
		double maxEta = 0.0;
		for (int r = 0; r < n; r++) {
			double eta = 0.0;
			for (int s = 0; s < p; s++) {
				eta += d[r][s] * beta[s];
			}
			maxEta = Math.max(maxEta, Math.abs(eta));
		}
		// The fitted probability at the edge of the data is effectively 0 or
		// 1: the coefficients are running off to infinity.
		return maxEta > 15.0;
	}

	// ---- Beta-Binomial --------------------------------------------------------

	static void betaBinomial(JSONObject spec, List<JSONObject> out) {
		JSONArray rows = spec.optJSONArray("rows");
		if (rows == null) {
			return;
		}
		// Pooling defaults to "shared" and the prior treatment to "fixed", so both must be set for
		// the few-groups note.
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));

		// Each row is one group here, so the row count is the group count.
		if (perGroup && learned && rows.length() < FEW_GROUPS) {
			add(out, "note", "With " + plural(rows.length(), "group") + ", the spread "
					+ "between groups (how much each group is pulled towards the "
					+ "average) is learned from very little and rests mostly on its "
					+ "prior. Check that prior, or treat the groups as sharing one p.");
		}
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			// Rows with an nBound are not checked for trials.
			JSONObject nb = r.optJSONObject("nBound");
			// A row with no trial count, or a trial count of zero, gets the note; the wording
			// depends on the pooling and the prior treatment.
			if (nb == null && r.optDouble("n", 0.0) == 0.0) {
				add(out, "note", "Group `" + r.opt("group") + "` has no trials, so its "
						+ "p is " + (perGroup
						? (learned ? "the population's, learned from the other groups." : "the prior.")
						: "not informed by it."));
			}
		}
	}

	// ---- Event rate -----------------------------------------------------------

	static void eventRate(JSONObject spec, List<JSONObject> out) {
		JSONArray rows = spec.optJSONArray("rows");
		if (rows == null) {
			return;
		}
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));

		// Events with no exposure are contradictory, not an empty group.
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			double t = r.optDouble("exposure", 0.0);
			double x = r.optDouble("events", 0.0);
			if (t <= 0.0 && x > 0.0) {
				add(out, "warning", "A record of group `" + r.opt("group") + "` has "
						+ plural((int) x, "event") + " but no exposure: events cannot "
						+ "happen over no exposure, so the calculation fails. Give it "
						+ "its exposure.");
			}
		}

		// Events and exposure summed per group.
		java.util.LinkedHashMap<String, double[]> byGroup = new java.util.LinkedHashMap<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			double t = r.optDouble("exposure", 0.0);
			double x = r.optDouble("events", 0.0);
			double[] s = byGroup.computeIfAbsent(String.valueOf(r.opt("group")), k -> new double[2]);
			s[0] += x;
			s[1] += t;
		}

		if (perGroup && learned && byGroup.size() < FEW_GROUPS) {
			add(out, "note", "With " + plural(byGroup.size(), "group") + ", the "
					+ "spread between groups (how much each group is pulled towards "
					+ "the average) is learned from very little and rests mostly "
					+ "on its prior. Check that prior, or treat the groups as "
					+ "sharing one rate.");
		}
		for (java.util.Map.Entry<String, double[]> e : byGroup.entrySet()) {
			// The note uses the group's total exposure, so a group is noted only when all its
			// records together have none.
			if (e.getValue()[1] <= 0.0) {
				add(out, "note", "Group `" + e.getKey() + "` has no exposure, so its "
						+ "rate is " + (perGroup
						? (learned ? "the population's, learned from the other groups." : "the prior.")
						: "not informed by it."));
			}
		}
	}

	/**
	 * Lifetimes must be above 0. Any family other than the exponential has a
	 * shape or spread that few failures barely inform, and a group with no
	 * failures only says its life is long or its rate low.
	 */
	static void lifetime(JSONObject spec, List<JSONObject> out) {
		JSONArray rows = spec.optJSONArray("rows");
		if (rows == null) {
			return;
		}
		String fam = spec.optString("family", "exponential").toLowerCase();
		// Any family other than "exponential", lognormal included, is treated as having a shape or
		// spread parameter.
		boolean weibull = !"exponential".equals(fam);
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));

		java.util.LinkedHashMap<String, int[]> byGroup = new java.util.LinkedHashMap<>();
		int failures = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			// A missing or non-numeric time counts as not above 0.
			if (!(r.optDouble("time", 0.0) > 0.0)) {
				add(out, "warning", "A unit of group `" + r.opt("group") + "` has a time of "
						+ String.valueOf(r.opt("time")) + ": a lifetime must be above 0. "
						+ "Remove it, or give its time.");
			}
			// c[0] counts the units in a group and c[1] counts its failures.
			int[] c = byGroup.computeIfAbsent(String.valueOf(r.opt("group")), k -> new int[2]);
			c[0]++;
			// A unit without "survived" counts as a failure.
			if (!r.optBoolean("survived", false)) {
				c[1]++;
				failures++;
			}
		}

		if (perGroup && learned && byGroup.size() < FEW_GROUPS) {
			add(out, "note", "With " + plural(byGroup.size(), "group") + ", the spread between groups is learned from very little and rests mostly on its prior. Check that prior, or treat the groups as one.");
		}
		// Applies only to families with a shape or spread; for example, 2 failures under lognormal
		// warn about σ.
		if (weibull && failures < 3) {
			add(out, "warning", "Only " + plural(failures, "failure") + " in all: the "
					+ ("lognormal".equals(fam)
					? "spread of log life σ" : "shape k (whether the failure rate rises or falls with age)")
					+ " is barely learned and rests on its prior. The exponential family (a constant rate) needs fewer.");
		}
		for (java.util.Map.Entry<String, int[]> e : byGroup.entrySet()) {
			if (e.getValue()[1] == 0) {
				add(out, "note", "Group `" + e.getKey() + "` has no failures (all "
						+ plural(e.getValue()[0], "unit") + " survived): its data say only that "
						+ (weibull ? "its life is long" : "its failure rate is low") + ", so "
						+ (perGroup && learned ? "the population and its prior" : "the prior") + " shape how long.");
			}
		}
	}

	/**
	 * Values outside the family's support make the calculation fail; few
	 * values leave a spread or shape, a mixture's classes or a group's
	 * parameter to the prior.
	 */
	static void distributionFit(JSONObject spec, List<JSONObject> out) {
		JSONArray rows = spec.optJSONArray("rows");
		if (rows == null) {
			return;
		}
		String fam = spec.optString("family", "normal").toLowerCase();
		// DistributionFitBuilder.support gives the family's support; the four values tested below
		// are "positive", "unit", "count" and "count1".
		String sup = DistributionFitBuilder.support(fam);
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));

		LinkedHashMap<String, Integer> byGroup = new LinkedHashMap<>();
		int outside = 0;
		int n = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			byGroup.merge(String.valueOf(r.opt("group")), 1, Integer::sum);
			n++;
			// Only rows with a value are checked against the support.
			if (r.has("value")) {
				double v = r.optDouble("value", Double.NaN);
				// Negated comparisons make a NaN or non-numeric value fall outside every one of
				// these supports. "unit" is the open interval (0, 1), and both count supports
				// require whole numbers. For any other support no value counts as outside.
				if (("positive".equals(sup) && !(v > 0.0))
						|| ("unit".equals(sup) && (!(v > 0.0) || !(v < 1.0)))
						|| ("count".equals(sup) && (!(v >= 0.0) || v != Math.rint(v)))
						|| ("count1".equals(sup) && (!(v >= 1.0) || v != Math.rint(v)))) {
					outside++;
				}
			}
		}

		if (outside > 0) {
			// outside > 0 can only come from one of the four supports, so the final branch of this
			// text describes "count1".
			add(out, "warning", plural(outside, "value") + (outside == 1 ? " lies" : " lie")
					+ " outside what this family allows ("
					+ ("positive".equals(sup) ? "values above 0" : "unit".equals(sup) ? "values between 0 and 1"
					: "count".equals(sup) ? "whole numbers, 0 or more" : "whole numbers, 1 or more")
					+ "): the calculation will fail. Remove " + (outside == 1 ? "it" : "them")
					+ ", or choose another family.");
		}
		if (perGroup && learned && byGroup.size() < FEW_GROUPS) {
			add(out, "note", "With " + plural(byGroup.size(), "group") + ", the spread between groups is learned from very little and rests mostly on its prior. Check that prior, or treat the groups as one.");
		}
		// n counts every row, including rows without a value, and the check applies only to
		// families for which nuisanceKey returns a key.
		if (DistributionFitBuilder.nuisanceKey(fam) != null && n < 3) {
			add(out, "warning", "Only " + plural(n, "value") + " in all: the family's spread or shape is barely learned and rests on its prior.");
		}
		if ("normalmix".equals(fam)) {
			int k = DistributionFitBuilder.classes(spec);
			if (byGroup.size() > 1) {
				add(out, "note", "A mixture pools the groups: their values are one set, and the classes are found in it.");
			}
			// At least five values per class: for example, 3 classes need 15 values.
			if (n < 5 * k) {
				add(out, "warning", "Only " + plural(n, "value") + " for " + k + " classes: a class may hold too few values to be learned, and the means and shares rest on their priors.");
			}
			// A mixture pools its groups, so the single-value group notes below do not apply to
			// it.
			return;
		}
		for (java.util.Map.Entry<String, Integer> e : byGroup.entrySet()) {
			if (perGroup && e.getValue() == 1) {
				add(out, "note", "Group `" + e.getKey() + "` has one value: " + (learned ? "it leans on the population." : "its parameter rests mostly on the prior."));
			}
		}
	}

	/**
	 * A system needs a test time above zero and its failures inside the test;
	 * unless growth is turned off, fewer than three failures in all leave the
	 * growth shape to its prior.
	 */
	static void reliabilityGrowth(JSONObject spec, List<JSONObject> out) {
		JSONArray systems = spec.optJSONArray("systems");
		if (systems == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < systems.length(); i++) {
			JSONObject s = systems.getJSONObject(i);
			double T = s.optDouble("testTime", 0.0);
			JSONArray f = s.optJSONArray("failures");
			int n = f == null ? 0 : f.length();
			total += n;
			// A missing, zero or NaN test time warns, and that system's failure times are not
			// checked. Its failures still add to the total.
			if (!(T > 0.0)) {
				add(out, "warning", "System `" + s.opt("group") + "` has no test time: give the total time it was tested for.");
			} else if (f != null) {
				for (int j = 0; j < n; j++) {
					double t = f.optDouble(j);
					// Failure times must lie in (0, T]. Only the first one outside is reported for
					// each system.
					if (!(t > 0.0) || !(t <= T)) {
						add(out, "warning", "System `" + s.opt("group") + "` has a failure at "
								+ String.valueOf(f.opt(j)) + ", outside its test (0 to " + T + "].");
						break;
					}
				}
			}
		}
		// Growth is modelled unless "noGrowth" is true, and then fewer than 3 failures across all
		// systems warn.
		if (!spec.optBoolean("noGrowth", false) && total < 3) {
			add(out, "warning", "Only " + plural(total, "failure") + " in all: the growth shape β is barely learned and rests on its prior.");
		}
	}

	static void normal(JSONObject spec, List<JSONObject> out) {
		JSONArray rows = spec.optJSONArray("rows");
		if (rows == null) {
			return;
		}
		// The defaults are the reverse of the other checkers: any pooling other than "shared"
		// counts as per group, and any prior treatment other than "fixed" counts as learned.
		boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
		boolean learned = !"fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned"));
		String withinVar = spec.optString("withinVar", "known");

		// Few groups leave the spread between groups to its prior.
		if (perGroup && learned && rows.length() < FEW_GROUPS) {
			add(out, "note", "With " + plural(rows.length(), "group") + ", the spread "
					+ "between groups τ (how much each group is pulled towards the "
					+ "average) is learned from very little and rests mostly on its "
					+ "prior. Check that prior, or treat the groups as sharing one mean.");
		}

		if ("known".equalsIgnoreCase(withinVar)) {
			// Known within-group spread: a standard error of 0 (or none)
			// takes the estimate as exact and fixes the group's mean.
			for (int i = 0; i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				// A missing "se" is read as 0 and warns the same way.
				if (r.optDouble("se", 0.0) <= 0.0) {
					add(out, "warning", "Group `" + r.opt("group") + "` has a standard "
							+ "error of 0: its estimate is taken as exact, which fixes "
							+ "its mean. Give it a positive standard error.");
				}
			}
			// With a known within-group spread, the value-count checks below do not apply.
			return;
		}

		// Unknown within-group spread: σ is learned only from groups with two
		// or more values, per group or in common.
		int withSpread = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			JSONArray v = r.optJSONArray("values");
			int n = v == null ? 0 : v.length();
			if (n >= 2) {
				withSpread++;
			}
			// With a separate σ for each group, a group with fewer than two values warns on its
			// own. Any other withinVar value is treated as one common σ.
			if ("perGroup".equalsIgnoreCase(withinVar) && n < 2) {
				add(out, "warning", "Group `" + r.opt("group") + "` has "
						+ (n == 0 ? "no values" : "one value") + ", so its own spread "
						+ "σ is the prior alone. Give it more values, or use one "
						+ "common σ.");
			}
		}
		// The check for any rows avoids a warning when the row list is empty.
		if (!"perGroup".equalsIgnoreCase(withinVar) && withSpread == 0 && rows.length() > 0) {
			// Shared sigma with no group of two or more values: sigma rests on
			// the prior alone.
			add(out, "warning", "No group has two or more values, so the common spread "
					+ "σ is the prior alone. Add repeated values.");
		}
	}

	// ---- Linear algebra and number formatting ------------------------------------

	private static double dot(double[] a, double[] b) {
		double s = 0.0;
		for (int i = 0; i < a.length; i++) {
			s += a[i] * b[i];
		}
		return s;
	}

	/** Gaussian elimination with partial pivoting; null when singular. */
	static double[] solve(double[][] a0, double[] b0) {
		// Works on copies, so the caller's matrix and vector are left unchanged; invert depends on
		// this when it reuses the same matrix for each column.
		int p = b0.length;
		double[][] a = new double[p][];
		for (int i = 0; i < p; i++) {
			a[i] = a0[i].clone();
		}
		double[] b = b0.clone();
		for (int c = 0; c < p; c++) {
			int piv = c;
			for (int r = c + 1; r < p; r++) {
				if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
					piv = r;
				}
			}
			// An absolute pivot threshold: a best remaining pivot under 1e-12 in magnitude means
			// singular, and the result is null.
			if (Math.abs(a[piv][c]) < 1.0e-12) {
				return null;
			}
			double[] t = a[c];
			a[c] = a[piv];
			a[piv] = t;
			double tb = b[c];
			b[c] = b[piv];
			b[piv] = tb;
			for (int r = c + 1; r < p; r++) {
				double f = a[r][c] / a[c][c];
				for (int k = c; k < p; k++) {
					a[r][k] -= f * a[c][k];
				}
				b[r] -= f * b[c];
			}
		}
		double[] xs = new double[p];
		// Back substitution on the upper-triangular system left by the elimination.
		for (int r = p - 1; r >= 0; r--) {
			double s = b[r];
			for (int k = r + 1; k < p; k++) {
				s -= a[r][k] * xs[k];
			}
			xs[r] = s / a[r][r];
		}
		return xs;
	}

	private static double[][] invert(double[][] a) {
		int p = a.length;
		double[][] inv = new double[p][p];
		// Solves one system per unit vector, so column c of the result is A⁻¹e_c. A singular
		// matrix makes the whole inverse null.
		for (int c = 0; c < p; c++) {
			double[] e = new double[p];
			e[c] = 1.0;
			double[] col = solve(a, e);
			if (col == null) {
				return null;
			}
			for (int r = 0; r < p; r++) {
				inv[r][c] = col[r];
			}
		}
		return inv;
	}

	/** Whole numbers as integers, anything else to three significant figures. */
	private static String num(double v) {
		// Whole numbers under 1e15 print without a decimal point, so 3.0 prints as "3".
		if (v == Math.rint(v) && Math.abs(v) < 1.0e15) {
			return Long.toString((long) v);
		}
		// Otherwise the value is rounded to three significant figures and trailing zeros are
		// stripped; for example, 0.33333 becomes "0.333" and 2.50 becomes "2.5".
		return new java.math.BigDecimal(v).round(new java.math.MathContext(3))
				.stripTrailingZeros().toPlainString();
	}

	private static String num2(double v) {
		// Two significant figures, plain notation: 0.934 becomes "0.93" and 12.7 becomes "13".
		return new java.math.BigDecimal(v).round(new java.math.MathContext(2))
				.stripTrailingZeros().toPlainString();
	}

	private static String plural(double n, String word) {
		// Singular only for exactly 1. For example, 0 gives "0 failures" and 2 of "success" gives
		// "2 successes".
		return num(n) + " " + word + (n == 1 ? "" : (word.endsWith("s") ? "es" : "s"));
	}
}
