package uk.co.weltevik.minerva.model.constructs;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fit behind the REGRESSION construct, for gaussian, bernoulli, binomial,
 * poisson, categorical and ordinal outcomes with continuous covariates and
 * factors.
 *
 * Covariates enter standardised (z-scores); every raw coefficient follows by
 * beta_raw = beta_std / sd_X and beta0_raw = beta0_std - sum beta_std *
 * mean_X / sd_X. A factor enters as one indicator column per non-reference
 * level.
 *
 * Gaussian outcomes are fitted in closed form by least squares; the other
 * families by maximum likelihood with a damped Newton-Raphson search. When
 * that search does not converge, or a coefficient runs away (separation), the
 * fit is redone as the posterior mode under a normal prior on the
 * standardised coefficients.
 *
 * A random factor's level intercepts, and random slopes, are fitted as fixed
 * columns first; their spread tau is then estimated by REML from the level
 * estimates and their standard errors, and each level is shrunk toward the
 * weighted mean by empirical Bayes.
 */
public final class RegressionFit {

	private RegressionFit() {}

	/** The fit on both scales, its parameter ids, and the standardisation between them. */
	public static final class Result {
		/**
		 * This stays maximum likelihood unless fit() refits under the prior or factorsPost appends
		 * the shrinkage note.
		 */
		public String family, link, outcome, estimate = "maximum likelihood", reason;
		public double[] mean, sd;
		/** Design columns in coefficient order, and one id per parameter. */
		public List<String> covariates = new ArrayList<>(), ids = new ArrayList<>();
		/** The outcome's categories (categorical and ordinal). */
		public List<String> categories = new ArrayList<>();
		/** Standardised and raw coefficients [block][column], and their covariances. */
		public double[][] standardised, raw, cov, covRaw;
		public double[] cuts, cutsRaw;
		public double sigma = Double.NaN, logLik;
		public boolean intercept, converged;
		public int n;
		public List<FactorFit> factors = new ArrayList<>();

		/** The fit as JSON: parameters, log-likelihood, estimate and the standardisation used. */
		public JSONObject toJson() {
			JSONObject o = new JSONObject().put("family", family).put("link", link)
					.put("outcome", outcome).put("n", n).put("estimate", estimate)
					.put("converged", converged).put("logLik", logLik);
			if (reason != null) o.put("reason", reason);
			JSONArray ps = new JSONArray();
			int k = 0;
			for (int b = 0; b < standardised.length; b++)
				for (int c = 0; c < standardised[b].length; c++, k++) {
					JSONObject p = new JSONObject().put("id", ids.get(k))
							.put("standardised", standardised[b][c]).put("raw", raw[b][c])
							.put("term", c == 0 && intercept ? "(intercept)"
									: covariates.get(c - (intercept ? 1 : 0)));
					// Category 0 is the reference, so block b belongs to category b+1.
					if ("categorical".equals(family)) p.put("category", categories.get(b + 1));
					// Clamping at 0 keeps round-off negatives on the diagonal from turning into
					// NaN standard errors.
					if (cov != null) p.put("se", Math.sqrt(Math.max(0, cov[k][k])))
							.put("seRaw", Math.sqrt(Math.max(0, covRaw[k][k])));
					ps.put(p);
				}
			if (cuts != null) for (int j = 0; j < cuts.length; j++, k++) {
				JSONObject p = new JSONObject().put("id", ids.get(k)).put("term", "cut " + (j + 1))
						.put("standardised", cuts[j]).put("raw", cutsRaw[j]);
				if (cov != null) p.put("se", Math.sqrt(Math.max(0, cov[k][k])))
						.put("seRaw", Math.sqrt(Math.max(0, covRaw[k][k])));
				ps.put(p);
			}
			o.put("parameters", ps);
			if (!Double.isNaN(sigma)) o.put("sigma", sigma);
			if (!categories.isEmpty()) o.put("categories", new JSONArray(categories));
			o.put("standardisation", new JSONObject().put("mean", new JSONArray(mean))
					.put("sd", new JSONArray(sd)));
			return o;
		}
	}

	/** The design for the fit: family, standardised columns, the kept rows' outcomes, and the factor columns. */
	static final class Data {
		String family, link;
		boolean intercept;
		/** Kept rows, design columns, and the outcome's categories. */
		int n, q, K;
		/** [n][q] standardised design (factor indicators 0/1, slope columns raw). */
		double[][] z;
		/** Outcome, trials (binomial, else 1) and exposure (poisson, else 1) per kept row. */
		double[] y, m, e;
		/** Design column names in coefficient order, and the outcome's categories. */
		List<String> covs = new ArrayList<>(), cats = new ArrayList<>();
		double[] mean, sd;
		List<FactorCols> factors = new ArrayList<>();
		/** Position in the spec's covariates of each continuous column. */
		int[] covX;
		int q0;
		List<String> slopeRegs = new ArrayList<>();
		int[] slopeRegX;
		double[][] slopeRaw;
	}

	/** A level key as a token: " / " becomes "_" and " \u00d7 " becomes "_x_". */
	static String levelToken(String key) {
		return PlateConstructBuilder.tokenName(key.replace(" / ", "_").replace(" \u00d7 ", "_x_"));
	}

	/** One factor's levels and their design columns. */
	static final class FactorCols {
		GlmFactors.Factor f;
		List<String> levels = new ArrayList<>();
		/** The indicator column of each level, -1 for the reference. */
		int[] col;
		boolean random;
		double[] counts;
		/** Index of the factor it nests in, -1 if none. */
		int parent = -1;
		/** Indices of the factors it is crossed with. */
		List<Integer> of = new ArrayList<>();
		/** Covariates whose slopes vary by this factor. */
		List<String> slopes = new ArrayList<>();
		/** Their positions in the spec's covariates, and their columns [slope][level]. */
		int[] slopeX;
		int[][] slopeCol;
	}

	public static final class SlopeFit {
		public String regressor, token;
		/** The level slopes as fitted, and after shrinkage. */
		public double[] effectsMl, effects;
		public double mu = Double.NaN, tau = Double.NaN;
		public String failure;
	}

