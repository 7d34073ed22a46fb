package uk.co.weltevik.minerva.util.nptgenerator.distributions;

/**
 * The triangular distribution. Triangle computes its probabilities itself, so this object holds
 * nothing.
 */
public class TriangleDistribution {
}
