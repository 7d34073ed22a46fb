package uk.co.weltevik.minerva.util.nptgenerator.distributions;

/**
 * The logistic distribution. Logistic computes its probabilities with its own CDF, so this
 * object holds nothing.
 */
public class LogisticDistribution {
}
