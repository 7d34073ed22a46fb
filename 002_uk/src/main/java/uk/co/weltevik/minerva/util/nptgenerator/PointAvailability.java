package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

public class PointAvailability extends Function {

	public static final String displayName = "pointAvailability";
	public static boolean isPointAvailability(String functionName) {
		return displayName.equals(functionName);
	}

	public static final String[] parameterDisplayNames = { "TTF", "TTR", "Time" };
	/**
	 * All three parameters are node references, so none can be evaluated as a plain number.
	 */
	public static final int[] NODE_REFERENCE_POSITIONS = { 0, 1, 2 };

	/**
	 * Closed-form point availability for the single-unit up/down process with
	 * exponential up-times (rate <code>lambda</code>) and exponential down-times
	 * (rate <code>mu</code>):
	 *
	 * <pre>A(t) = mu/(lambda+mu) + lambda/(lambda+mu) * exp(-(lambda+mu) * t)</pre>
	 *
	 * i.e. starting from an up state the probability the unit is up at time t.
	 * Availability dips below 1 and then recovers toward the long-run availability
	 * <code>mu/(lambda+mu)</code>.
	 *
	 * <p>Edge cases: t&le;0 &rarr; 1 (a unit is up at t=0); lambda&le;0 (never fails) &rarr; 1;
	 * mu&le;0 (never repaired) &rarr; the reliability <code>exp(-lambda*t)</code>.
	 */
	public static double availabilityExpExp(double lambda, double mu, double t) {
		// Written as !(t > 0) so a NaN t also returns 1.
		if (!(t > 0)) return 1.0;
		if (lambda <= 0) return 1.0;
		if (mu <= 0)     return Math.exp(-lambda * t);
		double s = lambda + mu;
		// e.g. lambda 1, mu 3, t 0: 3/4 + 1/4 = 1; as t grows it tends to 0.75.
		return mu / s + (lambda / s) * Math.exp(-s * t);
	}

	// ---------- general distribution-based availability ----------

	/**
	 * A non-negative TTF or TTR distribution used by the general availability solver:
	 * its survival function and its probability mass over a sub-interval.
	 */
	public interface TimeDist {
		/** P(T &gt; t). */
		double survival(double t);
		/** P(T in (a, b]). */
		double mass(double a, double b);
	}

	/**
	 * Numerical solve of the up/down renewal process for arbitrary (not necessarily
	 * exponential) TTF and TTR distributions.
	 *
	 * <p>A starts up at 0. The unit fails after TTF and a repair holds it down for
	 * TTR before it is good again. <code>A(t) = S_TTF(t) + &sum; m(u)·S_TTF(t-u)</code>
	 * where <code>m</code> is the renewal density of the up&rarr;failure&rarr;repair cycle,
	 * solved by discretising the convolution of the binned up-time and repair-time masses.
	 */
	public static double availability(double t, TimeDist ttf, TimeDist ttr, int gridN) {
		if (!(t > 0)) return 1.0;
		// At least 16 bins, so a small or negative gridN still yields a usable grid.
		int n = Math.max(16, gridN);
		double h = t / n;

		double[] f = new double[n];   // P(up-time in bin i)
		double[] g = new double[n];   // P(repair-time in bin i)
		for (int i = 0; i < n; i++) {
			// Negative or NaN masses from a distribution are clamped to zero so they cannot make
			// the convolution negative.
			f[i] = nonNeg(ttf.mass(i * h, (i + 1) * h));
			g[i] = nonNeg(ttr.mass(i * h, (i + 1) * h));
		}
		// c[i] = P(one full up+repair cycle ends in bin i) = (f*g)[i]
		double[] c = new double[n];
		for (int i = 0; i < n; i++) {
			double s = 0;
			for (int k = 0; k <= i; k++) s += f[k] * g[i - k];
			c[i] = s;
		}
		// renewal density m[i] = c[i] + sum_{j<=i} c[i-j]·m[j], solved for m[i]
		double denom = 1 - c[0];
		// Floor keeps the division finite when almost every cycle ends in the first bin.
		if (denom < 1e-12) denom = 1e-12;
		double[] m = new double[n];
		for (int i = 0; i < n; i++) {
			double acc = c[i];
			for (int j = 0; j < i; j++) acc += c[i - j] * m[j];
			m[i] = acc / denom;
		}
		// A(t) = S_TTF(t) + sum_i m[i]·S_TTF(t - midpoint_i)
		double a = ttf.survival(t);
		for (int i = 0; i < n; i++) {
			if (m[i] <= 0) continue;
			// Each renewal is placed at its bin midpoint, so the result carries an error of about
			// half a bin width.
			a += m[i] * ttf.survival(t - (i + 0.5) * h);
		}
		// Clamped to [0,1] because discretisation error can push the sum outside a probability.
		if (Double.isNaN(a) || a < 0) return 0.0;
		return a > 1.0 ? 1.0 : a;
	}

