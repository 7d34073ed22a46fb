package uk.co.weltevik.minerva.util.nptgenerator.distributions;

/**
 * The Gumbel (type I extreme value) distribution of a maximum (order 0) or of a minimum
 * (order 1), with a location and a scale.
 */
public class ExtremeValueDistribution {

	private int order = 0;
	private double location = 0.0;
	private double scale = 1.0;

	/** 0 for the distribution of a maximum, 1 for that of a minimum. */
	public void setOrder(int order) {
		this.order = order;
	}

	public void setLocation(double location) {
		this.location = location;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * exp(-exp(-(x - location)/scale)) for a maximum, 1 - exp(-exp((x - location)/scale)) for a
	 * minimum.
	 */
	public double getCDF(double x) {
		double z = (x - location) / scale;
		return order == 0 ? Math.exp(-Math.exp(-z)) : -Math.expm1(-Math.exp(z));
	}
}
