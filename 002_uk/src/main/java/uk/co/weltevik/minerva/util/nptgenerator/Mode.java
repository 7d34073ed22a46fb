/*
 * Declares the mode(node) reader. The factory, static evaluator, probability method and all moment
 * methods throw ScalarProbabilitySupport.unexpanded("mode"), which signals that the token was not
 * expanded before NPT generation.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 The <code>mode(<i>node</i>)</code> reader function. It takes one Node parameter and
 must be expanded before NPT generation, so every evaluation path here throws.
 */
public class Mode extends Function {

	public static final String displayName = "mode";

	/** {@code true} when the functionName is the mode reader. */
	public static boolean isMode(String functionName) {
		// Matches only the exact lowercase name "mode"; null gives false.
		return "mode".equals(functionName);
	}

	public static final String[] parameterDisplayNames = { "Node" };

	/** Reference-parameter positions. */
	public static final int[] NODE_REFERENCE_POSITIONS = { 0 };

	/**
	 * The constructor is private and unused within this class, so no instance is built here.
	 */
	private Mode(ExtendedNode extendedNode, List parents, String[] expressions)
	throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "mode");
	}

	/**
	 * Neither overload reads its Object arguments; both throw straight away.
	 */
	public static Function Mode(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}

	public static double[] Mode(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}

	@Override public String getDisplayName() { return displayName; }
	@Override public String[] getParameterDisplayNames() { return parameterDisplayNames; }

	/**
	 * Probability calculation for an unexpanded mode reader is rejected with the same exception.
	 */
	@Override public void calculateProbability(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}

	/**
	 * Each moment method repeats the same rejection.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}

	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}

	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}

	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("mode");
	}
}