	public static final class FactorFit {
		public String name, token, effect;
		public List<String> levels = new ArrayList<>();
		/** The effects emitted (shrunk when a random factor). */
		public double[] effects, effectsMl, counts;
		public double mu0 = Double.NaN, tau = Double.NaN;
		public String failure;
		public int nestedIn = -1;
		public String nestedInName;
		/** Indices of the crossed factors. */
		public List<Integer> of = new ArrayList<>();
		/** Their names, and the random slopes. */
		public List<String> ofNames = new ArrayList<>();
		public List<SlopeFit> slopes = new ArrayList<>();
	}

	// --- data -----------------------------------------------------------------

	/** Builds the standardised design from the spec's rows; incomplete rows are dropped. */
	static Data data(JSONObject spec) {
		Data d = new Data();
		d.family = spec.optString("family", "gaussian").toLowerCase();
		d.link = Constructs.regressionLink(spec, d.family);
		d.intercept = spec.optBoolean("intercept", true) && !"ordinal".equals(d.family);
		JSONArray ca = spec.optJSONArray("covariates");
		List<String> allCovs = new ArrayList<>();
		if (ca != null) for (int i = 0; i < ca.length(); i++) allCovs.add(String.valueOf(ca.opt(i)));
		// A slope varies by a random factor only, and must name a covariate.
		List<GlmFactors.Factor> fs = GlmFactors.of(spec);
		int randoms = 0;
		for (GlmFactors.Factor f : fs) {
			if ("random".equals(f.effect)) randoms++;
			// A slope varies only by a random factor, and it must name one of the spec's
			// covariates.
			if (!f.slopes.isEmpty() && !"random".equals(f.effect))
				throw new IllegalArgumentException("The slopes of " + f.name
						+ " vary by a fixed factor: a slope varies by a random factor.");
			for (String x : f.slopes) {
				if (!allCovs.contains(x)) throw new IllegalArgumentException("The slope of "
						+ x + " varies by " + f.name + ", but " + x + " is not a covariate.");
				if (!d.slopeRegs.contains(x)) d.slopeRegs.add(x);
			}
		}
		// One random intercept at most, and none for categorical or ordinal outcomes.
		if (randoms > 1)
			throw new IllegalArgumentException("A regression with two random factors has no fitted form yet: one random intercept exports.");
		if (randoms == 1 && ("categorical".equals(d.family) || "ordinal".equals(d.family)))
			throw new IllegalArgumentException("A categorical or ordinal regression with a random factor has no fitted form yet.");
		// Covariates with varying slopes leave the plain columns; they enter per level below.
		d.slopeRegX = new int[d.slopeRegs.size()];
		for (int i = 0; i < d.slopeRegs.size(); i++) d.slopeRegX[i] = allCovs.indexOf(d.slopeRegs.get(i));
		List<Integer> keep = new ArrayList<>();
		for (int i = 0; i < allCovs.size(); i++) {
			if (d.slopeRegs.contains(allCovs.get(i))) continue;
			d.covs.add(allCovs.get(i));
			keep.add(i);
		}
		d.covX = new int[keep.size()];
		for (int i = 0; i < keep.size(); i++) d.covX[i] = keep.get(i);
		d.q = d.covs.size();
		double[][] st = PlateConstructBuilder.glmStandardisation(spec);
		d.mean = new double[d.q];
		d.sd = new double[d.q];
		for (int j = 0; j < d.q; j++) {
			d.mean[j] = st[0][d.covX[j]];
			d.sd[j] = st[1][d.covX[j]];
		}
		if ("categorical".equals(d.family) || "ordinal".equals(d.family))
			d.cats = PlateConstructBuilder.glmCategories(spec);
		d.K = d.cats.size();

		// Factor columns: one indicator per non-reference level.
		JSONArray rows = spec.optJSONArray("rows");
		d.q0 = d.q; // continuous covariates only; factor columns follow
		for (int fi = 0; fi < fs.size(); fi++) {
			FactorCols fc = new FactorCols();
			fc.f = fs.get(fi);
			fc.random = "random".equals(fc.f.effect);
			fc.parent = fc.f.nestedIn;
			fc.of.addAll(fc.f.of);
			fc.slopes.addAll(fc.f.slopes);
			fc.slopeX = new int[fc.slopes.size()];
			for (int si = 0; si < fc.slopes.size(); si++) fc.slopeX[si] = allCovs.indexOf(fc.slopes.get(si));
			for (int r = 0; rows != null && r < rows.length(); r++) {
				String lv = GlmFactors.levelKey(rows.getJSONObject(r), fs, fi);
				if (lv != null && !fc.levels.contains(lv)) fc.levels.add(lv);
			}
			if (fc.levels.size() < 2)
				throw new IllegalArgumentException("The factor " + fc.f.name + " has fewer than two levels in the rows.");
			if (fc.random) {
				// A random factor gives every level a column, which takes the
				// place of the common intercept.
				d.intercept = false;
			}
			d.factors.add(fc);
		}
		for (FactorCols fc : d.factors) {
			fc.col = new int[fc.levels.size()];
			fc.counts = new double[fc.levels.size()];
			for (int l = 0; l < fc.levels.size(); l++) {
				String key = fc.levels.get(l);
				boolean reference = !fc.random && (fc.of.isEmpty()
						? ((d.intercept || randoms > 0 || "ordinal".equals(d.family)) && l == 0)
						: fc.f.reference.contains(fc.f.levels.get(key)));
				if (reference) fc.col[l] = -1;
				else {
					fc.col[l] = d.q;
					d.covs.add(fc.f.token + "_is_" + levelToken(key));
					d.q++;
				}
			}
			// Random slopes: one column per level per slope, holding the
			// covariate's value in that level's rows and 0 elsewhere.
			fc.slopeCol = new int[fc.slopes.size()][fc.levels.size()];
			for (int si = 0; si < fc.slopes.size(); si++) for (int l = 0; l < fc.levels.size(); l++) {
				fc.slopeCol[si][l] = d.q;
				d.covs.add(PlateConstructBuilder.tokenName(fc.slopes.get(si)) + "_by_"
						+ fc.f.token + "_" + levelToken(fc.levels.get(l)));
				d.q++;
			}
		}
		// Factor and slope columns get mean 0 and sd 1, so the standardisation leaves them
		// unchanged. Their raw and standardised coefficients are equal, which factorsPost relies
		// on when it writes one value to both.
		if (d.q > d.q0) {
			double[] m2 = new double[d.q], s2 = new double[d.q];
			System.arraycopy(d.mean, 0, m2, 0, d.q0);
			System.arraycopy(d.sd, 0, s2, 0, d.q0);
			for (int j = d.q0; j < d.q; j++) {
				m2[j] = 0;
				s2[j] = 1;
			}
			d.mean = m2;
			d.sd = s2;
		}

		List<double[]> zs = new ArrayList<>(), ys = new ArrayList<>(), sxs = new ArrayList<>();
		for (int r = 0; rows != null && r < rows.length(); r++) {
			JSONObject row = rows.getJSONObject(r);
			JSONArray xa = row.optJSONArray("x");
			double[] z = new double[d.q];
			boolean ok = true;
			for (int j = 0; j < d.q0 && ok; j++) {
				int x = d.covX[j];
				double v = xa != null && x < xa.length() ? PlateConstructBuilder.asDouble(xa.opt(x)) : Double.NaN;
				ok = Double.isFinite(v);
				z[j] = (v - d.mean[j]) / d.sd[j];
			}
			double[] sx = new double[d.slopeRegs.size()];
			// The finiteness check runs in the update clause, before i advances, so each value is
			// tested right after it is read.
			for (int i = 0; i < sx.length && ok; ok = Double.isFinite(sx[i]), i++) {
				int x = d.slopeRegX[i];
				sx[i] = xa != null && x < xa.length() ? PlateConstructBuilder.asDouble(xa.opt(x)) : Double.NaN;
			}
			for (int fi = 0; fi < d.factors.size() && ok; fi++) {
				FactorCols fc = d.factors.get(fi);
				String lv = GlmFactors.levelKey(row, fs, fi);
				int l = lv == null ? -1 : fc.levels.indexOf(lv);
				if (l < 0) {
					ok = false;
					break;
				}
				if (fc.col[l] >= 0) z[fc.col[l]] = 1;
				// a level's slope column takes the raw covariate value
				for (int si = 0; si < fc.slopes.size(); si++) z[fc.slopeCol[si][l]] =
						sx[d.slopeRegs.indexOf(fc.slopes.get(si))];
				fc.counts[l]++;
			}
			// A row with a missing covariate, slope value or factor level is dropped whole. Its
			// level counts may already have been incremented by this point.
			if (!ok) continue;
			double y = outcome(d, row.opt("y"));
			double m = row.has("trials") ? PlateConstructBuilder.asDouble(row.opt("trials")) : 1;
			double e = row.has("exposure") ? PlateConstructBuilder.asDouble(row.opt("exposure")) : 1;
			// Rows with an unusable outcome, non-positive trials or non-positive exposure are
			// dropped here.
			if (Double.isFinite(y) && m > 0 && e > 0) {
				zs.add(z);
				ys.add(new double[] { y, m, e, 0 });
				sxs.add(sx);
			}
		}
		d.n = zs.size();
		d.slopeRaw = new double[d.slopeRegs.size()][d.n];
		for (int i = 0; i < d.n; i++) for (int s = 0; s < d.slopeRegs.size(); s++) d.slopeRaw[s][i] = sxs.get(i)[s];
		d.z = zs.toArray(new double[0][]);
		d.y = new double[d.n];
		d.m = new double[d.n];
		d.e = new double[d.n];
		for (int i = 0; i < d.n; i++) {
			d.y[i] = ys.get(i)[0];
			d.m[i] = ys.get(i)[1];
			d.e[i] = ys.get(i)[2];
		}
		return d;
	}

