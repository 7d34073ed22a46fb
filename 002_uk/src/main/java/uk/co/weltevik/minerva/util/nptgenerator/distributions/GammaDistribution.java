package uk.co.weltevik.minerva.util.nptgenerator.distributions;

import cern.jet.stat.Gamma;

/**
 * The gamma distribution with shape alpha and scale beta (mean alpha beta).
 */
public class GammaDistribution {

	private double alpha = 1.0;
	private double beta = 1.0;

	public void setParameters(double alpha, double beta) {
		this.alpha = alpha;
		this.beta = beta;
	}

	/** The regularised lower incomplete gamma function P(alpha, x / beta); NaN if undefined. */
	public double getCDF(double x) {
		if (x <= 0) return 0.0;
		if (Double.isInfinite(x)) return 1.0;
		try {
			return Gamma.incompleteGamma(alpha, x / beta);
		} catch (ArithmeticException e) {
			return Double.NaN;
		}
	}
}
