package uk.co.weltevik.minerva.model.particle;

/**
 * Mixed CLG-latent + discrete-boundary posterior representation.
 *
 * <p>Discrete boundary rows are carried as weight rows. Latent variables are carried conditionally on
 * those boundary rows as a mixture of Gaussian components.</p>
 */
public final class ClgPosterior {

  public final int[] boundaryNodeIds;       // discrete boundary nodes conditioning the latent component
  public final int[] card;                  // cardinality per boundary node
  public final double[] weight;             // joint boundary row weights
  public final int[] latentNodeIds;         // continuous latent nodes
  public final double[][] mean;             // [row][latent]
  public final double[][][] cov;            // [row][latent][latent]
  public final int[] observedNodeIds;
  public final double[] observedValues;

  public ClgPosterior(int[] boundaryNodeIds, int[] card, double[] weight,
                      int[] latentNodeIds, double[][] mean, double[][][] cov,
                      int[] observedNodeIds, double[] observedValues) {
    this.boundaryNodeIds = boundaryNodeIds; this.card = card; this.weight = weight;
    this.latentNodeIds = latentNodeIds; this.mean = mean; this.cov = cov;
    this.observedNodeIds = observedNodeIds; this.observedValues = observedValues;
  }

  public double meanOf(int i) {
    double s = 0.0;
    // Mixture mean: the sum of weight times each row's mean; the weights are used as given and are
    // not normalised here.
    for (int k = 0; k < weight.length; k++) s += weight[k] * mean[k][i];
    return s;
  }

  public double varianceOf(int i) {
    double m = meanOf(i);
    double s = 0.0;
    for (int k = 0; k < weight.length; k++)
      s += weight[k] * (cov[k][i][i] + mean[k][i] * mean[k][i]);
    return Math.max(0.0, s - m * m);
  }
}
