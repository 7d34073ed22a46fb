package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Probability;

import java.util.Random;
import java.util.function.DoubleUnaryOperator;

/**
 * Normal-distribution helpers and the box-conditioned normal.
 *
 * <p>The box-conditioned normal is
 *
 * <pre>
 *   X = M + B1 (t1 - MT1) + B2 (t2 - MT2) + e,   e ~ N(0, R)
 * </pre>
 *
 * where the K (one or two) Gaussian factors t with mean (MT1, MT2) and covariance
 * [[C11, C12], [C12, C22]] are conditioned onto the box [LO1, HI1] x [LO2, HI2]. Its
 * parameters are packed into a double array at the indices below. With two factors the
 * first one is integrated out numerically (adaptive Simpson in normal-probability space)
 * and the second is handled in closed form through the bivariate normal CDF.
 */
final class GaussianBox {

	static final String FAMILY = "BoxConditionedNormal";
	static final int K = 0;
	static final int M = 1;
	static final int R = 2;
	static final int B1 = 3;
	static final int B2 = 4;
	static final int MT1 = 5;
	static final int MT2 = 6;
	static final int C11 = 7;
	static final int C12 = 8;
	static final int C22 = 9;
	static final int LO1 = 10;
	static final int HI1 = 11;
	static final int LO2 = 12;
	static final int HI2 = 13;
	static final double MIN_PROB = 1e-12;

	private GaussianBox() {
	}

	// ---- the univariate normal -------------------------------------------------
	//
	// The infinite ends are answered directly rather than passed to Probability.normal.

	static double cdf(double z) {
		if (z == Double.POSITIVE_INFINITY) {
			return 1.0;
		}
		if (z == Double.NEGATIVE_INFINITY) {
			return 0.0;
		}
		return Probability.normal(z);
	}

	static double pdf(double z) {
		return Double.isInfinite(z) ? 0.0 : Math.exp(-0.5 * z * z) / Math.sqrt(2.0 * Math.PI);
	}

	/**
	 * The standard normal mass between two standardised ends. An interval lying wholly above
	 * zero is reflected onto the upper tail, where the cdf values are small and their
	 * difference keeps its precision.
	 */
	static double zInterval(double za, double zb) {
		if (!(zb > za)) {
			return 0.0;
		}
		if (za > 0.0) {
			return Math.max(0.0, cdf(-za) - cdf(-zb));
		}
		return Math.max(0.0, cdf(zb) - cdf(za));
	}

	/**
	 * P(lo &lt;= Y &lt;= hi) for Y ~ N(mean, var); a non-positive variance is a point mass at
	 * the mean.
	 */
	static double interval(double mean, double var, double lo, double hi) {
		if (!(var > 0.0)) {
			return mean >= lo && mean <= hi ? 1.0 : 0.0;
		}
		final double sd = Math.sqrt(var);
		return zInterval((lo - mean) / sd, (hi - mean) / sd);
	}

	/**
	 * The moments of N(mean, var) truncated to [lo, hi].
	 *
	 * <ul>
	 *   <li>{@code [mean, variance]}; an infinite end contributes zero to the
	 *       {@code z*pdf(z)} terms.</li>
	 *   <li>{@code [mean, 0]} when the variance is not positive.</li>
	 *   <li>{@code [NaN, NaN]} when the interval carries no probability.</li>
	 * </ul>
	 */
	static double[] truncMoments(double mean, double var, double lo, double hi) {
		if (!(var > 0.0)) {
			return new double[] {mean, 0.0};
		}
		final double sd = Math.sqrt(var);
		final double za = (lo - mean) / sd;
		final double zb = (hi - mean) / sd;
		final double z = zInterval(za, zb);
		if (!(z > 0.0)) {
			return new double[] {Double.NaN, Double.NaN};
		}
		final double pa = pdf(za);
		final double pb = pdf(zb);
		final double apa = Double.isInfinite(za) ? 0.0 : za * pa;
		final double bpb = Double.isInfinite(zb) ? 0.0 : zb * pb;
		final double d = (pa - pb) / z;
		final double e = mean + sd * d;
		final double v = var * Math.max(0.0, 1.0 + (apa - bpb) / z - d * d);
		return new double[] {e, v};
	}

