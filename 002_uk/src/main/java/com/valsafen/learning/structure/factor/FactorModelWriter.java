package com.valsafen.learning.structure.factor;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Writes a fitted factor structure as a model.
 * 
 * <p>
 * Each node is written as a univariate {@code Normal} whose mean is a linear combination
 * of its parents. For a factor with factor parents, the variance left to the residual
 * is one minus what the parents explain, computed from the factor correlations.
 * </p>
 * 
 */
public final class FactorModelWriter {
	
	/** 10 significant digits. */
	private static final java.math.MathContext DIGITS = new java.math.MathContext(10);
	
	private FactorModelWriter() {}
	
	/**
	 * Sanitise the data headers for use as node IDs, in column order.
	 * 
	 * @param headers the data headers
	 * @return IDs, one per column
	 */
	public static java.util.List<String> columnIds(java.util.List<String> headers) {
		return com.valsafen.learning.structure.utility.NodeIds.sanitiseAll(headers);
	}
	
	/**
	 * IDs for the latent factors: {@code factor_1}, {@code factor_2}, ... none
	 * colliding with a column ID or a reserved ID.
	 * 
	 * @param factors number of factors
	 * @param columnIds the column IDs, to avoid
	 * @return one ID per factor
	 */
	public static java.util.List<String> factorIds(int factors, java.util.List<String> columnIds) {
		java.util.Set<String> taken = new java.util.HashSet<String>(columnIds);
		java.util.List<String> out = new java.util.ArrayList<String>(factors);
		for (int k = 0; k < factors; k++) {
			String base = "factor_" + (k + 1);
			String candidate = base;
			int suffix = 2;
			// Suffixes start at 2, so a clash on factor_1 gives factor_1_2, then factor_1_3.
			while (taken.contains(candidate) || com.valsafen.learning.structure.utility.NodeIds.isReserved(candidate)) {
				candidate = base + "_" + (suffix++);
			}
			// Each chosen ID is reserved so later factors cannot reuse it.
			taken.add(candidate);
			out.add(candidate);
		}
		return out;
	}
	
