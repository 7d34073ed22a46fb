package uk.co.weltevik.minerva.model.hypothesis;

import java.util.ArrayList;
import java.util.List;

/**
 * Frequentist inference for several responses fitted together.
 *
 * <p>The multivariate general linear model:</p>
 *
 * <pre>
 *     Y = X B + E ,   E row-wise iid N(0, Σ)        (Gaussian ML)
 *     B̂ = (X'X)⁻¹X'Y ,   Ŝ = E'E/(n−q)  (residual SSCP, n−q df)
 * </pre>
 *
 * <p>Each term's significance is tested by dropping it from the full
 * model and comparing with <strong>Wilks'</strong> statistic
 * Λ = |E|/|E_reduced|, referred to the <strong>Rao F</strong>
 * approximation. Λ = 1 is no explanation, Λ → 0 is total explanation,
 * and <em>no</em> multiple-testing correction is applied: each term is
 * reported on its own.</p>
 *
 * Pure math, so it can be unit-tested against closed-form cases.
 */
final class MultiResponseClassical {

	private MultiResponseClassical() {}

	/** One row of the multivariate ANOVA table. */
	static final class Term {
		/** Covariate name, or "groups" for the categorical block. */
		String label;
		/** Hypothesis degrees of freedom (block size). */
		int df;
		/** Wilks' Λ ∈ [0,1]: the unexplained fraction. */
		double wilks;
		/** Rao F approximation to Wilks' Λ. */
		double f;
		/** F numerator df. */
		double df1;
		/** F denominator df. */
		double df2;
		/** P(F ≥ f) — the uncorrected level. */
		double p;
	}

	/**
	 * Estimate for one (response, term) pair: row {@code term} of B̂
	 * for response {@code outcome}.
	 */
	static final class Coef {
		/** Index into {@code Y} (response). */
		int outcome;
		/**
		 * Design column: {@code 0} = intercept, {@code 1..p} the
		 * covariates in {@code x} order.
		 */
		int term;
		/** Estimated coefficient b̂. */
		double estimate;
		/** Its standard error, √(XtXi[a][a] · Ŝ[j][j]). */
		double se;
		/** t-ratio with n−q degrees of freedom. */
		double t;
		/** Two-sided p-value on the t distribution. */
		double p;
		/** Interval bounds, b̂ ∓ t_crit · se. */
		double lo, hi;
	}

	/** Residual correlation between two responses, from E. */
	static final class Corr {
		int a, b;
		double r;
		/** Classical t with n−q−1 df testing ρ = 0. */
		double t;
		double p;
	}

	/** All the above, assembled. */
	static final class Result {
		int n;
		int dfError;
		Term[] terms;
		Coef[] coefs;
		Corr[] corrs;
	}

	/**
	 * Analyse. Returns null when the data cannot support the model:
	 * n−q < d or XtX singular (a covariate with no variance, or a
	 * group with no one in it).
	 *  @param y n x d responses
	 *  @param x n x p covariates
	 *  @param g group index per row (0..G-1), or null
	 *  @param groups G
	 *  @param covariates p names
	 *  @param level confidence for the interval bounds, e.g. 0.95 */
	static Result analyse(double[][] y, double[][] x, int[] g, int groups,
			String[] covariates, double level) {
		final int n = y.length;
		final int d = y[0].length;
		final int p = x.length == 0 ? 0 : x[0].length;
		if (x.length == 0) {
			x = new double[n][0];
		}
		final int G = (g == null) ? 0 : groups;
		// The intercept takes one column, each covariate one, and G groups take G−1 indicator
		// columns with group 0 as the baseline; for p = 2 and G = 3, q = 1 + 2 + 2 = 5.
		final int q = 1 + p + Math.max(0, G - 1);

		final double[][] X = design(x, g, G, -1, false);
		final Result out = new Result();
		out.n = n;
		out.dfError = n - q;
		// At least d error degrees of freedom are needed for E to be positive definite, otherwise
		// logDet returns NaN; with n = 6, q = 5 and d = 2 this returns null.
		if (out.dfError < d) {
			return null; // no residual df for the Σ estimate
		}
		// Null here means a pivot below tolerance, such as a constant covariate column or a group
		// level with no rows.
		final double[][] XtXi = invert(crossprod(X, X));
		if (XtXi == null) {
			return null;
		}
		final double[][] B = mul(XtXi, crossprod(X, y));
		final double[][] E = residualSscp(X, y, B);
		// Every Term's Wilks' Λ is exp(ldE − log|E_r|), so if E is not positive definite every Λ
		// becomes NaN.
		final double ldE = logDet(E);

		// ANOVA terms: each covariate in turn, then the group block.
		final List<Term> terms = new ArrayList<Term>();
		for (int a = 0; a < p; a++) {
			// Each reduced model drops one covariate but keeps the group block, so each test is
			// conditional on every other term.
			terms.add(term(covariates[a], 1, ldE, design(x, g, G, a, false),
					y, d, out.dfError));
		}
		if (G > 1) {
			// The whole group block is dropped together, so it is tested on G−1 hypothesis df.
			terms.add(term("groups", G - 1, ldE, design(x, g, G, -1, true),
					y, d, out.dfError));
		}
		out.terms = terms.toArray(new Term[0]);

		final double tq = tQuantile(level, out.dfError);
		final List<Coef> cs = new ArrayList<Coef>();
		for (int j = 0; j < d; j++) {
			for (int a = 0; a <= p; a++) {
				final Coef c = new Coef();
				c.outcome = j;
				c.term = a;
				c.estimate = B[a][j];
				// E[j][j]/dfError is Ŝ[j][j], so se = √(XtXi[a][a]·Ŝ[j][j]); a is the design
				// column, and the loop never reaches the group columns beyond p.
				c.se = Math.sqrt(XtXi[a][a] * E[j][j] / out.dfError);
				c.t = c.estimate / c.se;
				c.p = ClassicalTests.tTwoSided(c.t, out.dfError);
				c.lo = c.estimate - tq * c.se;
				c.hi = c.estimate + tq * c.se;
				cs.add(c);
			}
		}
		out.coefs = cs.toArray(new Coef[0]);

		final List<Corr> rs = new ArrayList<Corr>();
		for (int a = 0; a < d; a++) {
			for (int b = a + 1; b < d; b++) {
				final Corr c = new Corr();
				c.a = a;
				c.b = b;
				c.r = E[a][b] / Math.sqrt(E[a][a] * E[b][b]);
				// Using one fewer df than the error df accounts for the correlation being
				// estimated from residuals.
				final double df = out.dfError - 1;
				// The 1e-300 floor keeps r = ±1 from dividing by zero, which yields a huge finite
				// t instead of infinity or NaN.
				c.t = c.r * Math.sqrt(df / Math.max(1e-300, 1.0 - c.r * c.r));
				c.p = df > 0 ? ClassicalTests.tTwoSided(c.t, df) : Double.NaN;
				rs.add(c);
			}
		}
		out.corrs = rs.toArray(new Corr[0]);
		return out;
	}