	/**
	 * A draw from N(mean, var) truncated to [lo, hi] by inverse transform of the uniform
	 * {@code u}.
	 */
	static double truncDraw(double mean, double var, double lo, double hi, double u) {
		if (!(var > 0.0)) {
			return mean;
		}
		final double sd = Math.sqrt(var);
		final double za = (lo - mean) / sd;
		final double zb = (hi - mean) / sd;
		final double z;
		// reflect onto the upper tail when the interval lies above the mean, as above
		if (za > 0.0) {
			final double pa = cdf(-za);
			final double pb = cdf(-zb);
			final double p = pb + u * (pa - pb);
			z = -Probability.normalInverse(Math.min(1.0 - 1.0e-16, Math.max(1.0e-300, p)));
		} else {
			final double pa = cdf(za);
			final double pb = cdf(zb);
			final double p = pa + u * (pb - pa);
			z = Probability.normalInverse(Math.min(1.0 - 1.0e-16, Math.max(1.0e-300, p)));
		}
		return Math.min(hi, Math.max(lo, mean + sd * z));
	}

	// Gauss-Legendre weights and abscissae (6, 12 and 20 points, half of each symmetric
	// set), used for |r| below 0.3, below 0.75, and above.
	private static final double[][] GL_W = {
	        {0.1713244923791705, 0.3607615730481384, 0.4679139345726904},
	        {0.04717533638651177, 0.1069393259953183, 0.1600783285433464, 0.2031674267230659,
	                0.2334925365383547, 0.2491470458134029},
	        {0.01761400713915212, 0.04060142980038694, 0.06267204833410905, 0.08327674157670475,
	                0.1019301198172404, 0.1181945319615184, 0.1316886384491766, 0.1420961093183821,
	                0.1491729864726037, 0.1527533871307259} };

	private static final double[][] GL_X = {
	        {0.9324695142031522, 0.6612093864662647, 0.238619186083197},
	        {0.9815606342467191, 0.904117256370475, 0.769902674194305, 0.5873179542866171,
	                0.3678314989981802, 0.1252334085114692},
	        {0.9931285991850949, 0.9639719272779138, 0.912234428251326, 0.8391169718222188,
	                0.7463319064601508, 0.636053680726515, 0.5108670019508271, 0.3737060887154196,
	                0.2277858511416451, 0.07652652113349732} };

