package uk.co.weltevik.minerva.model.particle;

/**
 * A Gaussian summary of an island: node ids with a mean vector and covariance matrix,
 * indexed densely so callers can key it by node id.
 *
 * <p>For a Gaussian pair the mutual information and Spearman's rank correlation are
 * functions of the correlation alone; the conversions are static.
 */
public final class GaussianIslandSummary {

	private final int[] nodeIds;
	private final double[] mean;
	private final double[][] cov;

	public GaussianIslandSummary(final int[] nodeIds, final double[] mean,
			final double[][] cov) {
		// The arrays are held as passed, with no copy, so later changes by the caller show
		// through.
		this.nodeIds = nodeIds;
		this.mean = mean;
		this.cov = cov;
	}

	public int size() {
		return nodeIds.length;
	}

	/**
	 * A linear scan returns the first match, or -1 when the node is absent.
	 */
	public int indexOf(final int nodeId) {
		for (int i = 0; i < nodeIds.length; i++) {
			if (nodeIds[i] == nodeId) {
				return i;
			}
		}
		return -1;
	}

	public double covariance(final int i, final int j) {
		return cov[i][j];
	}

	public int[] nodeIds() {
		// A clone is returned, so callers cannot alter the stored ids.
		return nodeIds.clone();
	}

	public double mean(final int i) {
		return mean[i];
	}

	public double cov(final int i, final int j) {
		return cov[i][j];
	}

	public double correlation(final int i, final int j) {
		final double d = cov[i][i] * cov[j][j];
		// A zero or negative variance on either side gives NaN instead of dividing by zero.
		return d > 0.0 ? cov[i][j] / Math.sqrt(d) : Double.NaN;
	}

	/** Gaussian-copula mutual information in bits of a pair with correlation rho. */
	public static double gaussianMiBits(final double rho) {
		// rho^2 is capped just below 1 so that a perfect correlation gives a large finite value
		// rather than infinity.
		final double r2 = Math.min(rho * rho, 1.0 - 1.0e-15);
		return -0.5 * Math.log(1.0 - r2) / Math.log(2.0);
	}

	/** Spearman rank correlation of a bivariate normal pair with correlation rho. */
	public static double gaussianSpearman(final double rho) {
		// rho is clamped to [-1, 1] so that asin stays defined. For example, rho 1 gives 6/pi *
		// pi/6 = 1.
		return (6.0 / Math.PI) * Math.asin(Math.max(-1.0, Math.min(1.0, rho)) / 2.0);
	}

}
