package uk.co.weltevik.minerva.util.nptgenerator.distributions;

import cern.jet.stat.Gamma;

/**
 * The hypergeometric distribution: the number of type 1 items in n drawn without replacement
 * from a population of m items of which r are of type 1.
 */
public class HypergeometricDistribution {

	private int m;
	private int r;
	private int n;

	public void setParameters(int m, int r, int n) {
		this.m = m;
		this.r = r;
		this.n = n;
	}

	/** P(X &lt;= k); NaN when the parameters describe no population. */
	public double getCDF(int k) {
		if (m <= 0 || r < 0 || n < 0 || r > m || n > m) return Double.NaN;
		double logTotal = logChoose(m, n);
		double sum = 0.0;
		for (int i = Math.max(0, n - (m - r)); i <= Math.min(k, Math.min(n, r)); i++) {
			sum += Math.exp(logChoose(r, i) + logChoose(m - r, n - i) - logTotal);
		}
		return Math.min(sum, 1.0);
	}

	private static double logChoose(int a, int b) {
		return Gamma.logGamma(a + 1.0) - Gamma.logGamma(b + 1.0) - Gamma.logGamma(a - b + 1.0);
	}
}
