package uk.co.weltevik.minerva.model.hypothesis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.particle.ForwardSampler;

/**
 * The exact posterior predictive law of the exchangeable submodels the
 * hypothesis suite closes, the ground truth the numeric posterior predictive is
 * checked against. Each gives the predictive moments together with
 * P(Y &lt; y) and P(Y = y) at an observed value under the conjugate posterior.
 */
final class ExactPredictive {

	private ExactPredictive() {
	}

	/**
	 * The predictive moments and below-equal pair at one observed value, plus
	 * whether the law is closed-form ground truth ({@code closedForm}, from the
	 * exchangeable submodel) or pooled over named-family particles.
	 */
	static final class Pred {
		final double mean;
		final double var;
		final double below;
		final double equal;
		final boolean closedForm;

		Pred(double mean, double var, double below, double equal, boolean closedForm) {
			this.mean = mean;
			this.var = var;
			this.below = below;
			this.equal = equal;
			this.closedForm = closedForm;
		}

		/** The two-sided predictive tail area, {@code max(0, min(1, 2*min(F, 1-F)))}. */
		double tail() {
			// Mid-distribution PIT: half the point mass at y counts as below, so a discrete
			// observation at the median gives 0.5 and a tail of 1. Example: below 0.4, equal 0.2
			// gives pit 0.5 and tail 1.0.
			double pit = below + 0.5 * equal;
			// The clamp keeps rounding drift in a pooled below+equal from giving a tail outside
			// [0,1].
			return Math.max(0.0, Math.min(1.0, 2.0 * Math.min(pit, 1.0 - pit)));
		}
	}

	// ---- closed-form ground truth ------------------------------------------

	/**
	 * The closed-form predictive for node {@code key} of an exchangeable
	 * construct, or {@code null} when the construct has no closed form here or
	 * the spec cannot be read. The exchangeable submodels give exact
	 * Beta-/Normal-/Gamma-mixed predictives.
	 */
	static Pred closedForm(String construct, JSONObject spec, String key, double y) {
		if (spec == null || key == null) {
			return null;
		}
		try {
			if ("betaBinomial".equalsIgnoreCase(construct)) {
				return betaBinomial(spec, key, y);
			} else if ("eventRate".equalsIgnoreCase(construct)) {
				return eventRate(spec, key, y);
			} else if ("lifetime".equalsIgnoreCase(construct)) {
				return lifetime(spec, key, y);
			} else if ("normal".equalsIgnoreCase(construct)) {
				return normal(spec, key, y);
			} else if ("dirichletMultinomial".equalsIgnoreCase(construct) || "multinomial".equalsIgnoreCase(construct)) {
				return shares(spec, key, y);
			}
			return null;
		} catch (RuntimeException stranded) {
			return null;
		}
	}

