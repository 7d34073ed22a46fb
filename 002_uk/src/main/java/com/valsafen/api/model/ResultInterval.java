/*
 * Pairs a label and probability from ResultValue with the bounds of the numeric range they cover;
 * toJson is inherited unchanged, so its JSON leaves out both bounds.
 */
package com.valsafen.api.model;

/** The calculated probability of a range of a numeric node. */
public class ResultInterval extends ResultValue {

    private final double lowerBound;

    private final double upperBound;

    public ResultInterval(String label, double value, double lowerBound, double upperBound) {
        super(label, value);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }
}
