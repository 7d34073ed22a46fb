package uk.co.weltevik.minerva.model.hypothesis;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.List;

/**
 * Frequentist inference on several nodes at once — the classical side.
 *
 * <p>Mirror of {@link MultivariateNormalExact}: the observations are
 * the same complete cases, and the outputs are the means, standard
 * deviations and pairwise correlations (from {@code S/(n−1)}), their
 * classical significance and Fisher-z confidence bounds. Bartlett's
 * test of sphericity checks whether the correlation matrix is the
 * identity, i.e. whether the nodes are mutually uncorrelated.</p>
 *
 * Pure math.
 */
final class MultivariateClassical {

	private MultivariateClassical() {}

	/**
	 * One pairwise correlation with its classical inference.
	 */
	static final class Pair {
		int a, b;
		double r;
		/** t statistic and two-sided p-value on n-2 df. */
		double t, p;
		/** Fisher-z confidence bounds. */
		double lo, hi;
	}

	/**
	 * Everything the classical analysis produced.
	 */
	static final class Result {
		int n, d;
		double[] mean;
		double[] sd;
		Pair[] pairs;
		/** Bartlett sphericity chi-square, its df, and the p-value. */
		double bartlett, bartlettDf, bartlettP;
	}

	/**
	 * @param rows the complete-case matrix (n x d)
	 * @param level the confidence level for the pair bounds */
	static Result analyse(final double[][] rows, final double level) {
		final Result out = new Result();
		final int n = rows.length;
		final int d = rows.length == 0 ? 0 : rows[0].length;
		out.n = n;
		out.d = d;
		out.mean = new double[d];
		out.sd = new double[d];
		for (final double[] r : rows) {
			for (int i = 0; i < d; i++) {
				// Dividing inside the loop means an empty input gives n = 0 and 0/0 = NaN means,
				// with no exception.
				out.mean[i] += r[i] / n;
			}
		}
		final double[][] c = new double[d][d];
		for (final double[] r : rows) {
			for (int i = 0; i < d; i++) {
				for (int j = 0; j < d; j++) {
					c[i][j] += (r[i] - out.mean[i]) * (r[j] - out.mean[j])
							/ (n - 1);
				}
			}
		}
		for (int i = 0; i < d; i++) {
			out.sd[i] = Math.sqrt(c[i][i]);
		}
		final double[][] corr = new double[d][d];
		for (int i = 0; i < d; i++) {
			for (int j = 0; j < d; j++) {
				// A zero standard deviation makes the correlations for that node NaN, and those
				// then spread into the Bartlett statistic.
				corr[i][j] = c[i][j] / (out.sd[i] * out.sd[j]);
			}
		}
		final double z = Probability.normalInverse(0.5 + level / 2.0);
		final List<Pair> ps = new ArrayList<Pair>();
		for (int i = 0; i < d; i++) {
			for (int j = i + 1; j < d; j++) {
				final Pair p = new Pair();
				p.a = i;
				p.b = j;
				p.r = corr[i][j];
				final double df = n - 2;
				p.t = p.r * Math.sqrt(df / Math.max(1e-300, 1.0 - p.r * p.r));
				p.p = df > 0 ? ClassicalTests.tTwoSided(p.t, df)
						: Double.NaN;
				// Fisher z is infinite at r = ±1, and then tanh gives bounds of ±1.
				final double fz = 0.5 * Math.log((1 + p.r) / (1 - p.r));
				// The z standard error 1/√(n−3) is only defined for n > 3; otherwise the bounds
				// are NaN.
				final double se = n > 3 ? 1.0 / Math.sqrt(n - 3)
						: Double.NaN;
				p.lo = Math.tanh(fz - z * se);
				p.hi = Math.tanh(fz + z * se);
				ps.add(p);
			}
		}
		out.pairs = ps.toArray(new Pair[0]);
		final double ld = MultivariateNormalExact.logDet(corr);
		out.bartlettDf = d * (d - 1) / 2.0;
		// The statistic is −(n − 1 − (2d + 5)/6)·ln|R|; with d = 2 and n = 20, the multiplier is
		// 19 − 1.5 = 17.5.
		out.bartlett = -(n - 1 - (2.0 * d + 5.0) / 6.0) * ld;
		// logDet returns NaN for a correlation matrix that is not positive definite, and the
		// p-value then becomes NaN rather than being computed.
		out.bartlettP = Double.isFinite(out.bartlett)
				? ClassicalTests.chiSquareUpper(out.bartlett,
						out.bartlettDf)
				: Double.NaN;
		return out;
	}
}
