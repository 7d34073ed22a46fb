package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Full information likelihood for a block of continuous nodes. The model is k latent factors f~N(0,I) with
 * lower-triangular loadings:
 * <pre>
 *   x_i = m_i + Σ_{f≤i} λ_if·f_f + ε_i ,  ε_i ~ N(0,u_i²)
 * </pre>
 * so Λ is lower-triangular and Σ = Λ_k Λ_kᵀ + diag(u²) is positive definite. The mean m_i is either a free
 * per-variable intercept (means on; λ, u then capture variation about it) or a shrinkage toward a target mean with
 * pseudocount kappa0 (means off). All settings come from the context. Sufficient stats are cached per series array,
 * which makes repeated densities during inference cheap.
 */
final class FactorLikelihood implements SeriesModels.Model {

	static final String NV = "__nv";			// variable count d
	static final String NF = "__kf";			// factor count k
	static final String M0 = "__fm0_";			// mean target ("__fm0_i"; used when means are off)
	static final String K0 = "__fk0";			// pseudocount kappa0
	static final String MEANS = "__fmeans";		// 1 = free per-variable intercept

	private final double ll;

	FactorLikelihood(Map<String, Double> c, double[] y, Map<String, Double> p) { ll = logLik(c, y, p); }

	/** Parameter names for d vars × k factors: m (if means), then lower-triangular l per row, then u. */
	static List<String> paramNames(int d, int k, boolean means) {
		List<String> out = new ArrayList<>();
		if (means) for (int i = 1; i <= d; i++) out.add("m" + i);
		for (int i = 1; i <= d; i++) for (int f = 1; f <= Math.min(i, k); f++) out.add("l" + i + "_" + f);
		for (int i = 1; i <= d; i++) out.add("u" + i);
		return out;
	}

	// data-only sufficient stats depend only on the series array, recomputed constantly during inference → cache
	private static final Map<double[], double[]> STATS = Collections.synchronizedMap(new WeakHashMap<double[], double[]>());

	/** Sufficient stats of the complete rows: [n, mean(d), scatter(d x d)]. */
	static double[] stats(double[] y, int d) {
		double[] s = STATS.get(y);
		if (s != null) return s;
		int rows = y.length / d;
		List<double[]> keep = new ArrayList<>();
		for (int r = 0; r < rows; r++) {
			double[] row = new double[d]; boolean ok = true;
			for (int i = 0; i < d; i++) { row[i] = y[r * d + i]; if (!Double.isFinite(row[i])) { ok = false; break; } }
			if (ok) keep.add(row);
		}
		int n = keep.size();
		s = new double[1 + d + d * d]; s[0] = n;
		// two-pass scatter (compute mean then deviations) for numerical stability
		for (double[] r : keep) for (int i = 0; i < d; i++) s[1 + i] += r[i] / n;
		for (double[] r : keep) for (int i = 0; i < d; i++) for (int j = 0; j < d; j++)
			s[1 + d + i * d + j] += (r[i] - s[1 + i]) * (r[j] - s[1 + j]);
		STATS.put(y, s);
		return s;
	}

