package uk.co.weltevik.minerva.util.nptgenerator.distributions;

import cern.jet.stat.Probability;

/**
 * The log-normal distribution: ln X is normal with the given mean and standard deviation.
 */
public class LogNormalDistribution {

	private double mean = 0.0;
	private double sd = 1.0;

	public void setParameters(double mean, double sd) {
		this.mean = mean;
		this.sd = sd;
	}

	/** Phi((ln x - mean) / sd) for x &gt; 0. */
	public double getCDF(double x) {
		// Zero and negative x have no logarithm and carry no probability, so the CDF is 0 there.
		if (x <= 0) return 0.0;
		// Positive infinity returns 1 without taking its logarithm.
		if (Double.isInfinite(x)) return 1.0;
		return Probability.normal((Math.log(x) - mean) / sd);
	}
}
