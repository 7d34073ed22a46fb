package uk.co.weltevik.minerva.util.nptgenerator.distributions;

import cern.jet.stat.Probability;

/**
 * Student's t distribution with a given number of degrees of freedom.
 */
public class StudentDistribution {

	private int degrees = 1;

	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}

	/** P(T &lt;= t); NaN for fewer than one degree of freedom. */
	public double getCDF(double t) {
		if (degrees < 1) return Double.NaN;
		// Infinite t gives the limits 1 or 0 directly, without passing infinity to the library.
		if (Double.isInfinite(t)) return t > 0 ? 1.0 : 0.0;
		return Probability.studentT(degrees, t);
	}
}
