package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Exact laws the routes hand on: a {@link Law} is a cdf (with its left
 * limit where it has atoms) on a finite bracket with its moments; a
 * {@link LawSummary} is a law tabulated at nodes, with its exact cdf and
 * density where known.
 */
final class ExactTransforms {

	private ExactTransforms() {
	}

	/** A law as functions: cdf, left limit, density where continuous, quantile where known. */
	static final class Law {
		DoubleUnaryOperator cdf, cdfLeft, pdf, quantile;
		double lo, hi, mean, var;
		boolean hasAtoms, piecewise;

		Law(DoubleUnaryOperator cdf, double lo, double hi, double mean, double var, boolean hasAtoms,
				boolean piecewise) {
			// A law without atoms has a left limit equal to its cdf.
			this(cdf, cdf, lo, hi, mean, var, hasAtoms, piecewise);
		}

		Law(DoubleUnaryOperator cdf, DoubleUnaryOperator cdfLeft, double lo, double hi, double mean, double var,
				boolean hasAtoms, boolean piecewise) {
			this.cdf = cdf;
			this.cdfLeft = cdfLeft;
			this.lo = lo;
			this.hi = hi;
			this.mean = mean;
			this.var = var;
			this.hasAtoms = hasAtoms;
			this.piecewise = piecewise;
		}
	}

	/**
	 * A law tabulated at ascending nodes x with its cdf F and density f there.
	 * Between nodes the cdf is a monotone cubic through (F, f); an exact cdf,
	 * density or quantile set on it is used instead.
	 */
	static final class LawSummary {
		final double[] x, F, f;
		double mean = Double.NaN, var = Double.NaN;
		DoubleUnaryOperator cdf, pdf, quantileFn;
		private double[] qU, qX;

		LawSummary(double[] x, double[] F, double[] f) {
			this.x = x;
			this.F = F;
			this.f = f;
		}

		double cdfAt(double t) {
			if (cdf != null) return cdf.applyAsDouble(t);
			int n = x.length;
			// At the first node the cdf is F[0], which may be positive (mass at or below it);
			// strictly below it the cdf is 0, and from the last node on it is 1.
			if (t <= x[0]) return t < x[0] ? 0.0 : F[0];
			if (t >= x[n - 1]) return 1.0;
			int i = Arrays.binarySearch(x, t);
			if (i >= 0) return F[i];
			// A miss returns -(insertion point) - 1, so -i - 2 is the node just left of t: for x =
			// {0, 1, 2} and t = 1.5 the search gives -3 and i becomes 1.
			i = -i - 2;
			double h = x[i + 1] - x[i], s = (t - x[i]) / h;
			double s2 = s * s, s3 = s2 * s;
			// Cubic Hermite on the segment, with the node densities scaled by h as end slopes.
			double v = (2 * s3 - 3 * s2 + 1) * F[i] + (s3 - 2 * s2 + s) * h * f[i] + (-2 * s3 + 3 * s2) * F[i + 1]
					+ (s3 - s2) * h * f[i + 1];
			// Clamped between the neighbouring node values, so the result is never below F[i] or
			// above F[i + 1].
			return Math.max(F[i], Math.min(F[i + 1], v));
		}

		double pdfAt(double t) {
			if (pdf != null) return pdf.applyAsDouble(t);
			int n = x.length;
			if (t < x[0] || t > x[n - 1]) return 0.0;
			int i = Arrays.binarySearch(x, t);
			if (i >= 0) return f[i];
			i = -i - 2;
			double s = (t - x[i]) / (x[i + 1] - x[i]);
			// The density is interpolated linearly and is not the derivative of the cubic cdf
			// above.
			return (1 - s) * f[i] + s * f[i + 1];
		}

		double quantile(double u) {
			if (quantileFn != null) return quantileFn.applyAsDouble(u);
			// The cached table answers only an exact grid hit; any other u falls through to
			// bisection.
			if (qU != null) {
				int i = Arrays.binarySearch(qU, u);
				if (i >= 0) return qX[i];
			}
			double a = x[0], b = x[x.length - 1];
			// Any u at or below the cdf at the first node returns that node.
			if (u <= cdfAt(a)) return a;
			// Stops after 200 halvings or once the bracket is within 1e-13 relative.
			for (int it = 0; it < 200 && b - a > 1e-13 * Math.max(1.0, Math.abs(a) + Math.abs(b)); it++) {
				double m = 0.5 * (a + b);
				if (cdfAt(m) < u) a = m; else b = m;
			}
			return 0.5 * (a + b);
		}

		/** Works out and keeps the quantiles at the given probabilities (ascending). */
		void prepareQuantiles(double[] grid) {
			double[] q = new double[grid.length];
			for (int i = 0; i < grid.length; i++) q[i] = quantile(grid[i]);
			qX = q;
			// Cloned, so later changes to the caller's grid do not shift the cached probabilities
			// against qX.
			qU = grid.clone();
		}
	}

