package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import cern.jet.stat.Probability;

/**
 * The standard normal distribution function and its inverse, for the quality functions
 * (yield, sigma level, Zbench).
 */
final class StatsSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private StatsSupport() { }

    /** P(Z &lt;= x) for a standard normal Z. */
    static double normCdf(double x) {
        return Probability.normal(x);
    }

    /** The x with P(Z &lt;= x) = p. */
    static double normInv(double p) {
        // p must lie strictly between 0 and 1; at 0 or 1 the quantile is infinite.
        return Probability.normalInverse(p);
    }
}
