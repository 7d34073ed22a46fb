package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;
import java.util.Random;

/**
 * Gaussian block conditioned on observed values. Plans the regression of obs on fed and of rest on
 * fed+obs once, then reuses them per particle for weights and for draws.
 */
final class ExactFeedIsland {

	final int[] fed, obs, rest;
	private final double[] mF, mO, mR;
	private final double[] e;							// observed values (aligned to obs)
	private final double[][] a, lO;						// A (|obs| x |fed|) and lower Cholesky of Σ_OO − A ΣFO
	private final double[][] b, lR;						// B (|rest| x |U|), B=[B_F | B_O] and lower Cholesky of Σ_RR − B ΣUR

	private ExactFeedIsland(int[] fed, int[] obs, int[] rest, double[] m, double[] e,
			double[][] a, double[][] lO, double[][] b, double[][] lR) {
		this.fed = fed; this.obs = obs; this.rest = rest;
		this.mF = pick(m, fed); this.mO = pick(m, obs); this.mR = pick(m, rest);
		this.e = e; this.a = a; this.lO = lO; this.b = b; this.lR = lR;
	}

	/** Plans the block. Returns null if a covariance block cannot be factored (→ inert). */
	static ExactFeedIsland plan(double[] m, double[][] c, int[] fed, int[] obs, double[] e, int[] rest) {
		// fed-fed solve, shared by the obs regression
		double[][] lF = ForwardSampler.choleskyPsd(sub(c, fed, fed), true);
		if (lF == null) return null;
		// obs regression: A rows solve lF lF^T a = c[fed, oi]
		double[][] a = new double[obs.length][];
		for (int o = 0; o < obs.length; o++) a[o] = solve(lF, row(c, obs[o], fed));
		// observation conditional on fed
		double[][] sO = sub(c, obs, obs);
		for (int i = 0; i < obs.length; i++)
			for (int j = 0; j < obs.length; j++) {
				double s = 0; for (int f = 0; f < fed.length; f++) s += a[i][f] * c[fed[f]][obs[j]];
				sO[i][j] -= s;
			}
		// observation conditional must factor; else inert (null)
		double[][] lO = obs.length == 0 ? new double[0][0] : ForwardSampler.choleskyPsd(sO, true);
		if (lO == null) return null;
		// rest regression: B rows solve lU lU^T b = c[U, ri], U = [fed, obs]
		int[] u = concat(fed, obs);
		double[][] lU = ForwardSampler.choleskyPsd(sub(c, u, u), true);
		if (lU == null) return null;
		double[][] b = new double[rest.length][];
		for (int r = 0; r < rest.length; r++) b[r] = solve(lU, row(c, rest[r], u));
		// rest conditional on U
		double[][] sR = sub(c, rest, rest);
		for (int i = 0; i < rest.length; i++)
			for (int j = 0; j < rest.length; j++) {
				double s = 0; for (int k = 0; k < u.length; k++) s += b[i][k] * c[u[k]][rest[j]];
				sR[i][j] -= s;
			}
		// the rest conditional may be only positive semi-definite, so it is factored in the lenient mode
		double[][] lR = rest.length == 0 ? new double[0][0] : ForwardSampler.choleskyPsd(sR, false);
		if (lR == null) return null;
		return new ExactFeedIsland(fed, obs, rest, m, e, a, lO, b, lR);
	}

	/** Per-particle log p(obs | fed) up to a constant, from the staged feed columns. */
	double[] logWeights(double[][] fv, int n) {
		double[] lw = new double[n];
		if (obs.length == 0) return lw;
		double[] r = new double[obs.length];
		// The residual e − mO − A(fv − mF) is whitened by lO, and its squared norm is the Gaussian
		// exponent. The log-determinant is the same for every particle, so it is dropped.
		for (int k = 0; k < n; k++) {
			for (int o = 0; o < obs.length; o++) {
				double v = e[o] - mO[o];
				for (int f = 0; f < fed.length; f++) v -= a[o][f] * (fv[f][k] - mF[f]);
				r[o] = v;
			}
			double[] z = forward(lO, r);
			double q = 0; for (double x : z) q += x * x;
			lw[k] = -0.5 * q;
		}
		return lw;
	}

	/** Joint draw of the rest given resampled feed columns + obs: x_R = mR + B_F(fv−mF) + B_O(e−mO) + lR·z. */
	double[][] drawRest(double[][] fv, int n, Random rng) {
		int nr = rest.length, nf = fed.length;
		double[][] x = new double[nr][n];
		double[] z = new double[nr];
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < nr; i++) z[i] = rng.nextGaussian();
			for (int i = 0; i < nr; i++) {
				double v = mR[i];
				// The first nf columns of b are the fed coefficients.
				for (int f = 0; f < nf; f++) v += b[i][f] * (fv[f][k] - mF[f]);
				// The columns from nf onward are the obs coefficients, which follow the u = [fed,
				// obs] order.
				for (int o = 0; o < obs.length; o++) v += b[i][nf + o] * (e[o] - mO[o]);
				for (int j = 0; j <= i; j++) v += lR[i][j] * z[j];			// lR lower-triangular
				x[i][k] = v;
			}
		}
		return x;
	}

	private static double[] pick(double[] v, int[] idx) { double[] out = new double[idx.length]; for (int i = 0; i < idx.length; i++) out[i] = v[idx[i]]; return out; }
	private static double[][] sub(double[][] c, int[] r, int[] s) { double[][] out = new double[r.length][s.length]; for (int i = 0; i < r.length; i++) for (int j = 0; j < s.length; j++) out[i][j] = c[r[i]][s[j]]; return out; }
	private static double[] row(double[][] c, int i, int[] s) { double[] out = new double[s.length]; for (int j = 0; j < s.length; j++) out[j] = c[i][s[j]]; return out; }
	private static int[] concat(int[] x, int[] y) { int[] out = Arrays.copyOf(x, x.length + y.length); System.arraycopy(y, 0, out, x.length, y.length); return out; }

	/** forward solve lower-triangular l z = r. */
	private static double[] forward(double[][] l, double[] r) {
		double[] z = new double[r.length];
		for (int i = 0; i < r.length; i++) { double s = r[i]; for (int j = 0; j < i; j++) s -= l[i][j] * z[j]; z[i] = s / l[i][i]; }
		return z;
	}

	/** solve l lᵀ x = r. */
	private static double[] solve(double[][] l, double[] r) {
		double[] z = forward(l, r);
		int d = z.length; double[] x = new double[d];
		for (int i = d - 1; i >= 0; i--) { double s = z[i]; for (int j = i + 1; j < d; j++) s -= l[j][i] * x[j]; x[i] = s / l[i][i]; }
		return x;
	}
}