	static double logLik(Map<String, Double> c, double[] y, Map<String, Double> p) {
		// If k is missing it defaults to 1. If d < 1 the model is invalid and returns −∞.
		int d = (int) Math.round(c.getOrDefault(NV, 0.0)), k = (int) Math.round(c.getOrDefault(NF, 1.0));
		if (d < 1) return Double.NEGATIVE_INFINITY;
		double[] st = stats(y, d); int n = (int) st[0];
		// With no complete rows there is no data, and the likelihood is taken as 1.
		if (n == 0) return 0;
		// Σ = Λ Λᵀ + diag(u²) ; Λ lower-triangular by construction
		double[][] sig = new double[d][d], lam = new double[d][k];
		for (int i = 0; i < d; i++) for (int f = 0; f < Math.min(i + 1, k); f++) {
			Double v = p.get("l" + (i + 1) + "_" + (f + 1)); if (v == null || !Double.isFinite(v)) return Double.NEGATIVE_INFINITY;
			lam[i][f] = v;
		}
		for (int i = 0; i < d; i++) {
			// !(u > 0) also rejects NaN. A positive u makes Σ positive definite, but the Cholesky
			// check below still guards against rounding.
			Double u = p.get("u" + (i + 1)); if (u == null || !(u > 0)) return Double.NEGATIVE_INFINITY;
			for (int j = 0; j < d; j++) { double v = 0; for (int f = 0; f < k; f++) v += lam[i][f] * lam[j][f]; sig[i][j] = v; }
			sig[i][i] += u * u;
		}
		// cholesky Σ = L Lᵀ
		double[][] l = new double[d][d]; double logDet = 0;
		for (int i = 0; i < d; i++) for (int j = 0; j <= i; j++) {
			double v = sig[i][j]; for (int q = 0; q < j; q++) v -= l[i][q] * l[j][q];
			if (i == j) { if (!(v > 0)) return Double.NEGATIVE_INFINITY; l[i][i] = Math.sqrt(v); logDet += 2 * Math.log(l[i][i]); }
			else l[i][j] = v / l[j][j];
		}
		double kappa0 = c.getOrDefault(K0, 0.01);
		// tr(Σ⁻¹S) by solving col by col from the scatter stats — no explicit inverse needed
		double tr = 0;
		double[] col = new double[d];
		for (int j = 0; j < d; j++) {
			for (int i = 0; i < d; i++) col[i] = st[1 + d + i * d + j];
			// Only the j-th entry of Σ⁻¹S's column j is needed for the trace.
			double[] x = solve(l, col); tr += x[j];
		}
		boolean means = c.getOrDefault(MEANS, 0.0) > 0.5;
		double[] dm = new double[d];
		for (int i = 0; i < d; i++) if (means) {
			Double m = p.get("m" + (i + 1)); if (m == null || !Double.isFinite(m)) return Double.NEGATIVE_INFINITY;
			dm[i] = st[1 + i] - m;
		} else dm[i] = st[1 + i] - c.getOrDefault(M0 + (i + 1), st[1 + i]);
		double[] z = forward(l, dm); double q = 0; for (double v : z) q += v * v;		// dmᵀΣ⁻¹dm via forward solve
		if (means)
			return -0.5 * n * d * SeriesModels.LOG2PI - 0.5 * n * logDet - 0.5 * tr - 0.5 * n * q;
		// This is the marginal over the mean under a prior N(m0, Σ/kappa0). The
		// kappa0·n/(kappa0+n) factor shrinks the mean deviation term. For example, kappa0 = 0.01
		// and n = 99 gives about 0.01.
		return -0.5 * n * d * SeriesModels.LOG2PI - 0.5 * n * logDet - 0.5 * tr
				- 0.5 * d * Math.log((kappa0 + n) / kappa0) - kappa0 * n / (2 * (kappa0 + n)) * q;
	}

	/** Solve L z = b by forward substitution (L lower triangular). */
	private static double[] forward(double[][] l, double[] b) {
		int d = b.length; double[] z = new double[d];
		for (int i = 0; i < d; i++) { double v = b[i]; for (int q = 0; q < i; q++) v -= l[i][q] * z[q]; z[i] = v / l[i][i]; }
		return z;
	}

	/** Solve Σ x = b via L Lᵀ x = b (forward then back substitution). */
	private static double[] solve(double[][] l, double[] b) {
		int d = b.length; double[] z = forward(l, b), x = new double[d];
		for (int i = d - 1; i >= 0; i--) { double v = z[i]; for (int q = i + 1; q < d; q++) v -= l[q][i] * x[q]; x[i] = v / l[i][i]; }
		return x;
	}

	@Override
	public double logLik() { return ll; }

	@Override
	public double[] oneStepSample(Random rng) {
		return new double[0];
	}

	@Override
	public double[][] oneStepMoments() {
		return new double[][]{new double[0], new double[0]};
	}

	@Override
	public SeriesModels.Draw draw(int h, Random rng, boolean path) {
		SeriesModels.Draw dr = new SeriesModels.Draw(); dr.forecasts = new double[0]; return dr;
	}
}
