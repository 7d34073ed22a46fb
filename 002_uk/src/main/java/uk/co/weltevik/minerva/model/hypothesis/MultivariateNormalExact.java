package uk.co.weltevik.minerva.model.hypothesis;

/**
 * Exact multivariate-normal updating under a conjugate
 * normal-inverse-Wishart prior.
 *
 * <p>Given a complete-case observation matrix Y (n x d) the posterior
 * stays conjugate, which makes every quantity here closed-form:</p>
 *
 * <pre>
 *   posterior   nu_n = nu0 + n, kappa_n = kappa0 + n
 *               with the cross-product scatter S_n = S0 + scatter
 *                 + kappa0*n/kappa_n * (ybar-m0)(ybar-m0)'
 *   means       m_n T-distributed, scale sqrt(S_n[i][i] / (kappa_n * df))
 *   variance    shape (nu_n-d+1)/2, rate S_n[i][i]/2
 *   correlation Fisher's "most probable" density for the posterior
 *               S_n[i][j] / sqrt(S_n[i][i] S_n[j][j])
 *   evidence    the marginal likelihood for a sample from a
 *               multivariate normal, normaliser terms included
 * </pre>
 *
 * Held as a pure object so the maths can be tested against
 * closed-form cases.
 */
public final class MultivariateNormalExact {

	/** Dimension (number of nodes). */
	public final int d;
	/** Observation count after complete-case filtering. */
	public final int n;

	public final double kappa0;
	public final double nu0;
	public final double kappan;
	public final double nun;

	/** Prior means. */
	public final double[] m0;
	/** Posterior means, m_n. */
	public final double[] mn;
	/** Sample means, ybar. */
	public final double[] ybar;
	/** Prior scatter matrix. */
	public final double[][] s0;
	/** Posterior scatter matrix, S_n. */
	public final double[][] sn;
	/** Sum of cross-products of deviations about ybar. */
	public final double[][] scatter;

	/**
	 * @param rows the complete-case matrix (n x d), in node order
	 * @param m0 prior means (length d)
	 * @param kappa0 prior pseudo-observation count
	 * @param s0 prior scatter (d x d)
	 * @param nu0 prior degrees of freedom */
	public MultivariateNormalExact(final double[][] rows, final double[] m0,
			final double kappa0, final double[][] s0, final double nu0) {
		this.n = rows.length;
		this.d = m0.length;
		this.m0 = m0.clone();
		this.kappa0 = kappa0;
		this.nu0 = nu0;
		this.s0 = copy(s0);

		this.ybar = new double[d];
		for (final double[] r : rows) {
			for (int i = 0; i < d; i++) {
				// Math.max(1, n) keeps an empty input from dividing by zero, so ybar stays all
				// zeros.
				this.ybar[i] += r[i] / Math.max(1, n);
			}
		}
		this.scatter = new double[d][d];
		for (final double[] r : rows) {
			for (int i = 0; i < d; i++) {
				for (int j = 0; j < d; j++) {
					this.scatter[i][j] += (r[i] - ybar[i]) * (r[j] - ybar[j]);
				}
			}
		}

		this.kappan = kappa0 + n;
		this.nun = nu0 + n;
		this.mn = new double[d];
		for (int i = 0; i < d; i++) {
			this.mn[i] = (kappa0 * m0[i] + n * ybar[i]) / kappan;
		}
		this.sn = new double[d][d];
		// This is the shrinkage weight on the squared offset between ybar and m0; with kappa0 =
		// 0.01 and n = 10, w ≈ 0.00999.
		final double w = kappa0 * n / kappan;
		for (int i = 0; i < d; i++) {
			for (int j = 0; j < d; j++) {
				this.sn[i][j] = s0[i][j] + scatter[i][j]
						+ w * (ybar[i] - m0[i]) * (ybar[j] - m0[j]);
			}
		}
	}

	/**
	 * A weak default prior for {@code rows}: {m0, kappa0, S0, nu0} with
	 * m0 = ybar, kappa0 = 0.01, S0 = diag of the sample variances (1
	 * where a variance is not positive), nu0 = d + 2.
	 */
	public static Object[] defaultPrior(final double[][] rows, final int d) {
		final double[] m = new double[d];
		final double[] v = new double[d];
		final int n = rows.length;
		for (final double[] r : rows) {
			for (int i = 0; i < d; i++) {
				// Unlike the constructor, this divides by n unguarded, so empty rows give NaN
				// means.
				m[i] += r[i] / n;
			}
		}
		for (final double[] r : rows) {
			for (int i = 0; i < d; i++) {
				v[i] += (r[i] - m[i]) * (r[i] - m[i]) / Math.max(1, n - 1);
			}
		}
		final double[][] s = new double[d][d];
		for (int i = 0; i < d; i++) {
			s[i][i] = v[i] > 0 ? v[i] : 1.0;
		}
		// The elements are in constructor order {m0, kappa0, s0, nu0}; d + 2 keeps nu0 − d + 1 = 3
		// positive, so tDf stays above 2.
		return new Object[] {m, 1e-2, s, d + 2.0};
	}

