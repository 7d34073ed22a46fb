package uk.co.weltevik.minerva.util.nptgenerator.distributions;

/**
 * The exponential distribution with a given rate (the inverse of its mean).
 */
public class ExponentialDistribution {

	private double rate = 1.0;

	public void setRate(double rate) {
		this.rate = rate;
	}

	/** P(X &lt;= x) = 1 - exp(-rate x) for x &gt;= 0. */
	public double getCDF(double x) {
		return x <= 0 ? 0.0 : 1.0 - Math.exp(-rate * x);
	}
}
