/*
 * Registers the plt name and its two parameter labels (Node, Threshold) for the function parser,
 * but computes nothing itself. Each static factory overload and each calculate method throws the
 * error from ScalarProbabilitySupport.unexpanded, so plt has to be expanded before NPT generation
 * reaches it. Only the name and label getters return normally.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

public class Plt extends Function {

	public static final String displayName = "plt";
	/**
	 * Exact, case-sensitive comparison with the display name; null yields false.
	 */
	public static boolean isPlt(String functionName) {
		return displayName.equals(functionName);
	}

	public static final String[] parameterDisplayNames = { "Node", "Threshold" };
	/**
	 * Holds just index 0, the Node label.
	 */
	public static final int[] NODE_REFERENCE_POSITIONS = { 0 };

	/**
	 * Private and unused by the static factories, so the shown code never creates an instance.
	 */
	private Plt(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);
	}

	/**
	 * Always throws: scalar probability functions must be expanded before NPT generation.
	 * See {@link ScalarProbabilitySupport}.
	 */
	public static Function Plt(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("plt");
	}

	public static double[] Plt(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("plt");
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	public void calculateProbability(DataSet dataSet) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateMean(DataSet dataSet) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateVariance(DataSet dataSet) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateMeanFromParameter(double[] params) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateVarianceFromParameter(double[] params) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}
}
