/*
 * Declares the mean(node) reader for the NPT generator. Its factory, static evaluator, probability
 * method and all four moment methods throw the exception built by
 * ScalarProbabilitySupport.unexpanded("mean"), so reaching any of them means the token was not
 * expanded first.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 The <code>mean(<i>node</i>)</code> reader function. It takes one Node parameter and
 must be expanded before NPT generation, so every evaluation path here throws.
 */
public class Mean extends Function {

	public static final String displayName = "mean";

	/** {@code true} when the functionName is the mean reader. */
	public static boolean isMean(String functionName) {
		// The match is exact and case-sensitive: "Mean" or " mean" give false, and so does null.
		return "mean".equals(functionName);
	}

	public static final String[] parameterDisplayNames = { "Node" };

	/** Reference-parameter positions. */
	public static final int[] NODE_REFERENCE_POSITIONS = { 0 };

	/**
	 * The constructor is private and nothing in this class calls it, so no instance is created
	 * here.
	 */
	private Mean(ExtendedNode extendedNode, List parents, String[] expressions)
	throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "mean");
	}

	/**
	 * The Object parameters accept any call shape. Both overloads throw before reading any
	 * argument.
	 */
	public static Function Mean(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}

	public static double[] Mean(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}

	@Override public String getDisplayName() { return displayName; }
	@Override public String[] getParameterDisplayNames() { return parameterDisplayNames; }

	/**
	 * Probability generation for this token always fails with the same unexpanded-reader
	 * exception.
	 */
	@Override public void calculateProbability(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}

	/**
	 * Each moment method throws the same exception as the probability path.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}

	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}

	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}

	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mean");
	}
}
