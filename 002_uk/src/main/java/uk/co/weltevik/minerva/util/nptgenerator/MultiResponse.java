/*
 * Declares a MultiResponse function to the NPT generator whose every entry point throws the
 * NPTGeneratorException from particleOnly(). The message says the expression is calculated by the
 * particle engine rather than by dynamic discretisation.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * ENF for a multi-response regression expression. It is calculated by the particle
 * engine rather than by dynamic discretisation, so every evaluation path here throws
 * an {@link NPTGeneratorException}.
 */
public class MultiResponse extends Function {

	public static final String displayName = "MultiResponse";

	/**
	 * Two labels: label 0 for the model and label 1 for the combined list of remaining inputs.
	 */
	public static final String[] parameterDisplayNames = {
		"Model", "SDs, correlations, group SDs and new-row covariates" };

	/**
	 * Both static overloads take Object arguments and throw without reading them.
	 */
	public static Function MultiResponse(Object node, Object parents, Object functionParams)
	throws NPTGeneratorException {
		throw particleOnly();
	}

	public static double[] MultiResponse(Object stateInformation, Object[] parsedParameters)
	throws NPTGeneratorException {
		throw particleOnly();
	}

	/**
	 * The exception is returned rather than thrown so that callers write "throw particleOnly()",
	 * which lets the compiler see that the method ends there.
	 */
	private static NPTGeneratorException particleOnly() {
		return new NPTGeneratorException(
			"MultiResponse is a multi-response regression expression: it is "
			+ "calculated by the particle engine (FABRIC), not by dynamic "
			+ "discretisation.");
	}

	/**
	 * The constructor is private and not called within the class, so no instance exists from here.
	 */
	private MultiResponse(ExtendedNode extendedNode, List parents, String[] expressions)
	throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "MultiResponse");
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	/**
	 * Probability generation is always refused for this expression.
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		throw particleOnly();
	}

	/**
	 * Every moment method throws the same particle-only exception.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		throw particleOnly();
	}

	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		throw particleOnly();
	}

	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		throw particleOnly();
	}

	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		throw particleOnly();
	}
}
