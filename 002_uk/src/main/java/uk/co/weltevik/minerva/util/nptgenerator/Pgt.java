/*
 * Registers the pgt name and its two parameter labels (Node, Threshold) for the function parser,
 * without any evaluation of its own. Each static factory overload and each calculate method throws
 * the error from ScalarProbabilitySupport.unexpanded, so pgt must be expanded before NPT
 * generation reaches it. Just the name and label getters return normally.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

public class Pgt extends Function {

	public static final String displayName = "pgt";
	/**
	 * Exact, case-sensitive comparison with the display name; null yields false.
	 */
	public static boolean isPgt(String functionName) {
		return displayName.equals(functionName);
	}

	public static final String[] parameterDisplayNames = { "Node", "Threshold" };
	/**
	 * Only index 0, the Node label, appears in this list.
	 */
	public static final int[] NODE_REFERENCE_POSITIONS = { 0 };

	/**
	 * Private and never called by the static factories, so no instance arises from the shown code.
	 */
	private Pgt(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);
	}

	/**
	 * Always throws: scalar probability functions must be expanded before NPT generation.
	 * See {@link ScalarProbabilitySupport}.
	 */
	public static Function Pgt(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("pgt");
	}

	public static double[] Pgt(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded("pgt");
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