	/**
	 * Two-sided t critical value for confidence {@code level}, found by
	 * bisecting {@link ClassicalTests#tTwoSided}.
	 */
	static double tQuantile(final double level, final double df) {
		double lo = 0;
		double hi = 1;
		// Doubling brackets the root: tTwoSided falls as t grows, so stop once the tail is at or
		// below 1 − level; the 1e6 cap ends the loop when level is at or near 1.
		while (ClassicalTests.tTwoSided(hi, df) > 1.0 - level) {
			hi *= 2;
			if (hi >= 1e6) {
				break;
			}
		}
		// The stopping test is relative to hi, and the 200-step cap ends the loop even if that
		// tolerance is never met.
		for (int i = 0; i < 200 && hi - lo > 1e-14 * hi; i++) {
			final double mid = 0.5 * (lo + hi);
			// The tail is still too large, so the critical value lies above mid.
			if (ClassicalTests.tTwoSided(mid, df) > 1.0 - level) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return 0.5 * (lo + hi);
	}

	/** Wilks' Λ for one term via the reduced model, plus the Rao F. */
	private static Term term(final String label, final int dfh,
			final double ldE, final double[][] Xr, final double[][] y,
			final int d, final int dfe) {
		final Term t = new Term();
		t.label = label;
		t.df = dfh;
		final double[][] XtXi = invert(crossprod(Xr, Xr));
		if (XtXi == null) {
			// A singular reduced design leaves wilks, f, df1 and df2 at 0 and sets p to NaN, so
			// callers can tell the term was not testable.
			t.p = Double.NaN;
			return t;
		}
		final double[][] Er = residualSscp(Xr, y,
				mul(XtXi, crossprod(Xr, y)));
		t.wilks = Math.exp(ldE - logDet(Er));
		final double[] f = raoF(t.wilks, d, dfh, dfe);
		t.f = f[0];
		t.df1 = f[1];
		t.df2 = f[2];
		t.p = ClassicalTests.fUpper(t.f, t.df1, t.df2);
		return t;
	}

	/**
	 * Rao's F approximation to Wilks' Λ.
	 *  @param lambda Wilks' Λ
	 *  @param p number of responses
	 *  @param q hypothesis df (term block size)
	 *  @param e error df
	 *  @return {F, df1, df2} */
	static double[] raoF(final double lambda, final int p, final int q,
			final int e) {
		// When p² + q² − 5 ≤ 0, that is p = 1 or q = 1 with the other ≤ 2, s = 1 and the F is
		// exact; for p = 2, q = 2, s = √(12/3) = 2.
		final double s = (p * p + q * q - 5 > 0)
				? Math.sqrt((p * p * q * q - 4.0) / (p * p + q * q - 5.0))
				: 1.0;
		final double m = e - (p - q + 1) / 2.0;
		final double df1 = p * q;
		final double df2 = m * s - (p * q - 2) / 2.0;
		final double l = Math.pow(lambda, 1.0 / s);
		// F = (1 − Λ^{1/s})/Λ^{1/s} · df2/df1; Λ = 0 gives an infinite F.
		return new double[] {(1.0 - l) / l * df2 / df1, df1, df2};
	}

	/**
	 * Design matrix [1 | covariates | groups]. {@code drop} removes
	 * one covariate (-1: none); {@code noGroups} removes the block.
	 */
	private static double[][] design(final double[][] x, final int[] g,
			final int G, final int drop, final boolean noGroups) {
		final int n = x.length;
		final int p = n == 0 ? 0 : x[0].length;
		// For example, p = 3 with one covariate dropped and G = 4 gives 1 + 3 − 1 + 3 = 6 columns.
		final int cols = 1 + p - (drop >= 0 ? 1 : 0)
				+ (noGroups || G < 2 ? 0 : G - 1);
		final double[][] X = new double[n][cols];
		for (int r = 0; r < n; r++) {
			int c = 0;
			X[r][c++] = 1.0;
			for (int a = 0; a < p; a++) {
				if (a != drop) {
					X[r][c++] = x[r][a];
				}
			}
			if (!noGroups && G >= 2) {
				for (int k = 1; k < G; k++) {
					// Group 0 has no indicator and is carried by the intercept; indices outside
					// 0..G−1 get all zeros.
					X[r][c++] = g[r] == k ? 1.0 : 0.0;
				}
			}
		}
		return X;
	}

	/** E = Y'Y - B̂'X'X B̂  (the residual SSCP). */
	private static double[][] residualSscp(final double[][] X,
			final double[][] y, final double[][] B) {
		final int n = y.length;
		final int d = y[0].length;
		final double[][] E = new double[d][d];
		// Residuals are formed row by row rather than through Y'Y − B̂'X'XB̂, which avoids
		// cancellation error.
		for (int r = 0; r < n; r++) {
			final double[] e = new double[d];
			for (int j = 0; j < d; j++) {
				e[j] = y[r][j];
				for (int a = 0; a < B.length; a++) {
					e[j] -= X[r][a] * B[a][j];
				}
			}
			for (int i = 0; i < d; i++) {
				for (int j = 0; j < d; j++) {
					E[i][j] += e[i] * e[j];
				}
			}
		}
		return E;
	}

	/** a'b for row-major matrices (n x p)'(n x q). */
	private static double[][] crossprod(final double[][] a, final double[][] b) {
		final int n = a.length;
		final int p = a[0].length;
		final int q = b[0].length;
		final double[][] out = new double[p][q];
		for (int r = 0; r < n; r++) {
			for (int i = 0; i < p; i++) {
				for (int j = 0; j < q; j++) {
					out[i][j] += a[r][i] * b[r][j];
				}
			}
		}
		return out;
	}

	private static double[][] mul(final double[][] a, final double[][] b) {
		final double[][] out = new double[a.length][b[0].length];
		for (int i = 0; i < a.length; i++) {
			for (int k = 0; k < b.length; k++) {
				for (int j = 0; j < b[0].length; j++) {
					out[i][j] += a[i][k] * b[k][j];
				}
			}
		}
		return out;
	}

	private static double logDet(final double[][] a) {
		return MultivariateNormalExact.logDet(a);
	}

	/**
	 * Gauss-Jordan inversion with partial pivoting; null when the
	 * pivot falls below machine-relative tolerance (a singular XtX —
	 * a constant covariate or an empty group level).
	 */
	static double[][] invert(final double[][] a) {
		final int n = a.length;
		final double[][] m = new double[n][2 * n];
		double scale = 0;
		for (int i = 0; i < n; i++) {
			System.arraycopy(a[i], 0, m[i], 0, n);
			m[i][n + i] = 1.0;
			// The tolerance is relative to the largest diagonal of the input, so rescaling every
			// column does not change whether the matrix counts as singular.
			scale = Math.max(scale, Math.abs(a[i][i]));
		}
		for (int c = 0; c < n; c++) {
			int piv = c;
			for (int r = c + 1; r < n; r++) {
				if (Math.abs(m[r][c]) > Math.abs(m[piv][c])) {
					piv = r;
				}
			}
			// Written as a negation so that a NaN pivot also returns null.
			if (!(Math.abs(m[piv][c]) > 1e-12 * Math.max(scale, 1e-300))) {
				return null;
			}
			// Swapping row references is enough because m is a private working copy.
			final double[] t = m[c];
			m[c] = m[piv];
			m[piv] = t;
			final double dv = m[c][c];
			for (int k = 0; k < 2 * n; k++) {
				m[c][k] /= dv;
			}
			for (int r = 0; r < n; r++) {
				if (r != c) {
					final double f = m[r][c];
					if (f != 0) {
						for (int k = 0; k < 2 * n; k++) {
							m[r][k] -= f * m[c][k];
						}
					}
				}
			}
		}
		final double[][] out = new double[n][n];
		for (int i = 0; i < n; i++) {
			System.arraycopy(m[i], n, out[i], 0, n);
		}
		return out;
	}
}