	/**
	 * Write the model.
	 * 
	 * @param fit the fit
	 * @param headers the data headers, in column order
	 * @return the model, with one simulated node per column and per factor
	 */
	public static Model write(FactorFit fit, java.util.List<String> headers) {
		try {
			Model model = Model.createModel();
			Network network = model.createNetwork("factor_model", "Latent factor model");
			network.setDescription("Learned by latent factor discovery: " + fit.getFactors()
					+ " factor(s), " + fit.getStructure() + " structure.");
			java.util.List<String> columnIds = columnIds(headers);
			java.util.List<String> factorIds = factorIds(fit.getFactors(), columnIds);
			int k = fit.getFactors();
			java.util.List<Node> factors = new java.util.ArrayList<Node>(k);
			for (int j = 0; j < k; j++) {
				// Factor nodes are created first so column nodes can link to them below.
				Node factor = network.createNode(factorIds.get(j), "Factor " + (j + 1), Node.Type.ContinuousInterval);
				factor.convertToSimulated();
				factor.setDescription(describeFactor(fit, j, headers));
				factors.add(factor);
			}
			// A factor's parents are only earlier factors with a nonzero coefficient,
			// so the links between factors stay acyclic.
			for (int j = 0; j < k; j++) {
				double[] coefficients = chainCoefficients(fit.phi, j);
				double explained = 0.0;
				StringBuilder mean = new StringBuilder("0");
				// Only earlier factors are considered, which keeps the factor links acyclic.
				for (int a = 0; a < j; a++) {
					if (coefficients[a] != 0.0) {
						Node.linkNodes(factors.get(a), factors.get(j));
						appendTerm(mean, coefficients[a], factorIds.get(a));
						for (int b = 0; b < j; b++) {
							// The explained variance is c' Phi c over the earlier block; the zero
							// coefficients contribute nothing.
							explained += coefficients[a] * fit.phi[a][b] * coefficients[b];
						}
					}
				}
				// The floor keeps the Normal variance positive when the parents explain nearly all
				// of it.
				double variance = Math.max(1.0 - explained, 1e-09);
				factors.get(j).setTableFunction("Normal(" + mean + ", " + format(variance) + ")");
			}
			for (int i = 0; i < headers.size(); i++) {
				Node column = network.createNode(columnIds.get(i), headers.get(i), Node.Type.ContinuousInterval);
				column.convertToSimulated();
				StringBuilder mean = new StringBuilder(format(fit.meanOf(i)));
				for (int j = 0; j < k; j++) {
					double loading = fit.loadingOf(i, j);
					// Zero loadings add no link, so a clustered fit draws each column only from
					// its own factor.
					if (loading != 0.0) {
						Node.linkNodes(factors.get(j), column);
						appendTerm(mean, loading, factorIds.get(j));
					}
				}
				column.setTableFunction("Normal(" + mean + ", " + format(fit.residualVarianceOf(i)) + ")");
			}
			return model;
		} catch (StructureLearningException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new StructureLearningException("Failed to write the factor model: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Coefficients of factor {@code j} on the earlier factors, solved from their block
	 * of the correlation matrix against {@code phi(a, j)}. All zero when factor
	 * {@code j} is uncorrelated with every earlier factor.
	 * 
	 * @param phi standardised factor correlations
	 * @param j the factor being written
	 * @return one coefficient per earlier factor
	 */
	static double[] chainCoefficients(double[][] phi, int j) {
		double[] out = new double[j];
		if (j == 0) {
			return out;
		}
		boolean identity = true;
		for (int a = 0; a < j; a++) {
			// Only row j is checked; phi is taken to be symmetric, so this matches the column read
			// into rhs below.
			identity &= phi[j][a] == 0.0;
		}
		if (identity) {
			return out; // uncorrelated with earlier factors: a root
		}
		double[][] block = new double[j][j];
		double[] rhs = new double[j];
		for (int a = 0; a < j; a++) {
			rhs[a] = phi[a][j];
			for (int b = 0; b < j; b++) {
				block[a][b] = phi[a][b];
			}
		}
		// The regression of factor j on earlier factors: Phi_block c = phi(., j).
		return Matrices.solveSpd(block, rhs);
	}
	
	private static String describeFactor(FactorFit fit, int factor, java.util.List<String> headers) {
		java.util.List<String> strongest = new java.util.ArrayList<String>();
		Integer[] order = new Integer[headers.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Columns are ordered by absolute loading, largest first.
		java.util.Arrays.sort(order, (a, b) -> Double.compare(Math.abs(fit.getLoading(b, factor)),
				Math.abs(fit.getLoading(a, factor))));
		for (int t = 0; t < Math.min(5, order.length); t++) {
			double l = fit.getLoading(order[t], factor);
			// The list stops at the first loading below 0.3 in absolute value and is capped at
			// five.
			if (Math.abs(l) < 0.3) {
				break;
			}
			strongest.add(headers.get(order[t]) + " (" + String.format("%.2f", l) + ")");
		}
		return "Unmeasured common cause learned from the data. It is a question, not a finding: "
				+ "name it only if the columns it drives share an explanation. Strongest standardised "
				+ "loadings: " + (strongest.isEmpty() ? "none above 0.3" : String.join(", ", strongest)) + ".";
	}
	
	private static void appendTerm(StringBuilder sb, double coefficient, String id) {
		// The sign goes in the operator so no term reads "+ -0.5*x".
		sb.append(coefficient < 0 ? " - " : " + ").append(format(Math.abs(coefficient))).append('*').append(id);
	}
	
	static String format(double value) {
		if (value == 0.0) {
			return "0";
		}
		// new BigDecimal(double) keeps the exact binary value, so rounding to 10 digits is what
		// cuts long tails; plain string avoids exponents in the expression.
		return new java.math.BigDecimal(value).round(DIGITS).stripTrailingZeros().toPlainString();
	}
	
}