	/**
	 * The upper bivariate normal probability P(X &gt; dh, Y &gt; dk) for standard normals with
	 * correlation r, following Genz's bvnu (Drezner-Wesolowsky method), with the infinite
	 * ends answered directly.
	 */
	static double bvnu(double dh, double dk, double r) {
		if (dh == Double.POSITIVE_INFINITY || dk == Double.POSITIVE_INFINITY) {
			return 0.0;
		}
		if (dh == Double.NEGATIVE_INFINITY) {
			return dk == Double.NEGATIVE_INFINITY ? 1.0 : cdf(-dk);
		}
		if (dk == Double.NEGATIVE_INFINITY) {
			return cdf(-dh);
		}
		if (r == 0.0) {
			return cdf(-dh) * cdf(-dk);
		}
		// Below |r| 0.925 the integral runs over asin(r), which is well behaved. Nearer ±1 the
		// expansion in sqrt(1 - r^2) takes over, because it keeps its accuracy there.
		final double twopi = 2.0 * Math.PI;
		final double h = dh;
		double k = dk;
		double hk = h * k;
		double bvn = 0.0;
		final double ar = Math.abs(r);
		final int rule = ar < 0.3 ? 0 : (ar < 0.75 ? 1 : 2);
		final double[] w = GL_W[rule];
		final double[] x = GL_X[rule];
		if (ar < 0.925) {
			final double hs = (h * h + k * k) / 2.0;
			final double asr = Math.asin(r) / 2.0;
			for (int i = 0; i < w.length; i++) {
				for (int is = -1; is <= 1; is += 2) {
					final double sn = Math.sin(asr * (1.0 + is * x[i]));
					bvn += w[i] * Math.exp((sn * hk - hs) / (1.0 - sn * sn));
				}
			}
			return bvn * asr / twopi + cdf(-h) * cdf(-k);
		}
		// A negative r is handled as the reflected problem with k negated, and the sign is undone
		// at the end.
		if (r < 0.0) {
			k = -k;
			hk = -hk;
		}
		// At |r| exactly 1, bvn stays 0 and only the cdf terms below remain, which gives the
		// degenerate limit.
		if (ar < 1.0) {
			final double as = 1.0 - r * r;
			double a = Math.sqrt(as);
			final double bs = (h - k) * (h - k);
			final double asr = -(bs / as + hk) / 2.0;
			final double c = (4.0 - hk) / 8.0;
			final double d = (12.0 - hk) / 80.0;
			// An exponent below -100 contributes nothing measurable, and skipping it keeps exp
			// from underflowing.
			if (asr > -100.0) {
				bvn = a * Math.exp(asr) * (1.0 - c * (bs - as) * (1.0 - d * bs) / 3.0 + c * d * as * as);
			}
			if (hk > -100.0) {
				final double b = Math.sqrt(bs);
				final double sp = Math.sqrt(twopi) * cdf(-b / a);
				bvn -= Math.exp(-hk / 2.0) * sp * b * (1.0 - c * bs * (1.0 - d * bs) / 3.0);
			}
			a /= 2.0;
			for (int i = 0; i < w.length; i++) {
				for (int is = -1; is <= 1; is += 2) {
					double xs = a * (1.0 + is * x[i]);
					xs = xs * xs;
					final double rs = Math.sqrt(1.0 - xs);
					bvn += a * w[i] * (Math.exp(-bs / (2.0 * xs) - hk / (1.0 + rs)) / rs
					        - Math.exp(-(bs / xs + hk) / 2.0) * (1.0 + c * xs * (1.0 + 5.0 * d * xs)));
				}
			}
			bvn = -bvn / twopi;
		}
		if (r > 0.0) {
			return bvn + cdf(-Math.max(h, k));
		}
		if (h >= k) {
			return -bvn;
		}
		// This is the mass of the strip between h and k. It is taken on the side of zero where the
		// cdf differences keep their precision.
		final double l = h < 0.0 ? cdf(k) - cdf(h) : cdf(-h) - cdf(-k);
		return l - bvn;
	}

	// ---- the one-linear-factor kernel ------------------------------------------

	/**
	 * P(X &lt;= x AND Y in [lo, hi]) for a bivariate normal (X, Y) with mean (mx, my) and
	 * covariance [[vx, cxy],[cxy, vy]]. A degenerate axis is treated as a point mass, and a
	 * correlation within 1e-12 of +/-1 as a deterministic line.
	 */
	static double prob2(double mx, double vx, double my, double vy, double cxy,
			double x, double lo, double hi) {
		if (!(vy > 0.0)) {
			return my >= lo && my <= hi ? interval(mx, vx, Double.NEGATIVE_INFINITY, x) : 0.0;
		}
		if (!(vx > 0.0)) {
			return mx <= x ? interval(my, vy, lo, hi) : 0.0;
		}
		final double sx = Math.sqrt(vx);
		final double sy = Math.sqrt(vy);
		final double rho = cxy / (sx * sy);
		// Within 1e-12 of a perfect correlation, X <= x is the same event as Y on one side of
		// ystar. For example, with rho > 0, my 0, mx 0, sy 2, sx 1 and x 1, ystar is 2.
		if (Math.abs(rho) > 1.0 - 1.0e-12) {
			final double ystar = my + Math.signum(rho) * (x - mx) * sy / sx;
			return rho > 0.0 ? interval(my, vy, lo, Math.min(hi, ystar))
					: interval(my, vy, Math.max(lo, ystar), hi);
		}
		final double zx = (x - mx) / sx;
		final double zl = (lo - my) / sy;
		final double zh = (hi - my) / sy;
		// a rounding excursion below zero is floored
		final double v = bvnu(-zx, -zh, rho) - bvnu(-zx, -zl, rho);
		return Math.max(0.0, v);
	}

	// ---- the outer integral over the first factor ------------------------------