	/** The outcome as a number: 0/1 for bernoulli, category index for categorical and ordinal. */
	private static double outcome(Data d, Object y) {
		if ("categorical".equals(d.family) || "ordinal".equals(d.family)) {
			int k = d.cats.indexOf(String.valueOf(y));
			// An outcome that is not among the categories becomes NaN, and the row is dropped.
			return k < 0 ? Double.NaN : k;
		}
		double v = PlateConstructBuilder.asDouble(y);
		if ("bernoulli".equals(d.family)) {
			if (Double.isNaN(v)) {
				String l = String.valueOf(y).trim().toLowerCase();
				if ("true".equals(l) || "yes".equals(l)) return 1;
				if ("false".equals(l) || "no".equals(l)) return 0;
				return Double.NaN;
			}
			// A numeric bernoulli outcome is 1 for any non-zero value. Text outcomes are read as
			// true/yes or false/no, and anything else drops the row.
			return v != 0 ? 1 : 0;
		}
		return v;
	}

	private static int cols(Data d) {
		return d.q + (d.intercept ? 1 : 0);
	}

	private static int blocks(Data d) {
		// A categorical outcome has one block per non-reference category, with at least one block.
		return "categorical".equals(d.family) ? Math.max(1, d.K - 1) : 1;
	}

	/** Total free parameters: blocks x cols, plus (K-1) cuts when ordinal. */
	private static int dim(Data d) {
		return blocks(d) * cols(d) + ("ordinal".equals(d.family) ? d.K - 1 : 0);
	}

	/** eta = b0 + sum_j b_j*z_j for class block b. */
	private static double eta(Data d, double[] th, int b, int i) {
		int c = cols(d), o = b * c;
		double s = d.intercept ? th[o] : 0;
		for (int j = 0; j < d.q; j++) s += th[o + (d.intercept ? 1 : 0) + j] * d.z[i][j];
		return s;
	}

	// --- log-likelihood and score ---------------------------------------------