	/** The law tabulated at the finite guide points, keeping the exact cdf and density. */
	static LawSummary summarise(DoubleUnaryOperator cdf, DoubleUnaryOperator pdf, double[] guide, double mean,
			double var) {
		// Non-finite guide points are dropped and the rest sorted and de-duplicated, as
		// binarySearch in cdfAt and pdfAt needs.
		double[] x = Arrays.stream(guide).filter(Double::isFinite).sorted().distinct().toArray();
		double[] F = new double[x.length], f = new double[x.length];
		double run = 0;
		for (int i = 0; i < x.length; i++) {
			// The running maximum keeps F non-decreasing and at most 1 even where the supplied cdf
			// wobbles or overshoots.
			run = Math.max(run, Math.min(1.0, cdf.applyAsDouble(x[i])));
			F[i] = run;
			f[i] = pdf.applyAsDouble(x[i]);
		}
		LawSummary L = new LawSummary(x, F, f);
		L.cdf = cdf;
		L.pdf = pdf;
		L.mean = mean;
		L.var = var;
		return L;
	}

	/** Where the cdf first reaches u, bracketed outwards from m in steps of sd; NaN when it runs off. */
	static double quantile(DoubleUnaryOperator cdf, double u, double m, double sd) {
		double s = sd > 0 && Double.isFinite(sd) ? sd : 1.0;
		double a = m - s, b = m + s;
		// The step doubles each time (s, 2s, 4s, ...) until the cdf at a falls below u; the second
		// loop resets s and does the same upward.
		for (int g = 0; g < 200 && cdf.applyAsDouble(a) >= u; g++) a -= (s *= 2);
		s = sd > 0 && Double.isFinite(sd) ? sd : 1.0;
		for (int g = 0; g < 200 && cdf.applyAsDouble(b) < u; g++) b += (s *= 2);
		// NaN when 200 doublings do not reach u or the bracket runs off to infinity.
		if (!Double.isFinite(a) || !Double.isFinite(b) || cdf.applyAsDouble(b) < u) return Double.NaN;
		for (int it = 0; it < 200 && b - a > 1e-13 * Math.max(1.0, Math.abs(a) + Math.abs(b)); it++) {
			double c = 0.5 * (a + b);
			if (cdf.applyAsDouble(c) < u) a = c; else b = c;
		}
		return 0.5 * (a + b);
	}

	/** A mixture as a law on the bracket its components hold all but 1e-12 of their mass in. */
	static Law ofMixture(Mixture mx) {
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY, m = 0, m2 = 0, ws = 0;
		boolean atoms = false;
		// Used only for logpdf in the density below.
		ForwardSampler fs = new ForwardSampler(1, 0L);
		for (int c = 0; c < mx.weights.length; c++) {
			double w = mx.weights[c];
			// Components with zero or negative weight are left out of the bracket, the moments and
			// the density.
			if (w <= 0) continue;
			ws += w;
			double[] mv;
			if (mx.atom[c]) {
				atoms = true;
				double v = mx.params[c][0];
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
				mv = new double[] { v, 0 };
			} else {
				lo = Math.min(lo, ObservedTreeSolve.componentQuantile(mx.families[c], mx.params[c], 1e-12));
				hi = Math.max(hi, ObservedTreeSolve.componentQuantile(mx.families[c], mx.params[c], 1 - 1e-12));
				mv = ForwardSampler.familyMoments(mx.families[c], mx.params[c]);
				if (mv == null) mv = new double[] { Double.NaN, Double.NaN };
			}
			m += w * mv[0];
			// Accumulates E[X^2] = var + mean^2 per component: equal weights on N(0, 1) and N(2,
			// 1) give m = 1, m2 = 3 and variance 2.
			m2 += w * (mv[1] + mv[0] * mv[0]);
		}
		// With no positive weight ws is 0, and mean and variance come out NaN unless exactMoments
		// is set.
		m /= ws;
		m2 /= ws;
		// Exact moments, when the mixture carries them, replace the ones summed here.
		double mean = mx.exactMoments != null ? mx.exactMoments[0] : m;
		double var = mx.exactMoments != null ? mx.exactMoments[1] : Math.max(0, m2 - m * m);
		DoubleUnaryOperator left = t -> {
			double c = mx.cdf(t);
			// The left limit is the cdf less the atom mass at t.
			return c - mx.atomMassAt(t);
		};
		Law law = new Law(mx::cdf, left, lo, hi, mean, var, atoms, false);
		// A density is set only for a mixture without atoms; with atoms pdf stays null.
		if (!atoms) {
			double total = ws;
			law.pdf = t -> {
				double s = 0;
				for (int c = 0; c < mx.weights.length; c++) {
					if (mx.weights[c] <= 0) continue;
					double l = fs.logpdf(mx.families[c], mx.params[c], t);
					// A component whose log density is NaN adds nothing at t.
					if (!Double.isNaN(l)) s += mx.weights[c] * Math.exp(l);
				}
				// Divided by the positive weight total, so the weights need not sum to 1.
				return s / total;
			};
		}
		return law;
	}

	/** The resolved quadrature cells and their edges: nothing in this build reads them off the law. */
	static void attachCells(LawSummary law, List<double[]> cells, List<double[]> edges, int level) {
	}
}
