/*
 * Holds parallel value and probability arrays plus a mean and variance, stored by reference
 * exactly as passed, with no checks.
 */
package uk.co.weltevik.minerva.model.particle;

final class CountMarginal {
  final double[] values;
  final double[] probs;
  final double mean;
  final double var;

  CountMarginal(double[] values, double[] probs, double mean, double var) {
    this.values = values; this.probs = probs; this.mean = mean; this.var = var;
  }
}
