package uk.co.weltevik.minerva.util.model;

import java.io.Serializable;

/**
 * An interval of real numbers from a lower to an upper bound; either bound may be infinite.
 */
public class Range implements Serializable {

	private static final long serialVersionUID = 1L;

	private double lowerBound;
	private double upperBound;

	/** The range from 0 to 0. */
	public Range() {
	}

	/** @throws MinervaRangeException if the lower bound exceeds the upper bound */
	public Range(double lowerBound, double upperBound) throws MinervaRangeException {
		if (lowerBound > upperBound) throw new MinervaRangeException("The lower bound " + lowerBound + " exceeds the upper bound " + upperBound + ".");
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(double lowerBound) {
		this.lowerBound = lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(double upperBound) {
		this.upperBound = upperBound;
	}

	public double midPoint() {
		return (lowerBound + upperBound) / 2;
	}

	/** The width of the range: upper bound less lower bound. */
	public double size() {
		return upperBound - lowerBound;
	}

	/** True when the value lies in the range, both bounds included. */
	public boolean contains(double value) {
		return contains(value, false, false);
	}

	/** True when the value lies in the range, leaving out each bound whose exclude flag is set. */
	public boolean contains(double value, boolean excludeLowerBound, boolean excludeUpperBound) {
		boolean aboveLower = excludeLowerBound ? value > lowerBound : value >= lowerBound;
		boolean belowUpper = excludeUpperBound ? value < upperBound : value <= upperBound;
		return aboveLower && belowUpper;
	}

	/** "lower - upper", as state names of interval nodes are written. */
	@Override
	public String toString() {
		return lowerBound + " - " + upperBound;
	}

	/** As toString, with finite bounds written as whole numbers. */
	public String toIntString() {
		return intString(lowerBound) + " - " + intString(upperBound);
	}

	private static String intString(double bound) {
		return Double.isInfinite(bound) || Double.isNaN(bound) ? String.valueOf(bound) : String.valueOf((long) bound);
	}
}
