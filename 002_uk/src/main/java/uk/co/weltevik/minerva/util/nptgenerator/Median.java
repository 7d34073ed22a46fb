/*
 * Declares the median(node) reader. Every construction and evaluation entry point throws
 * ScalarProbabilitySupport.unexpanded("median"), so a median token has to be replaced before NPT
 * generation reaches this class.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 The <code>median(<i>node</i>)</code> reader function. It takes one Node parameter and
 must be expanded before NPT generation, so every evaluation path here throws.
 */
public class Median extends Function {

	public static final String displayName = "median";

	/** {@code true} when the functionName is the median reader. */
	public static boolean isMedian(String functionName) {
		// The comparison is exact and case-sensitive, and a null name returns false.
		return "median".equals(functionName);
	}

	public static final String[] parameterDisplayNames = { "Node" };

	/** Reference-parameter positions. */
	public static final int[] NODE_REFERENCE_POSITIONS = { 0 };

	/**
	 * The constructor is private and never called here, so this class yields no instance.
	 */
	private Median(ExtendedNode extendedNode, List parents, String[] expressions)
	throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "median");
	}

	/**
	 * The Object-typed overloads throw before looking at their arguments, whatever the caller
	 * passes.
	 */
	public static Function Median(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}

	public static double[] Median(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}

	@Override public String getDisplayName() { return displayName; }
	@Override public String[] getParameterDisplayNames() { return parameterDisplayNames; }

	/**
	 * Reaching this method means the median reader was not expanded, so it throws.
	 */
	@Override public void calculateProbability(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}

	/**
	 * Each moment method fails the same way as probability calculation.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}

	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}

	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}

	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("median");
	}
}