	/**
	 * The integral of f(t1) against the first factor's normal density restricted to
	 * [LO1, HI1], i.e. E[f(t1); LO1 &lt;= t1 &lt;= HI1] (not normalised by the interval's mass).
	 * The integration runs in probability space, reflected onto the upper tail when the
	 * interval lies above the mean.
	 */
	static double overT1(final double[] p, final DoubleUnaryOperator f) {
		final double mt = p[MT1];
		final double s = Math.sqrt(p[C11]);
		final double a = (p[LO1] - mt) / s;
		final double b = (p[HI1] - mt) / s;
		final boolean upper = a > 0.0;
		// The interval is mapped to [ua, ub] in uniform space, so the integrand lives on a finite
		// range even when the ends are infinite.
		final double ua = upper ? cdf(-b) : cdf(a);
		final double ub = upper ? cdf(-a) : cdf(b);
		if (!(ub > ua)) {
			return 0.0;
		}
		final DoubleUnaryOperator g = u -> {
			// u is clamped so that normalInverse never sees 0 or 1, which would return infinity.
			final double z = Probability.normalInverse(Math.min(1.0 - 1.0e-16, Math.max(1.0e-300, u)));
			return f.applyAsDouble(mt + s * (upper ? -z : z));
		};
		// The depth of 18 caps the recursion, so a rough integrand still returns, with the best
		// estimate at that depth.
		return adaptiveSimpson(g, ua, ub, 1.0e-11, 18);
	}

	/** The probability that the factors fall inside the box. */
	static double boxProbability(final double[] p) {
		// p[K] is stored as a double, so it is cast to int before it is compared with 1.
		if ((int) p[K] == 1) {
			return interval(p[MT1], p[C11], p[LO1], p[HI1]);
		}
		return overT1(p, t1 -> interval(cond2Mean(p, t1), cond2Var(p), p[LO2], p[HI2]));
	}

	// mean of the second factor given the first
	private static double cond2Mean(final double[] p, final double t1) {
		// C11 must be positive here, because it is the divisor.
		return p[MT2] + p[C12] / p[C11] * (t1 - p[MT1]);
	}

	// variance of the second factor given the first
	private static double cond2Var(final double[] p) {
		// The value is floored at zero so that rounding in a near-singular covariance cannot give
		// a negative variance.
		return Math.max(0.0, p[C22] - p[C12] * p[C12] / p[C11]);
	}

	/** P(X &lt;= x) given the box; NaN when the box carries no probability. */
	static double cdf(final double[] p, final double x) {
		final double pb = boxProbability(p);
		if (!(pb > 0.0)) {
			return Double.NaN;
		}
		final double num;
		if ((int) p[K] == 1) {
			// With one factor, X and t1 are jointly normal with Var X = R + B1^2 C11 and Cov(X,
			// t1) = B1 C11.
			num = prob2(p[M], p[R] + p[B1] * p[B1] * p[C11], p[MT1], p[C11], p[B1] * p[C11], x,
			        p[LO1], p[HI1]);
		} else {
			final double v2 = cond2Var(p);
			num = overT1(p, t1 -> {
				final double m2 = cond2Mean(p, t1);
				// Given t1, X is normal with this mean, and it is still correlated with t2 through
				// B2.
				final double mx = p[M] + p[B1] * (t1 - p[MT1]) + p[B2] * (m2 - p[MT2]);
				return prob2(mx, p[R] + p[B2] * p[B2] * v2, m2, v2, p[B2] * v2, x, p[LO2], p[HI2]);
			});
		}
		// Clamped to [0, 1] because the quadrature and the floors can overshoot slightly.
		return Math.max(0.0, Math.min(1.0, num / pb));
	}

