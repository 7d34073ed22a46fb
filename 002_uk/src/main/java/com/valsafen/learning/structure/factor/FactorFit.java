package com.valsafen.learning.structure.factor;

/**
 * One fitted factor structure.
 * 
 * <p>
 * The factors are standardised, with correlations {@code phi}; the columns are
 * standardised too. The methods that report in the model's own units rescale by the
 * column means and standard deviations: {@code s(i) M s(j)} for the covariance and
 * {@code s(i) L(i,k)} for a loading, with the intercept and the residual variance
 * rescaled the same way.
 * </p>
 */
public final class FactorFit {
	
	final FactorAnalysis.Structure structure;
	int factors;      // m
	int columns;      // p
	
	/** Standardised: loadings per column per factor. */
	double[][] lambda;      // p x m
	/** Standardised: factor correlations. */
	double[][] phi;         // m x m
	/** Standardised: residual variance per column. */
	double[] psi;           // p
	/** Standardised: intercept per column. */
	double[] muStandardised;
	/** Column means, to restore the model's own units. */
	double[] columnMean;    // p
	/** Column standard deviations, ditto. */
	double[] columnSd;      // p
	/** Cluster factor index per column, or null when there is none. */
	int[] assignment;

	int iterations;
	boolean converged;
	int rows;
	int observedCells;
	double logLikelihood;
	int parameters;
	double bic;
	
	FactorFit(FactorAnalysis.Structure structure) {
		this.structure = structure;
	}
	
	/** Seal the fit: BIC against {@code n} rows. */
	void finish(int n) {
		// Lower is better; e.g. log-likelihood -500, 20 parameters, n = 100 gives 1000 + 20 *
		// 4.605 = 1092.1.
		bic = -2.0 * logLikelihood + parameters * Math.log(n);
	}
	
	public FactorAnalysis.Structure getStructure() {
		return structure;
	}
	
	public int getFactors() {
		return factors;
	}
	
	public int getColumns() {
		return columns;
	}
	
	/** Standardised loading. */
	public double getLoading(int column, int factor) {
		return lambda[column][factor];
	}
	
	/** Standardised factor correlation. */
	public double getFactorCorrelation(int a, int b) {
		return phi[a][b];
	}
	
	/** Standardised residual variance. */
	public double getResidualVariance(int column) {
		return psi[column];
	}
	
	/**
	 * The cluster factor of a column, or {@code -1} when the fit has no cluster
	 * assignment.
	 */
	public int getCluster(int column) {
		return assignment == null ? -1 : assignment[column];
	}
	
	public int getIterations() {
		return iterations;
	}
	
	public boolean isConverged() {
		return converged;
	}
	
	public int getRows() {
		return rows;
	}
	
	/** Cells actually observed. */
	public int getObservedCells() {
		return observedCells;
	}
	
	public double getLogLikelihood() {
		return logLikelihood;
	}
	
	public int getParameters() {
		return parameters;
	}
	
	public double getBic() {
		return bic;
	}
	
	/** A copy of the standardised loadings. */
	public double[][] getLoadings() {
		// Rows are cloned one by one so callers cannot change the fit's loadings.
		double[][] copy = new double[lambda.length][];
		for (int i = 0; i < lambda.length; i++) {
			copy[i] = lambda[i].clone();
		}
		return copy;
	}
	
	/** Column mean in the model's own units. */
	public double meanOf(int column) {
		// The standardised intercept is scaled back: mean 10, sd 2, intercept 0.5 gives 11.
		return columnMean[column] + columnSd[column] * muStandardised[column];
	}
	
	/** Loading in the model's own units. */
	public double loadingOf(int column, int factor) {
		return columnSd[column] * lambda[column][factor];
	}
	
	/** Residual variance in the model's own units. */
	public double residualVarianceOf(int column) {
		// Variance scales by the square of the sd: sd 2 and psi 0.3 give 1.2.
		return columnSd[column] * columnSd[column] * psi[column];
	}
	
	/** Implied covariance in the model's own units. */
	public double[][] impliedCovariance() {
		// The standardised covariance is L phi L' plus psi on the diagonal, then scaled entry by
		// entry by s(a) s(b).
		double[][] sigma = FactorAnalysis.impliedCovariance(lambda, phi, psi);
		for (int a = 0; a < sigma.length; a++) {
			for (int b = 0; b < sigma.length; b++) {
				sigma[a][b] *= columnSd[a] * columnSd[b];
			}
		}
		return sigma;
	}
	
	/** Implied column means in the model's own units. */
	public double[] impliedMean() {
		double[] mean = new double[columns];
		for (int i = 0; i < columns; i++) {
			mean[i] = meanOf(i);
		}
		return mean;
	}
	
}