	/** Posterior marginal-mean degrees of freedom: nu_n - d + 1. */
	public double tDf() {
		// For d = 1 this reduces to nu_n, the usual univariate normal-inverse-gamma case.
		return nun - d + 1.0;
	}

	/**
	 * Posterior marginal mean {m_n[i], sd, df} of node {@code i}.
	 * sd = sqrt(sn[i][i] / (kappa_n * df)); the marginal is Student t.
	 */
	public double[] mean(final int i) {
		final double df = tDf();
		return new double[] {mn[i], Math.sqrt(sn[i][i] / (kappan * df)), df};
	}

	/** Posterior marginal variance {shape, rate} of node {@code i}. */
	public double[] variance(final int i) {
		return new double[] {(nun - d + 1.0) / 2.0, sn[i][i] / 2.0};
	}

	/**
	 * Posterior predictive marginal of node {@code i}: a Student t,
	 * {m_n[i], sd*sqrt((kappa_n+1)/kappa_n), df}.
	 */
	public double[] predictive(final int i) {
		final double df = tDf();
		return new double[] {mn[i],
				Math.sqrt(sn[i][i] * (kappan + 1.0) / (kappan * df)), df};
	}

	/**
	 * Fisher's "most probable" correlation posterior for moment
	 * estimate {@code rho} on {@code nObs} effective observations.
	 * rho is clamped just inside (-1, 1); pdf, cdf and quantile are
	 * computed numerically on a fine grid and cached.
	 */
	public static FisherCorrelation fisher(final double rho,
			final double nObs) {
		return new FisherCorrelation(rho, nObs);
	}

	/** The Fisher correlation posterior for nodes (i, j). */
	public FisherCorrelation correlation(final int i, final int j) {
		return new FisherCorrelation(
				sn[i][j] / Math.sqrt(sn[i][i] * sn[j][j]), nun - d + 3.0);
	}

	/** The Fisher correlation under the prior, for contrast. */
	public FisherCorrelation priorCorrelation(final int i, final int j) {
		return new FisherCorrelation(
				s0[i][j] / Math.sqrt(s0[i][i] * s0[j][j]), nu0 - d + 3.0);
	}

	/** log marginal likelihood (evidence); larger = better-supported. */
	public double logEvidence() {
		return -0.5 * n * d * Math.log(Math.PI)
				+ logMultiGamma(d, nun / 2.0)
				- logMultiGamma(d, nu0 / 2.0)
				+ 0.5 * nu0 * logDet(s0)
				- 0.5 * nun * logDet(sn)
				+ 0.5 * d * (Math.log(kappa0) - Math.log(kappan));
	}

	/**
	 * The evidence under the independence assumption: the sum of the
	 * per-node univariate evidences. The difference between
	 * {@link #logEvidence()} and this measures the dependency between
	 * the nodes.
	 */
	public double logEvidenceIndependent() {
		double s = 0.0;
		// This is each node's univariate prior df under the same normal-inverse-Wishart prior; for
		// d = 1 it agrees with logEvidence.
		final double nu = nu0 - d + 1.0;
		for (int i = 0; i < d; i++) {
			final double sni = s0[i][i] + scatter[i][i]
					+ kappa0 * n / kappan * (ybar[i] - m0[i])
							* (ybar[i] - m0[i]);
			s += -0.5 * n * Math.log(Math.PI)
					+ ClassicalTests.logGamma((nu + n) / 2.0)
					- ClassicalTests.logGamma(nu / 2.0)
					+ 0.5 * nu * Math.log(s0[i][i])
					- 0.5 * (nu + n) * Math.log(sni)
					+ 0.5 * (Math.log(kappa0) - Math.log(kappan));
		}
		return s;
	}

	/** log Gamma_p(a) = (p(p-1)/4) log pi + sum_j logGamma(a - j/2). */
	static double logMultiGamma(final int p, final double a) {
		double s = 0.25 * p * (p - 1) * Math.log(Math.PI);
		for (int j = 0; j < p; j++) {
			s += ClassicalTests.logGamma(a - 0.5 * j);
		}
		return s;
	}