	/**
	 * Availability profile, solved once. Returns <code>A</code> at the
	 * <code>gridN+1</code> grid points 0, dt, 2dt, &hellip; up to and including
	 * <code>tMax</code> (at least 16 intervals).
	 */
	public static double[] availabilityProfile(double tMax, TimeDist ttf, TimeDist ttr, int gridN) {
		int n = Math.max(16, gridN);
		double[] a = new double[n + 1];
		a[0] = 1.0;
		// Non-positive or NaN tMax returns all ones, matching availability() at t at most 0.
		if (!(tMax > 0)) { Arrays.fill(a, 1.0); return a; }
		double h = tMax / n;

		double[] f = new double[n];
		double[] g = new double[n];
		for (int i = 0; i < n; i++) {
			f[i] = nonNeg(ttf.mass(i * h, (i + 1) * h));
			g[i] = nonNeg(ttr.mass(i * h, (i + 1) * h));
		}
		double[] c = new double[n];
		for (int i = 0; i < n; i++) {
			double s = 0;
			for (int k = 0; k <= i; k++) s += f[k] * g[i - k];
			c[i] = s;
		}
		double denom = 1 - c[0];
		if (denom < 1e-12) denom = 1e-12;
		double[] m = new double[n];
		for (int i = 0; i < n; i++) {
			double acc = c[i];
			for (int j = 0; j < i; j++) acc += c[i - j] * m[j];
			m[i] = acc / denom;
		}
		// Point k uses only renewals in bins before k, so a[n] equals availability(tMax) on the
		// same grid.
		for (int k = 1; k <= n; k++) {
			double tk = k * h;
			double val = ttf.survival(tk);
			for (int i = 0; i < k; i++) {
				// The negated test also skips NaN renewal densities.
				if (!(m[i] > 0)) continue;
				val += m[i] * ttf.survival(tk - (i + 0.5) * h);
			}
			if (Double.isNaN(val) || val < 0) val = 0.0;
			if (val > 1.0) val = 1.0;
			a[k] = val;
		}
		return a;
	}

	private static double nonNeg(double v) { return (Double.isNaN(v) || v < 0) ? 0.0 : v; }

	/**
	 * pointAvailability consumes distributions rather than plain parameters, so it
	 * cannot be generated as an NPT; calling it on the NPT path is an error.
	 */
	private static NPTGeneratorException unexpanded() {
		// The message points users to APC or the constant-hazard function, since no DD path
		// exists.
		return new NPTGeneratorException("pointAvailability reached NPT generation. It consumes the "
				+ "ttf/ttr distributions, so it is computed by simulating the up/down renewal sequence "
				+ "on the particle (APC) engine \u2014 run this model under APC. "
				+ "(For constant-hazard up/down times use availabilityExpT(1/mttf, 1/mttr, t) under "
				+ "either engine; a distribution-based DD path is not yet available.)");
	}

	private PointAvailability(ExtendedNode extendedNode, List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);
	}

	/**
	 * Always throws: pointAvailability cannot be generated on the NPT path.
	 */
	public static Function PointAvailability(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
		throw unexpanded();
	}

	public static double[] PointAvailability(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw unexpanded();
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	/**
	 * Every instance method throws, so an instance that reaches NPT generation fails at its first
	 * use.
	 */
	public void calculateProbability(DataSet dataSet) throws NPTGeneratorException {
		throw unexpanded();
	}

	public double calculateMean(DataSet dataSet) throws NPTGeneratorException {
		throw unexpanded();
	}

	public double calculateVariance(DataSet dataSet) throws NPTGeneratorException {
		throw unexpanded();
	}

	public double calculateMeanFromParameter(double[] params) throws NPTGeneratorException {
		throw unexpanded();
	}

	public double calculateVarianceFromParameter(double[] params) throws NPTGeneratorException {
		throw unexpanded();
	}
}
