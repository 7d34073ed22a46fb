/*
 * Exposes a multi-response regression output as a node function, with its display name and two
 * parameter labels. Both static overloads and all five calculation overrides throw the same
 * NPTGeneratorException built by particleOnly. A model that uses it therefore fails at once under
 * dynamic discretisation instead of producing a table.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Output value of a multi-response regression. It is only evaluated by the
 * particle engine; every calculation method here throws.
 */
public class MultiResponseValue extends Function {

	/**
	 * Takes any node, parents and parameters as Object and ignores all of them, so this factory
	 * never builds an instance.
	 */
	public static Function MultiResponseValue(Object node, Object parents, Object functionParams)
			throws NPTGeneratorException {
		throw particleOnly();
	}

	public static double[] MultiResponseValue(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw particleOnly();
	}

	/**
	 * Returns rather than throws, so each caller can write throw particleOnly() and the compiler
	 * accepts the non-void methods without a return statement.
	 */
	private static NPTGeneratorException particleOnly() {
		return new NPTGeneratorException(
				"MultiResponseValue is a multi-response regression output: it is calculated by the particle engine (FABRIC), not by dynamic discretisation.");
	}


	public static final String displayName = "MultiResponseValue";
	/**
	 * The labels follow argument order: "Data" for the first argument, "Which value" for the
	 * second.
	 */
	public static final String[] parameterDisplayNames = new String[] { "Data", "Which value" };


	private MultiResponseValue(ExtendedNode extendedNode, List parentNodes, String[] formulas)
			throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parentNodes, formulas, "MultiResponseValue");
	}

	public String getDisplayName() {
		// Returns the literal, not the displayName field, so renaming the function means changing
		// both.
		return "MultiResponseValue";
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	@Override
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		throw particleOnly();
	}

	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		throw particleOnly();
	}

	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		throw particleOnly();
	}

	@Override
	public double calculateMeanFromParameter(double[] params) throws NPTGeneratorException {
		throw particleOnly();
	}

	@Override
	public double calculateVarianceFromParameter(double[] params) throws NPTGeneratorException {
		throw particleOnly();
	}
}