	/**
	 * The moments of the factors given the box:
	 * {@code [E t1, E t2, Var t1, Cov(t1, t2), Var t2]} (the second-factor entries are zero
	 * with a single factor).
	 */
	static double[] boxMoments(final double[] p) {
		if ((int) p[K] == 1) {
			final double[] tm = truncMoments(p[MT1], p[C11], p[LO1], p[HI1]);
			return new double[] {tm[0], 0.0, tm[1], 0.0, 0.0};
		}
		final double v2 = cond2Var(p);
		final double pb = boxProbability(p);
		final double[] acc = new double[5];
		final DoubleUnaryOperator w = t1 -> interval(cond2Mean(p, t1), v2, p[LO2], p[HI2]);
		// Each moment is an integral over t1 of the second factor's box mass, divided by the box
		// probability. If pb is 0, every entry becomes NaN.
		final double e1 = overT1(p, t1 -> t1 * w.applyAsDouble(t1)) / pb;
		final double e11 = overT1(p, t1 -> t1 * t1 * w.applyAsDouble(t1)) / pb;
		final double e2 = overT1(p, t1 -> {
			final double wt = w.applyAsDouble(t1);
			return wt > 0.0 ? wt * truncMoments(cond2Mean(p, t1), v2, p[LO2], p[HI2])[0] : 0.0;
		}) / pb;
		final double e12 = overT1(p, t1 -> {
			final double wt = w.applyAsDouble(t1);
			return wt > 0.0 ? t1 * wt * truncMoments(cond2Mean(p, t1), v2, p[LO2], p[HI2])[0] : 0.0;
		}) / pb;
		final double e22 = overT1(p, t1 -> {
			final double wt = w.applyAsDouble(t1);
			if (!(wt > 0.0)) {
				return 0.0;
			}
			final double[] tm1 = truncMoments(cond2Mean(p, t1), v2, p[LO2], p[HI2]);
			return wt * (tm1[1] + tm1[0] * tm1[0]);
		}) / pb;
		acc[0] = e1;
		acc[1] = e2;
		acc[2] = Math.max(0.0, e11 - e1 * e1);
		// The covariance is not floored, because it may properly be negative.
		acc[3] = e12 - e1 * e2;
		acc[4] = Math.max(0.0, e22 - e2 * e2);
		return acc;
	}

	/** The mean and variance of X given the box. */
	static double[] moments(final double[] p) {
		final double[] t = boxMoments(p);
		final double d1 = t[0] - p[MT1];
		final double d2 = (int) p[K] == 1 ? 0.0 : t[1] - p[MT2];
		final double mean = p[M] + p[B1] * d1 + p[B2] * d2;
		// The variance of a linear form in (t1, t2) plus the independent noise R.
		final double var = p[R] + p[B1] * p[B1] * t[2] + 2.0 * p[B1] * p[B2] * t[3] + p[B2] * p[B2] * t[4];
		return new double[] {mean, Math.max(0.0, var)};
	}

	/**
	 * n stratified draws of the factors given the box, shuffled: {@code [t1, t2]}, with
	 * {@code t2} null for a single factor. With two factors t1 is drawn from its marginal
	 * (tabulated on a grid in probability space) and t2 from its truncated conditional.
	 */
	static double[][] drawBox(final double[] p, final int n, final Random rnd) {
		final double[] t1 = new double[n];
		if ((int) p[K] == 1) {
			for (int i = 0; i < n; i++) {
				// One uniform is drawn per stratum [i/n, (i+1)/n), which spreads the draws evenly
				// over the truncated distribution.
				t1[i] = truncDraw(p[MT1], p[C11], p[LO1], p[HI1], (i + rnd.nextDouble()) / n);
			}
			shuffle(t1, rnd);
			return new double[][] {t1, null};
		}
		final double v2 = cond2Var(p);
		final double mt = p[MT1];
		final double s = Math.sqrt(p[C11]);
		final double a = (p[LO1] - mt) / s;
		final double b = (p[HI1] - mt) / s;
		final boolean upper = a > 0.0;
		final double ua = upper ? cdf(-b) : cdf(a);
		final double ub = upper ? cdf(-a) : cdf(b);
		// The grid has 4000 steps in probability space. Each step costs one interval evaluation,
		// and the inversion below is linear within a step.
		final int g = 4000;
		final double[] uu = new double[g + 1];
		final double[] tt = new double[g + 1];
		final double[] cum = new double[g + 1];
		for (int j = 0; j <= g; j++) {
			uu[j] = ua + (ub - ua) * j / g;
			final double z = Probability.normalInverse(Math.min(1.0 - 1.0e-16, Math.max(1.0e-300, uu[j])));
			tt[j] = Math.min(p[HI1], Math.max(p[LO1], mt + s * (upper ? -z : z)));
		}
		// cumulative (trapezoidal) mass of the second factor's box over the grid
		double prev = interval(cond2Mean(p, tt[0]), v2, p[LO2], p[HI2]);
		for (int j = 1; j <= g; j++) {
			final double cur = interval(cond2Mean(p, tt[j]), v2, p[LO2], p[HI2]);
			cum[j] = cum[j - 1] + 0.5 * (prev + cur) * (uu[j] - uu[j - 1]);
			prev = cur;
		}
		final double total = cum[g];
		final double[] t2 = new double[n];
		for (int i = 0; i < n; i++) {
			// The draws are stratified over the cumulative mass. A total of 0 makes every target 0
			// and sends the search to the first cells.
			final double target = (i + rnd.nextDouble()) / n * total;
			int lo = 0;
			int hi = g;
			while (hi - lo > 1) {
				final int mid = (lo + hi) >>> 1;
				if (cum[mid] < target) {
					lo = mid;
				} else {
					hi = mid;
				}
			}
			final double span = cum[hi] - cum[lo];
			// A cell with zero mass falls back to its midpoint rather than dividing by zero.
			final double f = span > 0.0 ? (target - cum[lo]) / span : 0.5;
			final double u = uu[lo] + f * (uu[hi] - uu[lo]);
			final double z = Probability.normalInverse(Math.min(1.0 - 1.0e-16, Math.max(1.0e-300, u)));
			t1[i] = Math.min(p[HI1], Math.max(p[LO1], mt + s * (upper ? -z : z)));
			// t2 is drawn after t1, from its conditional given t1, so each pair is joint.
			t2[i] = truncDraw(cond2Mean(p, t1[i]), v2, p[LO2], p[HI2], rnd.nextDouble());
		}
		// shuffle the pairs together
		for (int i = n - 1; i > 0; i--) {
			final int j = rnd.nextInt(i + 1);
			double x = t1[i];
			t1[i] = t1[j];
			t1[j] = x;
			x = t2[i];
			t2[i] = t2[j];
			t2[j] = x;
		}
		return new double[][] {t1, t2};
	}

