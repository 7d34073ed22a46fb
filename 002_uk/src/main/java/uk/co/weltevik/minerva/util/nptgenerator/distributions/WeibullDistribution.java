package uk.co.weltevik.minerva.util.nptgenerator.distributions;

/**
 * The Weibull distribution with a shape and a scale.
 */
public class WeibullDistribution {

	private double shape = 1.0;
	private double scale = 1.0;

	public void setParameters(double shape, double scale) {
		this.shape = shape;
		this.scale = scale;
	}

	/** 1 - exp(-(x / scale)^shape) for x &gt;= 0. */
	public double getCDF(double x) {
		// expm1 keeps precision when (x / scale)^shape is tiny; at x = scale the result is 1 -
		// e^-1, about 0.632.
		return x <= 0 ? 0.0 : -Math.expm1(-Math.pow(x / scale, shape));
	}
}