	/**
	 * Log-likelihood at theta; when g is non-null the score goes into g.
	 */
	static double logLik(Data d, double[] th, double[] g) {
		int c = cols(d), dim = dim(d);
		if (g != null) Arrays.fill(g, 0);
		double ll = 0;
		boolean logit = "logit".equals(d.link) || "softmax".equals(d.link);
		for (int i = 0; i < d.n; i++) switch (d.family) {
		case "bernoulli":
		case "binomial": {
			double s = d.y[i], t = "binomial".equals(d.family) ? d.m[i] : 1;
			double e = eta(d, th, 0, i);
			double dl;
			if (logit) {
				ll += s * e - t * log1pExp(e);
				dl = s - t * sigmoid(e);
			} else {
				double lp = logPhi(e), lq = logPhi(-e);
				ll += s * lp + (t - s) * lq;
				double pdf = phiPdf(e);
				// The pdf/cdf ratios are formed in logs, so that a far-tail eta does not give 0/0.
				dl = s * Math.exp(Math.log(pdf) - lp) - (t - s) * Math.exp(Math.log(pdf) - lq);
			}
			if (g != null) addRow(d, g, 0, i, dl);
			break;
		}
		case "poisson": {
			double e = eta(d, th, 0, i);
			double mu = d.e[i] * Math.exp(e);
			ll += d.y[i] * (e + Math.log(d.e[i])) - mu;
			if (g != null) addRow(d, g, 0, i, d.y[i] - mu);
			break;
		}
		case "categorical": {
			int K = d.K, y = (int) d.y[i];
			double[] et = new double[K];
			// The reference category's eta is 0 and has no block, so the running maximum starts at
			// 0. Subtracting it keeps every exp at most 1.
			double mx = 0;
			for (int k = 1; k < K; k++) {
				et[k] = eta(d, th, k - 1, i);
				mx = Math.max(mx, et[k]);
			}
			double sum = 0;
			for (int k = 0; k < K; k++) sum += Math.exp(et[k] - mx);
			double lse = mx + Math.log(sum);
			ll += et[y] - lse;
			if (g != null) for (int k = 1; k < K; k++) {
				// softmax score: indicator minus probability (category 0 is
				// the reference and has no block)
				double r = (y == k ? 1 : 0) - Math.exp(et[k] - lse);
				// Block k-1 holds category k's coefficients, so its gradient lands at offset
				// (k-1)*cols.
				addRow(d, g, (k - 1) * c, i, r);
			}
			break;
		}
		case "ordinal": {
			int K = d.K, y = (int) d.y[i];
			int o = c;
			double e = eta(d, th, 0, i);
			// P(y=k) = F(c_k - e) - F(c_{k-1} - e)
			double hi = y < K - 1 ? th[o + y] - e : Double.POSITIVE_INFINITY;
			double lo = y > 0 ? th[o + y - 1] - e : Double.NEGATIVE_INFINITY;
			// Cuts out of order give a zero-width or negative interval. Returning -infinity makes
			// the line search reject the step rather than take a log of a negative probability.
			if (hi <= lo) return Double.NEGATIVE_INFINITY; // cut collision
			double lp = logPhiDiff(lo, hi);
			ll += lp;
			if (g != null) {
				double fh = Double.isInfinite(hi) ? 0 : Math.exp(Math.log(phiPdf(hi)) - lp);
				double fl = Double.isInfinite(lo) ? 0 : Math.exp(Math.log(phiPdf(lo)) - lp);
				// The coefficients enter the ordinal model as c_k - e, so their score is the
				// negated difference of the boundary densities.
				addRow(d, g, 0, i, -(fh - fl));
				if (y < K - 1) g[o + y] += fh;
				if (y > 0) g[o + y - 1] -= fl;
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Not a family the fit handles: " + d.family);
		}
		// This checks that the packing the score used matches dim(). A mismatch means ids, start
		// and the Hessian would all be misaligned.
		if (g != null && g.length != dim) throw new IllegalStateException();
		return ll;
	}

	/** g[o+j] += resid*z[j] for the row. */
	private static void addRow(Data d, double[] g, int o, int i, double r) {
		if (d.intercept) g[o++] += r;
		for (int j = 0; j < d.q; j++) g[o + j] += r * d.z[i][j];
	}

	// --- the fit ---------------------------------------------------------------

	/** Runs the fit for the spec: design, estimate (maximum likelihood or posterior mode), and the covariance. */
	public static Result fit(JSONObject spec) {
		Data d = data(spec);
		if (d.n == 0) throw new IllegalArgumentException("The regression has no complete rows to fit.");
		if (("categorical".equals(d.family) || "ordinal".equals(d.family)) && d.K < 2)
			throw new IllegalArgumentException("The outcome needs at least two categories.");
		Result r = new Result();
		r.family = d.family;
		r.link = d.link;
		r.intercept = d.intercept;
		r.n = d.n;
		r.outcome = spec.optString("outcome", "y");
		r.covariates = d.covs;
		r.categories = d.cats;
		r.mean = d.mean;
		r.sd = d.sd;
		r.ids = ids(d);
		if ("gaussian".equals(d.family)) return factorsPost(d, linear(d, r));

		double[] th = start(d);
		double[] prior = null; // prior precisions (standardised), null = flat
		Opt o = newton(d, th, null);
		String runaway = runaway(d, o.th, r.ids);

		// When maximum likelihood does not converge or a coefficient runs
		// away, refit as the posterior mode under the coefficient prior.
		if (!o.converged || runaway != null) {
			prior = priorPrecision(spec, d);
			// The refit starts afresh from start() rather than from the runaway estimate.
			o = newton(d, start(d), prior);
			r.estimate = "posterior mode";
			r.reason = runaway != null
					? "no finite maximum likelihood estimate: " + runaway + " runs off to "
							+ (o.th[r.ids.indexOf(runaway)] > 0 ? "+" : "-") + "infinity"
							+ " (separation, or an outcome never or always seen)"
					: "the maximum likelihood iterations did not converge";
		}
		r.converged = o.converged;
		// This is the likelihood without the prior penalty, even when the estimate is a posterior
		// mode.
		r.logLik = logLik(d, o.th, null); // the likelihood proper at the mode
		unpack(d, o.th, r);

		// The covariance is the inverse of the negated Hessian of the objective that was
		// maximised. Under the prior this includes the prior precisions, so the standard errors
		// are posterior-mode ones.
		double[][] info = negate(hessian(d, o.th, prior));
		r.cov = invertSpd(info); // null if singular
		r.covRaw = r.cov == null ? null : rawCov(d, r.cov);
		return factorsPost(d, r);
	}

	/** Per-factor results after the fit: random slopes and random intercepts by REML and empirical Bayes shrinkage. */
	private static Result factorsPost(Data d, Result r) {
		for (FactorCols fc : d.factors) {
			FactorFit ff = new FactorFit();
			ff.name = fc.f.name;
			ff.token = fc.f.token;
			ff.effect = fc.f.effect;
			ff.levels = fc.levels;
			ff.counts = fc.counts;
			ff.nestedIn = fc.parent;
			if (fc.parent >= 0) ff.nestedInName = d.factors.get(fc.parent).f.name;
			ff.of.addAll(fc.of);
			for (int k : fc.of) ff.ofNames.add(d.factors.get(k).f.name);
			// Random slopes: the spread tau by REML over the level slopes and
			// their standard errors, then each level shrunk toward the
			// weighted mean.
			int L = fc.levels.size();
			// The level columns sit after the intercept slot, when there is one, in the
			// coefficient vector.
			int offS = d.intercept ? 1 : 0; // a scalar intercept sits before the columns
			for (int si = 0; si < fc.slopes.size(); si++) {
				SlopeFit sf = new SlopeFit();
				sf.regressor = fc.slopes.get(si);
				sf.token = PlateConstructBuilder.tokenName(sf.regressor);
				sf.effectsMl = new double[L];
				sf.effects = new double[L];
				double[] sse = new double[L];
				for (int l = 0; l < L; l++) {
					int k = offS + fc.slopeCol[si][l];
					sf.effectsMl[l] = r.raw[0][k];
					sf.effects[l] = sf.effectsMl[l];
					sse[l] = r.covRaw == null || k >= r.covRaw.length ? Double.NaN : Math.sqrt(Math.max(r.covRaw[k][k], 0));
				}
				boolean seOk = true;
				// Any missing or zero standard error means the spread cannot be estimated. In that
				// case every level falls to the unweighted mean.
				for (double v : sse) seOk &= Double.isFinite(v) && v > 0;
				double tau2 = seOk ? HierarchicalFit.remlTau2(sf.effectsMl, sse) : 0;
				double sw = 0, swy = 0;
				for (int l = 0; l < L; l++) {
					double w = seOk ? 1 / (sse[l] * sse[l] + tau2) : 1;
					sw += w;
					swy += w * sf.effectsMl[l];
				}
				sf.mu = swy / sw;
				sf.tau = Math.sqrt(tau2);
				if (!seOk) sf.failure = "tau_" + ff.token + "_" + sf.token + ": the level slopes have no standard errors, so their spread cannot be estimated; taken as 0 and every level at the population slope.";
				else if (tau2 == 0) sf.failure = "tau_" + ff.token + "_" + sf.token + ": the between-level spread's estimate is 0 (the slopes differ no more than their standard errors), so every level takes the population slope.";
				for (int l = 0; l < L; l++) {
					// The empirical Bayes mean is precision-weighted between the level's own
					// estimate (1/se^2) and mu (1/tau^2). With tau2 = 0 every level equals mu.
					double eb = tau2 > 0 && seOk
							? (sf.effectsMl[l] / (sse[l] * sse[l]) + sf.mu / tau2)
									/ (1 / (sse[l] * sse[l]) + 1 / tau2)
							: sf.mu;
					sf.effects[l] = eb;
					int k = offS + fc.slopeCol[si][l];
					r.raw[0][k] = eb;
					r.standardised[0][k] = eb;
				}
				ff.slopes.add(sf);
			}
			if (!fc.slopes.isEmpty()) r.estimate = "maximum likelihood".equals(r.estimate)
					? "maximum likelihood; the random slopes by REML and empirical Bayes"
					: r.estimate.contains("random slopes") ? r.estimate
							: r.estimate + "; the random slopes by REML and empirical Bayes";
			ff.effectsMl = new double[L];
			ff.effects = new double[L];
			double[] se = new double[L];
			int off = d.intercept ? 1 : 0;
			for (int l = 0; l < L; l++) {
				// A reference level has no column and counts as effect 0.
				int k = fc.col[l] < 0 ? -1 : off + fc.col[l];
				ff.effectsMl[l] = k < 0 ? 0 : r.raw[0][k];
				ff.effects[l] = ff.effectsMl[l];
				se[l] = k < 0 || r.covRaw == null || k >= r.covRaw.length ? Double.NaN : Math.sqrt(Math.max(r.covRaw[k][k], 0));
			}
			// A random factor: the level intercepts' spread tau by REML, then
			// each level shrunk toward the weighted mean mu0.
			if (fc.random) {
				boolean seOk = true;
				for (double v : se) seOk &= Double.isFinite(v) && v > 0;
				double tau2 = seOk ? HierarchicalFit.remlTau2(ff.effectsMl, se) : 0;
				double sw = 0, swy = 0;
				for (int l = 0; l < L; l++) {
					double w = seOk ? 1 / (se[l] * se[l] + tau2) : 1;
					sw += w;
					swy += w * ff.effectsMl[l];
				}
				ff.mu0 = swy / sw;
				ff.tau = Math.sqrt(tau2);
				if (!seOk) ff.failure = "tau_" + ff.token + ": the level intercepts have no standard errors, so the spread between levels cannot be estimated; taken as 0 and every level at the population intercept.";
				else if (tau2 == 0) ff.failure = "tau_" + ff.token + ": the between-level spread's estimate is 0 (the levels differ no more than their standard errors), so every level takes the population intercept.";
				for (int l = 0; l < L; l++) {
					double eb = tau2 > 0 && seOk
							? (ff.effectsMl[l] / (se[l] * se[l]) + ff.mu0 / tau2)
									/ (1 / (se[l] * se[l]) + 1 / tau2)
							: ff.mu0;
					ff.effects[l] = eb;
					int k = off + fc.col[l];
					r.raw[0][k] = eb;
					r.standardised[0][k] = eb;
				}
				// The estimate text records that the levels were shrunk after the fit.
				r.estimate = "maximum likelihood".equals(r.estimate)
						? "maximum likelihood; the random factor's levels by REML and empirical Bayes"
						: r.estimate + "; the random factor by REML and empirical Bayes";
			}
			r.factors.add(ff);
		}
		return r;
	}

	/** One id per fitted parameter: per category block, then the cuts. */
	private static List<String> ids(Data d) {
		List<String> out = new ArrayList<>();
		for (int b = 0; b < blocks(d); b++) {
			String sfx = "categorical".equals(d.family) ? "_" + PlateConstructBuilder.tokenName(d.cats.get(b + 1)) : "";
			if (d.intercept) out.add("b0" + sfx);
			for (String c : d.covs) out.add("b_" + PlateConstructBuilder.tokenName(c) + sfx);
		}
		if ("ordinal".equals(d.family)) for (int k = 1; k < d.K; k++) out.add("cut_" + k);
		return out;
	}

	private static double[] start(Data d) {
		double[] th = new double[dim(d)];
		if ("ordinal".equals(d.family)) {
			double[] cnt = new double[d.K];
			for (double y : d.y) cnt[(int) y]++;
			double cum = 0;
			for (int k = 0; k < d.K - 1; k++) {
				cum += cnt[k];
				// The +.5 and +1 keep p off 0 and 1 even when every row falls at or below a
				// category.
				double p = Math.min(Math.max((cum + .5) / (d.n + 1), 1e-4), 1 - 1e-4);
				// The cuts start at the normal quantiles of the smoothed cumulative shares. For
				// example, 3 of 9 rows at or below a category give p = 3.5/10 = 0.35. The share is
				// clamped to [1e-4, 1-1e-4] so the quantile stays finite, and the .001*k offset
				// keeps the cuts strictly increasing when shares tie, e.g. when a category is
				// empty.
				th[cols(d) + k] = normalQuantile(p) + .001 * k; // cuts at the cumulative shares' normal quantiles
			}
		} else if ("poisson".equals(d.family) && d.intercept) {
			double sy = 0, se = 0;
			for (int i = 0; i < d.n; i++) {
				sy += d.y[i];
				se += d.e[i];
			}
			// The start is the log of the overall rate, sum y / sum exposure. With no events that
			// log would be -infinity, so -5 stands in.
			th[0] = sy > 0 ? Math.log(sy / se) : -5;
		}
		return th;
	}

	/** A parameter beyond +/-30 at the mode: separation runaway. */
	static final double RUNAWAY = 30;

	private static String runaway(Data d, double[] th, List<String> ids) {
		int worst = -1;
		for (int k = 0; k < th.length; k++)
			if (Math.abs(th[k]) > RUNAWAY && (worst < 0 || Math.abs(th[k]) > Math.abs(th[worst])))
				worst = k;
		return worst < 0 ? null : ids.get(worst);
	}

	/**
	 * Prior precisions 1/scale^2 on the standardised coefficients and the
	 * first cut; the other cuts stay flat.
	 */
	private static double[] priorPrecision(JSONObject spec, Data d) {
		JSONObject cp = spec.optJSONObject("coefPrior");
		double s = cp == null ? 2.5 : cp.optDouble("scale", 2.5);
		// The 'learned' treatment uses the default scale 2.5, whatever scale is given.
		if (cp != null && "learned".equalsIgnoreCase(cp.optString("treatment", "fixed"))) s = 2.5; // 'learned' takes the default scale
		double[] pr = new double[dim(d)];
		int nb = blocks(d) * cols(d);
		for (int k = 0; k < nb; k++) pr[k] = 1 / (s * s); // the coefficients
		// Only the first cut gets a prior. The later cuts follow it through the ordering, and the
		// first one anchors their level.
		if ("ordinal".equals(d.family)) pr[nb] = 1 / (s * s); // the first cut
		return pr;
	}

	/** Newton's result: the estimate and whether it converged. */
	static final class Opt {
		double[] th;
		boolean converged;
	}

	/**
	 * Log-likelihood minus 0.5*sum(lambda_k*theta_k^2); g receives its gradient.
	 */
	private static double objective(Data d, double[] th, double[] prior, double[] g) {
		double ll = logLik(d, th, g);
		if (prior != null) for (int k = 0; k < th.length; k++) {
			ll -= .5 * prior[k] * th[k] * th[k];
			if (g != null) g[k] -= prior[k] * th[k];
		}
		return ll;
	}

	/** Newton-Raphson with a step-halving line search and a progressively ridged Hessian. */
	static Opt newton(Data d, double[] th, double[] prior) {
		int dim = th.length;
		double[] g = new double[dim];
		double f = objective(d, th, prior, g);
		Opt o = new Opt();
		for (int it = 0; it < 300; it++) {
			double[][] h = hessian(d, th, prior);
			// solve (-H + lam*I) step = g, raising lam until pos-def
			double[] step = null;
			for (double lam = 0; step == null && lam < 1e12; lam = lam == 0 ? 1e-8 * (1 + maxAbsDiag(h)) : lam * 10) {
				double[][] a = negate(h);
				for (int k = 0; k < dim; k++) a[k][k] += lam;
				step = solveSpd(a, g);
			}
			if (step == null) break;
			// halve the step until the penalised objective does not fall
			double t = 1;
			double[] nt = new double[dim], ng = new double[dim];
			double nf = Double.NEGATIVE_INFINITY;
			for (int half = 0; half < 60; half++) {
				for (int k = 0; k < dim; k++) nt[k] = th[k] + t * step[k];
				nf = objective(d, nt, prior, ng);
				// The step is accepted when the objective does not fall by more than a relative
				// 1e-12. This lets flat plateaus still move instead of stalling on round-off.
				if (nf >= f - 1e-12 * Math.abs(f)) break;
				t /= 2;
			}
			// After 60 halvings with no acceptable point, the loop stops with converged still
			// false. That makes fit() refit under the prior.
			if (!(nf >= f - 1e-12 * Math.abs(f))) break; // stalled: report the edge
			double change = 0;
			for (int k = 0; k < dim; k++) change = Math.max(change, Math.abs(nt[k] - th[k]) / (1 + Math.abs(th[k])));
			System.arraycopy(nt, 0, th, 0, dim);
			System.arraycopy(ng, 0, g, 0, dim);
			f = nf;
			// This stops once any parameter passes 4*RUNAWAY (120), so a separated fit does not
			// spend its 300 iterations chasing infinity. runaway() then reports the parameter.
			if (runawayValue(th) > RUNAWAY * 4) break;
			// Convergence is a relative change below 1e-11 in every parameter, scaled by 1 +
			// |theta|, so that large and small parameters are judged alike.
			if (change < 1e-11) {
				o.converged = true;
				break;
			}
		}
		o.th = th;
		return o;
	}

	private static double runawayValue(double[] th) {
		double m = 0;
		for (double v : th) m = Math.max(m, Math.abs(v));
		return m;
	}

	// --- the Hessian (central gradient differences) ---------------------------

	/**
	 * d2/dth2 of logLik - sum 0.5*lam*th^2 by central gradient differences, symmetrised.
	 */
	static double[][] hessian(Data d, double[] th, double[] prior) {
		int dim = th.length;
		double[][] h = new double[dim][dim];
		double[] gp = new double[dim], gm = new double[dim];
		double[] t = th.clone();
		for (int k = 0; k < dim; k++) {
			// The difference step is 1e-5 scaled by 1 + |theta|. For example, theta = 3 gives e =
			// 4e-5, so the relative precision is the same at any magnitude.
			double e = 1e-5 * (1 + Math.abs(th[k]));
			t[k] = th[k] + e;
			objective(d, t, prior, gp);
			t[k] = th[k] - e;
			objective(d, t, prior, gm);
			t[k] = th[k];
			for (int j = 0; j < dim; j++) h[j][k] = (gp[j] - gm[j]) / (2 * e);
		}
		// Finite differences give a slightly asymmetric matrix. Averaging the two halves makes it
		// symmetric, which the Cholesky-based solve and inverse rely on.
		for (int j = 0; j < dim; j++)
			for (int k = j + 1; k < dim; k++) {
				double v = .5 * (h[j][k] + h[k][j]);
				h[j][k] = v;
				h[k][j] = v;
			}
		return h;
	}

	// --- linear regression (closed form) ---------------------------------------

	private static Result linear(Data d, Result r) {
		// Least squares on the standardised design; sigma is the maximum
		// likelihood residual sd.
		int p = cols(d);
		double[][] x = new double[d.n][p];
		for (int i = 0; i < d.n; i++) {
			int c = 0;
			if (d.intercept) x[i][c++] = 1;
			for (int j = 0; j < d.q; j++) x[i][c++] = d.z[i][j];
		}
		double[][] xtx = new double[p][p];
		double[] xty = new double[p];
		for (int i = 0; i < d.n; i++) for (int a = 0; a < p; a++) {
			xty[a] += x[i][a] * d.y[i];
			for (int b = 0; b < p; b++) xtx[a][b] += x[i][a] * x[i][b];
		}
		double[] beta = solveSpd(xtx, xty);
		// A singular X'X has no Cholesky factor, and this case is reported as dependent
		// covariates.
		if (beta == null) throw new IllegalArgumentException("The covariates are linearly dependent: the fit has no unique solution.");
		double sse = 0;
		for (int i = 0; i < d.n; i++) {
			double e = d.y[i];
			for (int a = 0; a < p; a++) e -= x[i][a] * beta[a];
			sse += e * e;
		}
		// This divides by n, not n - p, so sigma is the maximum likelihood estimate that matches
		// logLik.
		r.sigma = Math.sqrt(sse / d.n);
		r.converged = true;
		r.logLik = -.5 * d.n * (Math.log(2 * Math.PI * r.sigma * r.sigma) + 1);
		unpack(d, beta, r);
		// The covariance is sigma^2 (X'X)^-1 on the standardised scale, then mapped to the raw
		// scale by rawCov.
		double[][] inv = invertSpd(xtx); // X'X^{-1} sigma^2 on the std scale
		if (inv != null) for (double[] row : inv) for (int b = 0; b < p; b++) row[b] *= r.sigma * r.sigma;
		r.cov = inv;
		r.covRaw = inv == null ? null : rawCov(d, inv);
		return r;
	}

	// --- unpacking and the de-standardisation ----------------------------------

	/** theta packs blocks x cols, then (K-1) cuts; both scales go into the result. */
	private static void unpack(Data d, double[] th, Result r) {
		int nb = blocks(d), c = cols(d);
		r.standardised = new double[nb][c];
		r.raw = new double[nb][c];
		double shift = 0; // sum beta_std*mean/sd, moved into the cuts when there is no intercept
		for (int b = 0; b < nb; b++) {
			for (int k = 0; k < c; k++) r.standardised[b][k] = th[b * c + k];
			double s0 = 0;
			for (int j = 0; j < d.q; j++) {
				int k = j + (d.intercept ? 1 : 0);
				r.raw[b][k] = th[b * c + k] / d.sd[j];
				s0 += th[b * c + k] * d.mean[j] / d.sd[j];
			}
			if (d.intercept) {
				// beta0_raw = beta0_std - sum beta_std*mean/sd. For example, beta_std = 2, mean =
				// 10 and sd = 5 give a slope of 0.4 and subtract 4 from the intercept.
				r.raw[b][0] = th[b * c] - s0;
			} else shift = s0;
		}
		if ("ordinal".equals(d.family)) {
			r.cuts = new double[d.K - 1];
			r.cutsRaw = new double[d.K - 1];
			for (int k = 0; k < d.K - 1; k++) {
				r.cuts[k] = th[nb * c + k];
				// An ordinal model has no intercept, so the term sum beta_std*mean/sd that an
				// intercept would absorb moves into every cut instead.
				r.cutsRaw[k] = r.cuts[k] + shift; // cut_raw = cut_std + shift
			}
		}
	}

	/**
	 * G * cov * G^T with G the linear map from standardised to raw parameters.
	 */
	private static double[][] rawCov(Data d, double[][] cov) {
		int dim = cov.length, nb = blocks(d), c = cols(d);
		double[][] a = new double[dim][dim];
		for (int b = 0; b < nb; b++) {
			for (int j = 0; j < d.q; j++) {
				int k = b * c + j + (d.intercept ? 1 : 0);
				a[k][k] = 1 / d.sd[j];
				if (d.intercept) a[b * c][k] = -d.mean[j] / d.sd[j];
			}
			if (d.intercept) a[b * c][b * c] = 1;
		}
		if ("ordinal".equals(d.family)) for (int k = nb * c; k < dim; k++) // cut_raw = cut_std + sum beta_std * mean / sd
		{
			a[k][k] = 1;
			// This relies on the ordinal design having no intercept and one block, so coefficient
			// j sits at column j.
			for (int j = 0; j < d.q; j++) a[k][j] = d.mean[j] / d.sd[j];
		}
		double[][] out = new double[dim][dim];
		for (int i = 0; i < dim; i++)
			for (int j = 0; j < dim; j++) {
				double s = 0;
				for (int k = 0; k < dim; k++) if (a[i][k] != 0)
					for (int l = 0; l < dim; l++) s += a[i][k] * cov[k][l] * a[j][l];
				out[i][j] = s;
			}
		return out;
	}

	// --- numerics ---------------------------------------------------------------

	private static double sigmoid(double e) {
		return e >= 0 ? 1 / (1 + Math.exp(-e)) : Math.exp(e) / (1 + Math.exp(e));
	}

	private static double log1pExp(double e) {
		return e > 0 ? e + Math.log1p(Math.exp(-e)) : Math.log1p(Math.exp(e));
	}

	private static double phiPdf(double z) {
		return Math.exp(-.5 * z * z) / Math.sqrt(2 * Math.PI);
	}

	/** Log of the standard normal cdf; a tail asymptote at -37 and below. */
	static double logPhi(double z) {
		// The clamp keeps log away from 0 where the cdf underflows. Below -37 the asymptote -z^2/2
		// - log(-z) - log(sqrt(2*pi)) takes over.
		if (z > -37) return Math.log(Math.max(Probability.normal(z), Double.MIN_VALUE));
		// leading terms of the lower-tail expansion
		return -.5 * z * z - Math.log(-z) - .5 * Math.log(2 * Math.PI);
	}

	/** logPhi(hi) + log(1 - exp(logPhi(lo) - logPhi(hi))), lo < hi. */
	static double logPhiDiff(double lo, double hi) {
		// For lo > 0 the interval is reflected to (-hi, -lo), which has the same probability by
		// symmetry. The difference is then taken in the lower tail, where both cdfs are small and
		// the subtraction keeps its precision.
		if (lo > 0) return logPhiDiff(-hi, -lo);
		double a = Double.isInfinite(lo) ? Double.NEGATIVE_INFINITY : logPhi(lo);
		double b = logPhi(hi);
		// With lo = -infinity the interval's probability is just Phi(hi).
		if (Double.isInfinite(a)) return b; // F(hi) alone
		// log(F(hi) - F(lo)) = log F(hi) + log1p(-F(lo)/F(hi)), with the ratio taken as exp of a
		// log difference so it cannot underflow.
		return b + Math.log1p(-Math.exp(a - b));
	}

	/**
	 * The inverse standard normal cdf (for the ordinal start).
	 */
	static double normalQuantile(double p) {
		return Probability.normalInverse(p);
	}

	private static double maxAbsDiag(double[][] h) {
		double m = 0;
		for (int k = 0; k < h.length; k++) m = Math.max(m, Math.abs(h[k][k]));
		return m;
	}

	private static double[][] negate(double[][] h) {
		double[][] a = new double[h.length][];
		for (int i = 0; i < h.length; i++) {
			a[i] = h[i].clone();
			for (int j = 0; j < a[i].length; j++) a[i][j] = -a[i][j];
		}
		return a;
	}

	private static double[][] cholesky(double[][] a) {
		int n = a.length;
		double[][] l = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) {
				double s = a[i][j];
				for (int k = 0; k < j; k++) s -= l[i][k] * l[j][k];
				if (i == j) {
					if (!(s > 0)) return null;
					l[i][i] = Math.sqrt(s);
				} else l[i][j] = s / l[j][j];
			}
		return l;
	}

	/**
	 * Solves a*x=b for a symmetric positive-definite a, or null.
	 */
	static double[] solveSpd(double[][] a, double[] b) {
		double[][] l = cholesky(a);
		if (l == null) return null;
		int n = b.length;
		double[] y = new double[n], x = new double[n];
		for (int i = 0; i < n; i++) {
			double s = b[i];
			for (int k = 0; k < i; k++) s -= l[i][k] * y[k];
			y[i] = s / l[i][i];
		}
		for (int i = n - 1; i >= 0; i--) {
			double s = y[i];
			for (int k = i + 1; k < n; k++) s -= l[k][i] * x[k];
			x[i] = s / l[i][i];
		}
		return x;
	}

	/**
	 * The inverse of a symmetric positive-definite a, or null.
	 */
	static double[][] invertSpd(double[][] a) {
		int n = a.length;
		double[][] inv = new double[n][n];
		for (int c = 0; c < n; c++) {
			double[] e = new double[n];
			e[c] = 1;
			double[] col = solveSpd(a, e);
			if (col == null) return null;
			for (int r = 0; r < n; r++) inv[r][c] = col[r];
		}
		return inv;
	}
}