	/** log|a| via Cholesky; {@link Double#NaN} when not positive definite. */
	static double logDet(final double[][] a) {
		final int n = a.length;
		final double[][] l = new double[n][n];
		double s = 0.0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j <= i; j++) {
				double v = a[i][j];
				for (int k = 0; k < j; k++) {
					v -= l[i][k] * l[j][k];
				}
				if (i == j) {
					if (!(v > 0.0)) {
						return Double.NaN;
					}
					l[i][i] = Math.sqrt(v);
					s += 2.0 * Math.log(l[i][i]);
				} else {
					l[i][j] = v / l[j][j];
				}
			}
		}
		return s;
	}

	private static double[][] copy(final double[][] a) {
		final double[][] c = new double[a.length][];
		for (int i = 0; i < a.length; i++) {
			c[i] = a[i].clone();
		}
		return c;
	}

	/**
	 * Fisher's correlation posterior on a fine z-grid; pdf/cdf/
	 * quantile in r. The grid spans atanh(rho) +/- 12/sqrt(nObs-3)
	 * in z.
	 */
	public static final class FisherCorrelation {
		public final double rho;
		public final double nObs;
		private final double[] grid; // r values at the z-grid nodes
		private final double[] cdf;
		private final double norm;

		static final int G = 4000;

		FisherCorrelation(final double rho, final double nObs) {
			// Clamping keeps atanh(rho) and log(1 − rho²) finite.
			this.rho = Math.max(-0.999999999999, Math.min(0.999999999999, rho));
			this.nObs = nObs;
			this.grid = new double[G + 1];
			final double[] f = new double[G + 1];
			final double zc = atanh(this.rho);
			// For nObs below 4 the grid width falls back to unit spread.
			final double sz = 1.0 / Math.sqrt(Math.max(1.0, nObs - 3.0));
			final double zlo = zc - 12.0 * sz;
			final double zhi = zc + 12.0 * sz;
			for (int k = 0; k <= G; k++) {
				final double z = zlo + (zhi - zlo) * k / G;
				final double r = Math.tanh(z);
				grid[k] = r;
				// The density is integrated over z = atanh(r), so it is multiplied by dr/dz = 1 −
				// r².
				f[k] = density(r) * (1 - r * r); // Jacobian dr/dz
			}
			// cumulative by the trapezoid rule on the z grid
			this.cdf = new double[G + 1];
			final double h = (zhi - zlo) / G;
			for (int k = 1; k <= G; k++) {
				cdf[k] = cdf[k - 1] + 0.5 * h * (f[k - 1] + f[k]);
			}
			// The trapezoid total is kept so that pdf can normalise the unnormalised density.
			this.norm = cdf[G];
			for (int k = 0; k <= G; k++) {
				cdf[k] /= norm;
			}
		}

		private static double atanh(final double r) {
			return 0.5 * Math.log((1 + r) / (1 - r));
		}

		/** Fisher's "most probable" density in r, unnormalised. */
		public double density(final double r) {
			if (r > -1 && r < 1) {
				final double nn = nObs;
				final double lg = Math.log(nn - 2)
						+ ClassicalTests.logGamma(nn - 1)
						- ClassicalTests.logGamma(nn - 0.5)
						- 0.5 * Math.log(2 * Math.PI)
						+ 0.5 * (nn - 1) * Math.log(1 - rho * rho)
						+ 0.5 * (nn - 4) * Math.log(1 - r * r)
						- (nn - 1.5) * Math.log(1 - rho * r);
				return Math.exp(lg) * hyp(nn - 0.5, 0.5 * (1 + rho * r));
			}
			return 0;
		}

		/** 2F1(0.5, 0.5; c; z) by direct series (z in (0,1), |.| < 1). */
		static double hyp(final double c, final double z) {
			// terms: ((1/2)_k (1/2)_k / (c)_k) z^k / k!
			double term = 1.0;
			double sum = 1.0;
			for (int k = 0; k < 100000; k++) {
				// Every term is positive when z is in (0, 1), so the relative test ends the sum;
				// the cap bounds the work as z nears 1.
				term *= ((0.5 + k) * (0.5 + k)) / ((c + k) * (k + 1)) * z;
				sum += term;
				if (term < 1e-16 * sum) {
					break;
				}
			}
			return sum;
		}

		public double cdf(final double r) {
			if (r <= grid[0]) {
				return 0;
			}
			if (r >= grid[G]) {
				return 1;
			}
			int lo = 0, hi = G; // invariant grid is monotone increasing
			while (hi - lo > 1) {
				final int m = (lo + hi) >>> 1;
				if (grid[m] <= r) {
					lo = m;
				} else {
					hi = m;
				}
			}
			// Linear interpolation between neighbouring grid nodes; the grid is strictly
			// increasing because tanh is.
			final double t = (r - grid[lo]) / (grid[hi] - grid[lo]);
			return cdf[lo] + t * (cdf[hi] - cdf[lo]);
		}

		public double quantile(final double p) {
			int lo = 0, hi = G;
			while (hi - lo > 1) {
				final int m = (lo + hi) >>> 1;
				// This finds the first node whose cdf reaches p, so p outside [0, 1] snaps to a
				// grid end.
				if (cdf[m] < p) {
					lo = m;
				} else {
					hi = m;
				}
			}
			final double span = cdf[hi] - cdf[lo];
			// A flat stretch of the cdf has zero span, and the midpoint is used to avoid dividing
			// by zero.
			final double t = span > 0 ? (p - cdf[lo]) / span : 0.5;
			return grid[lo] + t * (grid[hi] - grid[lo]);
		}

		/** {mean, variance} by quadrature of the grid density. */
		public double[] moments() {
			double m = 0, m2 = 0;
			for (int k = 1; k <= G; k++) {
				final double w = cdf[k] - cdf[k - 1];
				final double r = 0.5 * (grid[k] + grid[k - 1]);
				m += w * r;
				m2 += w * r * r;
			}
			return new double[] {m, Math.max(0, m2 - m * m)};
		}

		/** Normalised density in r, for plotting. */
		public double pdf(final double r) {
			return density(r) / norm;
		}
	}
}
