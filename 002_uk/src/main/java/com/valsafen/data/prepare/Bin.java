package com.valsafen.data.prepare;

/** One bin of a discretised column: its lower and upper bound and how many values fall in it. */
public final class Bin {

    private final double lower;
    private final double upper;
    /**
     * Not final and package-private, so code in this package can add to the count while the bounds
     * stay fixed.
     */
    int count;

    Bin(double lower, double upper, int count) {
        this.lower = lower;
        this.upper = upper;
        this.count = count;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }

    public int getCount() {
        return count;
    }
}
