/*
 * Declares the MvnPredict node function, labelled with a data argument and a variable, and makes
 * every evaluation path throw the NPTGeneratorException that particleOnly builds. It has the same
 * shape as the other multivariate Normal functions in this package and differs only in names and
 * message text. As a result, each failure identifies which function was reached.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Multivariate Normal prediction of a variable. It is only evaluated by the
 * particle engine; every calculation method here throws.
 */
public class MvnPredict extends Function {

	public static Function MvnPredict(Object node, Object parents, Object functionParams)
			throws NPTGeneratorException {
		throw particleOnly();
	}

	public static double[] MvnPredict(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw particleOnly();
	}

	/**
	 * Builds a new exception on each call, so every throw carries its own stack trace pointing at
	 * the method that was entered.
	 */
	private static NPTGeneratorException particleOnly() {
		return new NPTGeneratorException(
				"MvnPredict is a multivariate Normal expression: it is calculated by the particle engine (FABRIC), not by dynamic discretisation.");
	}


	public static final String displayName = "MvnPredict";
	public static final String[] parameterDisplayNames = new String[] { "Data", "Variable" };


	/**
	 * Private, so outside code cannot create instances directly. It only forwards the node,
	 * parents and formulas to Function with the fixed name.
	 */
	private MvnPredict(ExtendedNode extendedNode, List parentNodes, String[] formulas)
			throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parentNodes, formulas, "MvnPredict");
	}

	public String getDisplayName() {
		return "MvnPredict";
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