	private static void shuffle(final double[] v, final Random rnd) {
		for (int i = v.length - 1; i > 0; i--) {
			final int j = rnd.nextInt(i + 1);
			final double x = v[i];
			v[i] = v[j];
			v[j] = x;
		}
	}

	/**
	 * Adaptive Simpson with a tolerance relative to the integrand's sampled scale, plus
	 * Double.MIN_NORMAL so that an integrand that is zero everywhere still converges.
	 */
	static double adaptiveSimpson(DoubleUnaryOperator f, double a, double b, double relTol, int depth) {
		// scale the tolerance from samples: an endpoint alone misses a concentrated integrand
		double scale = 0;
		for (int i = 0; i <= 32; i++) {
			scale = Math.max(scale, Math.abs(f.applyAsDouble(a + (b - a) * i / 32.0)));
		}
		// Double.MIN_NORMAL keeps tol positive when the scale is 0, so the recursion can stop.
		final double tol = relTol * scale * (b - a) + Double.MIN_NORMAL;
		final double fa = f.applyAsDouble(a);
		final double fb = f.applyAsDouble(b);
		final double m = 0.5 * (a + b);
		final double fm = f.applyAsDouble(m);
		final double whole = (b - a) / 6.0 * (fa + 4.0 * fm + fb);
		return simpson(f, a, b, fa, fm, fb, whole, tol, depth);
	}

	private static double simpson(DoubleUnaryOperator f, double a, double b,
			double fa, double fm, double fb, double whole, double tol, int depth) {
		final double m = 0.5 * (a + b);
		final double lm = 0.5 * (a + m);
		final double rm = 0.5 * (m + b);
		final double flm = f.applyAsDouble(lm);
		final double frm = f.applyAsDouble(rm);
		final double left = (m - a) / 6.0 * (fa + 4.0 * flm + fm);
		final double right = (b - m) / 6.0 * (fm + 4.0 * frm + fb);
		final double sum = left + right;
		if (depth <= 0 || Math.abs(sum - whole) <= 15.0 * tol) {
			// This is the Richardson correction for Simpson's rule, where the error in the halves
			// is about (sum - whole) / 15.
			return sum + (sum - whole) / 15.0;
		}
		// The tolerance is halved for each half, so the total error budget stays the same.
		return simpson(f, a, m, fa, flm, fm, left, tol / 2.0, depth - 1)
				+ simpson(f, m, b, fm, frm, fb, right, tol / 2.0, depth - 1);
	}

}