	/** Beta posterior predictive, pooled over rows or per group: P(Y=k) = C(n,k) B(k+a_g, n-k+b_g)/B(a_g,b_g). */
	private static Pred betaBinomial(JSONObject spec, String key, double y) {
		// The evidence call also validates the spec; NaN there means the construct is unreadable,
		// so no predictive is offered.
		if (Double.isNaN(ExactEvidence.betaBinomial(spec))) {
			return null;
		}
		double[] ab = HypothesisTests.betaPrior(spec);
		JSONArray rows = spec.getJSONArray("rows");
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean compact = spec.optBoolean("compact", true);
		double sx = 0.0;
		double sn = 0.0;
		for (int i = 0; i < rows.length(); i++) {
			sx += rows.getJSONObject(i).getDouble("x");
			sn += rows.getJSONObject(i).getDouble("n");
		}
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			String g = ExactEvidence.key(r);
			double n = r.getDouble("n");
			double x = r.getDouble("x");
			// Shared pooling updates every group with the grand totals, so all groups get the same
			// posterior. Per-group pooling uses only that row's x and n-x.
			double a = ab[0] + (perGroup ? x : sx);
			double b = ab[1] + (perGroup ? n - x : sn - sx);
			// Compact nodes carry the row's binomial count, so the predictive is over n trials.
			// Expanded nodes are single Bernoulli draws, so n is 1.
			if (compact && key.equals("x_" + g)) {
				return betaBinomialPred((int) n, a, b, y);
			} else if (!compact && key.startsWith("y_" + g + "_")) {
				return betaBinomialPred(1, a, b, y);
			}
		}
		return null;
	}

	/** Gamma-rate posterior predictive pooled over rows or per group, the negative-binomial mixture. */
	private static Pred eventRate(JSONObject spec, String key, double y) {
		if (Double.isNaN(ExactEvidence.eventRate(spec))) {
			return null;
		}
		double mu = spec.optDouble("mean", 1.0);
		double k = spec.optDouble("strength", 1.0);
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean compact = spec.optBoolean("compact", true);
		Map<String, List<JSONObject>> g = ExactEvidence.byGroup(spec.getJSONArray("rows"));
		// per-group (counts, exposure) sums and the per-node exposure
		Map<String, double[]> per = new HashMap<>();
		Map<String, Double> nodeT = new HashMap<>();
		Map<String, String> nodeGroup = new HashMap<>();
		double sx = 0.0;
		double st = 0.0;
		for (Map.Entry<String, List<JSONObject>> e : g.entrySet()) {
			// Node keys use the group name with whitespace runs turned into underscores. The per
			// map stays keyed by the raw group name, which nodeGroup maps back to.
			String gk = e.getKey().replaceAll("\\s+", "_");
			double[] u = new double[2];
			if (compact) {
				double ev = 0.0;
				double ex = 0.0;
				for (JSONObject rec : e.getValue()) {
					ev += rec.optDouble("events", 0.0);
					ex += rec.optDouble("exposure", 0.0);
				}
				// Exposure is rounded to six significant figures before use, so the node's
				// exposure and the posterior sums use the same rounded values.
				double t = ExactEvidence.sig6(ex);
				u[0] += ev;
				u[1] += t;
				nodeT.put("x_" + gk, t);
				nodeGroup.put("x_" + gk, e.getKey());
			} else {
				for (int i = 0; i < e.getValue().size(); i++) {
					JSONObject rec = e.getValue().get(i);
					double t = ExactEvidence.sig6(rec.optDouble("exposure", 0.0));
					u[0] += rec.optDouble("events", 0.0);
					u[1] += t;
					// Expanded nodes are numbered from 1 within each group, in the order byGroup
					// returns them.
					nodeT.put("x_" + gk + "_" + (i + 1), t);
					nodeGroup.put("x_" + gk + "_" + (i + 1), e.getKey());
				}
			}
			per.put(e.getKey(), u);
			sx += u[0];
			st += u[1];
		}
		if (!nodeT.containsKey(key)) {
			return null;
		}
		// The posterior is Gamma(k + events, k/mu + exposure): mu is the prior mean rate and k its
		// shape. Example: mean 2, strength 4, 10 events over exposure 5 gives Gamma(14, 7).
		double[] u = perGroup ? per.get(nodeGroup.get(key)) : new double[] { sx, st };
		return negBinPred(k + u[0], k / mu + u[1], nodeT.get(key), y);
	}

	/** Gamma-rate posterior predictive for survival: summary (negative binomial) or exact rows. */
	private static Pred lifetime(JSONObject spec, String key, double y) {
		if (Double.isNaN(ExactEvidence.lifetime(spec))) {
			return null;
		}
		double mu = spec.optDouble("mean", 1.0);
		double k = spec.optDouble("strength", 1.0);
		boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
		boolean summary = spec.optBoolean("compact", false);
		Map<String, List<JSONObject>> g = ExactEvidence.byGroup(spec.getJSONArray("rows"));
		Map<String, double[]> per = new HashMap<>();
		double sx = 0.0;
		double st = 0.0;
		String group = null;
		double nodeT = Double.NaN;
		for (Map.Entry<String, List<JSONObject>> e : g.entrySet()) {
			String gk = e.getKey().replaceAll("\\s+", "_");
			double fails = 0.0;
			double ttt = 0.0;
			for (JSONObject u : e.getValue()) {
				if (!u.optBoolean("survived", false)) {
					fails += 1.0;
				}
				// In summary mode the raw times are summed and the total is rounded once. In row
				// mode each time is rounded before summing.
				ttt += summary ? u.optDouble("time", 0.0) : ExactEvidence.sig6(u.optDouble("time", 0.0));
			}
			if (summary) {
				ttt = ExactEvidence.sig6(ttt);
			}
			per.put(e.getKey(), new double[] { fails, ttt });
			sx += fails;
			st += ttt;
			if (summary && key.equals("x_" + gk)) {
				group = e.getKey();
				nodeT = ttt;
			}
			// Row keys only pick out the group. Every row in a group shares one Lomax predictive,
			// so the key's row index is not used.
			if (!summary && key.startsWith("t_" + gk + "_")) {
				group = e.getKey();
			}
		}
		if (group == null) {
			return null;
		}
		double[] u = perGroup ? per.get(group) : new double[] { sx, st };
		double al = k + u[0];
		double be = k / mu + u[1];
		if (summary) {
			return negBinPred(al, be, nodeT, y);
		}
		// row predictive: Lomax(al, be) CDF
		double mean = al > 1.0 ? be / (al - 1.0) : Double.NaN;
		double var = al > 2.0 ? be * be * al / ((al - 1.0) * (al - 1.0) * (al - 2.0)) : Double.NaN;
		// P(Y < y) = 1 - (be/(be+y))^al. The law is continuous, so P(Y = y) is 0.
		return new Pred(mean, var, y <= 0.0 ? 0.0 : 1.0 - Math.exp(al * Math.log(be / (be + y))), 0.0, true);
	}

	/** Normal(mu,tau^2) posterior predictive, shared or per row, with known sampling variances. */
	private static Pred normal(JSONObject spec, String key, double y) {
		if (Double.isNaN(ExactEvidence.normal(spec))) {
			return null;
		}
		double m = spec.optDouble("mean", 0.0);
		double tau = spec.optDouble("betweenSd", 1.0);
		// The default here is per-group, unlike the other constructs. Any pooling value other than
		// "shared" counts as per-group.
		boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
		JSONArray rows = spec.getJSONArray("rows");
		// grand sums (shared) and per-row known variances
		double p0 = 1.0 / (tau * tau);
		double a = m * p0;
		double w = p0;
		for (int i = 0; i < rows.length(); i++) {
			double se = rows.getJSONObject(i).getDouble("se");
			a += rows.getJSONObject(i).getDouble("estimate") / (se * se);
			w += 1.0 / (se * se);
		}
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i);
			if (!key.equals("y_" + ExactEvidence.key(r))) {
				continue;
			}
			double se = r.getDouble("se");
			double e = r.getDouble("estimate");
			// Per-group uses only this row's estimate with the prior. Shared uses the
			// precision-weighted grand posterior over all rows.
			double prec = perGroup ? p0 + 1.0 / (se * se) : w;
			double mean = perGroup ? (m * p0 + e / (se * se)) / prec : a / prec;
			// Predictive variance is the posterior variance plus this row's known sampling
			// variance.
			double v = 1.0 / prec + se * se;
			double z = (y - mean) / Math.sqrt(v);
			// The lower tail is taken from the upper-tail routine on whichever side avoids
			// computing 1 minus a value near 1.
			return new Pred(mean, v, z < 0.0 ? ClassicalTests.normalUpper(-z) : 1.0 - ClassicalTests.normalUpper(z), 0.0,
					true);
		}
		return null;
	}

	/** Dirichlet(alpha) posterior predictive: a Beta-binomial off each sequential remaining-count split. */
	private static Pred shares(JSONObject spec, String key, double y) {
		// Only the compact count form without explicit shares has a closed form here.
		if (spec.has("shares") || !spec.optBoolean("compact", true) || Double.isNaN(ExactEvidence.dirichlet(spec))) {
			return null;
		}
		org.json.JSONArray cats = spec.getJSONArray("categories");
		org.json.JSONArray counts = spec.getJSONArray("counts");
		int K = cats.length();
		Object al = spec.opt("alpha");
		double[] x = new double[K];
		double[] a = new double[K];
		double n = 0.0;
		for (int k = 0; k < K; k++) {
			x[k] = counts.getDouble(k);
			n += x[k];
			// alpha is either a per-category array, where missing entries default to 1, or one
			// scalar shared by all categories.
			a[k] = al instanceof JSONArray ? ((JSONArray) al).optDouble(k, 1.0) : spec.optDouble("alpha", 1.0);
		}
		// binary split: category k against all later categories pooled
		double remaining = n;
		// The last category is never returned, since it is fixed by the others. Each earlier
		// category is Beta-binomial over the count left after the earlier categories.
		for (int k = 0; k < K - 1; k++) {
			double restPost = 0.0;
			for (int j = k + 1; j < K; j++) {
				restPost += a[j] + x[j];
			}
			if (key.equals("x_" + categoryKey(String.valueOf(cats.opt(k)), k))) {
				return betaBinomialPred((int) remaining, a[k] + x[k], restPost, y);
			}
			// remaining is reduced by observed counts, so the trial count for category k is n
			// minus the counts of categories 0..k-1.
			remaining -= x[k];
		}
		return null;
	}

	/** The category node key for a category label at index k. */
	private static String categoryKey(String label, int k) {
		String sk = label.replaceAll("[^A-Za-z0-9_]+", "_");
		// A leading digit or an empty label gets a "c<k+1>_" prefix. Example: label "3 pack" at
		// index 0 becomes "c1_3_pack".
		if (sk.isEmpty() || Character.isDigit(sk.charAt(0))) {
			sk = "c" + (k + 1) + "_" + sk;
		}
		return sk;
	}

	/** Beta-Binomial(n, a, b) predictive: raw moments and the below/equal pair. */
	static Pred betaBinomialPred(int n, double a, double b, double y) {
		double lb = logBeta(a, b);
		double below = 0.0;
		double equal = 0.0;
		// The loop stops at y, so only P(Y < y) and the mass at floor(y) are summed; the cost is
		// O(min(n, y)).
		for (int k = 0; k <= n && k <= y; k++) {
			double pk = Math.exp(ClassicalTests.logChoose(n, k) + logBeta(k + a, n - k + b) - lb);
			if (k < y) {
				below += pk;
			} else {
				equal = pk;
			}
		}
		// For a non-integer y the last term computed is P(Y = floor(y)), which belongs in below,
		// not equal, so it is dropped here.
		if (y != Math.rint(y)) {
			equal = 0.0;
		}
		double s = a + b;
		// Mean is n*a/s and variance is n*a*b*(s+n)/(s^2(s+1)). Example: n=10, a=b=1 gives mean 5
		// and variance 10.
		return new Pred(n * a / s, n * a * b * (s + n) / (s * s * (s + 1.0)), Math.min(1.0, below), equal, true);
	}

	/** Negative-binomial predictive of a Gamma(al, be) rate at exposure t. */
	static Pred negBinPred(double al, double be, double t, double y) {
		// P(Y < y) = I_p(al, ceil(y)) with p = be/(be+t), using the negative-binomial CDF
		// identity.
		double p = be / (be + t);
		double below = y <= 0.0 ? 0.0 : ClassicalTests.incBeta(al, Math.ceil(y), p);
		double equal = y >= 0.0 && y == Math.rint(y) ? Math
				.exp(ClassicalTests.logGamma(al + y) - ClassicalTests.logGamma(al) - ClassicalTests.logGamma(y + 1.0)
						+ al * Math.log(p) + (y > 0.0 ? y * Math.log1p(-p) : 0.0))
				: 0.0;
		double mean = al * t / be;
		// The variance is mean*(1 + t/be), over-dispersed relative to Poisson by the Gamma rate
		// uncertainty.
		return new Pred(mean, mean * (1.0 + t / be), below, equal, true);
	}

	// ---- named particle families and given-family moments ------------------

	/** The accepted parameter counts of each named continuous particle family. */
	private static final Map<String, int[]> ARITY = new HashMap<>();
	static {
		for (String f : new String[] { "Normal", "LogNormal", "Gamma", "Weibull", "Uniform", "Logistic", "Laplace",
				"Pareto", "Cauchy" }) {
			ARITY.put(f, new int[] { 2 });
		}
		for (String f : new String[] { "Exponential", "Student", "ChiSquared" }) {
			ARITY.put(f, new int[] { 1 });
		}
		for (String f : new String[] { "Triangle", "GEV", "GeneralisedPareto", "ExtremeValue" }) {
			ARITY.put(f, new int[] { 3 });
		}
		ARITY.put("Beta", new int[] { 2, 4 });
		ARITY.put("TNormal", new int[] { 4 });
		ARITY.put("BetaPert", new int[] { 4 });
	}

	/**
	 * The particle predictive given a family and its parameter vectors: a
	 * continuous family gives the particle moment pool and mixture CDF; a
	 * discrete family gives {@link #discreteMoments} and
	 * {@link #discreteBelowEqual} pooled over particles like the continuous case.
	 * {@code null} when the family is unknown or a particle's parameters are
	 * malformed.
	 */
	static Pred givenParticles(String fam, double[][] rows, double y, boolean integerNode) {
		if (fam == null || rows == null || rows.length == 0) {
			return null;
		}
		boolean discrete = "Poisson".equals(fam) || "Binomial".equals(fam) || "Geometric".equals(fam)
				|| "NegativeBinomial".equals(fam);
		// Continuous families are refused for integer-valued nodes, as are unlisted family names.
		if (!discrete && (integerNode || !ARITY.containsKey(fam))) {
			return null;
		}
		double s1 = 0.0;
		double s2 = 0.0;
		double below = 0.0;
		double equal = 0.0;
		for (double[] a : rows) {
			if (a == null) {
				return null;
			}
			double[] mv;
			double[] be;
			if (discrete) {
				mv = discreteMoments(fam, a);
				be = discreteBelowEqual(fam, a, y);
			} else {
				boolean ok = false;
				for (int n : ARITY.get(fam)) {
					ok |= a.length == n;
				}
				if (!ok) {
					return null;
				}
				mv = ForwardSampler.familyMoments(fam, a);
				double c = ForwardSampler.familyCdf(fam, a, y);
				be = new double[] { c, 0.0 };
			}
			if (mv == null || be == null || Double.isNaN(be[0]) || Double.isNaN(be[1])) {
				// no usable moments or CDF: decline rather than fabricate a probability
				return null;
			}
			s1 += mv[0];
			// The second raw moment is pooled per particle so the mixture variance takes in the
			// spread between particles. The max(0,…) below absorbs cancellation.
			s2 += mv[1] + mv[0] * mv[0];
			below += be[0];
			equal += be[1];
		}
		int n = rows.length;
		double m = s1 / n;
		return new Pred(m, Math.max(0.0, s2 / n - m * m), below / n, equal / n, false);
	}

	/** True for each discrete family; the continuous families live in {@link #ARITY}. */
	static boolean isCount(String fam) {
		return "Poisson".equals(fam) || "Binomial".equals(fam) || "Geometric".equals(fam)
				|| "NegativeBinomial".equals(fam);
	}

	/** Single-particle below/equal for a continuous family, or a discrete family forwarded to {@link #discreteBelowEqual}. */
	static double[] belowEqual(String fam, double[] a, double y, boolean integerNode) {
		if (fam == null || a == null) {
			return null;
		}
		if (isCount(fam)) {
			return discreteBelowEqual(fam, a, y);
		}
		if (integerNode || !ARITY.containsKey(fam)) {
			return null;
		}
		boolean ok = false;
		for (int n : ARITY.get(fam)) {
			ok |= a.length == n;
		}
		if (!ok) {
			return null;
		}
		double c = ForwardSampler.familyCdf(fam, a, y);
		return Double.isNaN(c) ? null : new double[] { c, 0.0 };
	}

	/**
	 * The closed-form {mean, variance} of a discrete family, for pooling
	 * particle mixtures. Poisson(lam): {lam, lam}; Binomial(n,p):
	 * {np, np(1-p)}; Geometric(p): {1/p, (1-p)/p^2} (the number of trials, on
	 * {1,2,...}); NegativeBinomial(r,p): {r(1-p)/p, r(1-p)/p^2} (the failure count).
	 * {@code null} for a non-discrete family or malformed parameters.
	 */
	static double[] discreteMoments(String fam, double[] a) {
		switch (fam) {
		case "Poisson":
			return a[0] >= 0.0 ? new double[] { a[0], a[0] } : null;
		case "Binomial":
			return a[1] >= 0.0 && a[1] <= 1.0 && a[0] >= 0.0
					? new double[] { a[0] * a[1], a[0] * a[1] * (1.0 - a[1]) } : null;
		case "Geometric":
			return a[0] > 0.0 && a[0] <= 1.0
					? new double[] { 1.0 / a[0], (1.0 - a[0]) / (a[0] * a[0]) } : null;
		case "NegativeBinomial":
			return a[1] > 0.0 && a[1] <= 1.0 && a[0] > 0.0
					? new double[] { a[0] * (1.0 - a[1]) / a[1], a[0] * (1.0 - a[1]) / (a[1] * a[1]) } : null;
		default:
			return null;
		}
	}

	/**
	 * {@code {P(Y < y), P(Y = y)}} for a discrete family, or {@code null} if
	 * unhandled or malformed: Poisson(lam); Binomial(n,p) (n from the rounded
	 * parameter); Geometric(p) on {1,2,...}; NegativeBinomial(r,p) failure count.
	 * P(Y = y) is zero for non-integer y.
	 */
	static double[] discreteBelowEqual(String fam, double[] a, double y) {
		boolean whole = y == Math.rint(y);
		double c = Math.ceil(y);
		switch (fam) {
		case "Poisson": {
			double l = a[0];
			if (!(l >= 0.0)) {
				return null;
			}
			if (l == 0.0) {
				// A zero rate puts all mass at 0, handled separately because log(0) would appear
				// in the general formula.
				return new double[] { y > 0.0 ? 1.0 : 0.0, y == 0.0 ? 1.0 : 0.0 };
			}
			double below = c <= 0.0 ? 0.0 : ClassicalTests.gammaQ(c, l);
			double eq = whole && y >= 0.0
					? Math.exp(-l + y * Math.log(l) - ClassicalTests.logGamma(y + 1.0)) : 0.0;
			return new double[] { below, eq };
		}
		case "Binomial": {
			// n is rounded, so a parameter of 9.6 gives 10 trials.
			int n = (int) Math.round(a[0]);
			double p = a[1];
			if (!(p >= 0.0 && p <= 1.0) || n < 0) {
				return null;
			}
			// P(Y < c) = 1 - I_p(c, n-c+1). p = 0 and p = 1 are taken out because the incomplete
			// beta is degenerate there.
			double below = c <= 0.0 ? 0.0 : c > n ? 1.0
					: p == 0.0 ? 1.0 : p == 1.0 ? 0.0
					: 1.0 - ClassicalTests.incBeta(c, n - c + 1.0, p);
			double eq = 0.0;
			if (whole && y >= 0.0 && y <= n) {
				if (p == 0.0) {
					eq = y == 0.0 ? 1.0 : 0.0;
				} else if (p == 1.0) {
					eq = y == n ? 1.0 : 0.0;
				} else {
					eq = Math.exp(ClassicalTests.logChoose(n, (long) y) + y * Math.log(p) + (n - y) * Math.log1p(-p));
				}
			}
			return new double[] { below, eq };
		}
		case "Geometric": {
			double p = a[0];
			if (!(p > 0.0 && p <= 1.0)) {
				return null;
			}
			// Support starts at 1, so P(Y < c) = 1 - (1-p)^(c-1). Example: p=0.5, y=3 gives 0.75.
			double below = c <= 1.0 ? 0.0 : 1.0 - Math.pow(1.0 - p, c - 1.0);
			double eq = whole && y >= 1.0 ? Math.pow(1.0 - p, y - 1.0) * p : 0.0;
			return new double[] { below, eq };
		}
		case "NegativeBinomial": {
			double r = a[0];
			double p = a[1];
			if (!(r > 0.0 && p > 0.0 && p <= 1.0)) {
				return null;
			}
			double below = c <= 0.0 ? 0.0 : p == 1.0 ? 1.0 : ClassicalTests.incBeta(r, c, p);
			double eq = whole && y >= 0.0
					? Math.exp(ClassicalTests.logGamma(r + y) - ClassicalTests.logGamma(r) - ClassicalTests.logGamma(y + 1.0)
					+ r * Math.log(p) + (y > 0.0 ? y * Math.log1p(-p) : 0.0)) : 0.0;
			return new double[] { below, eq };
		}
		default:
			return null;
		}
	}

	private static double logBeta(double a, double b) {
		return ClassicalTests.logGamma(a) + ClassicalTests.logGamma(b) - ClassicalTests.logGamma(a + b);
	}
}
