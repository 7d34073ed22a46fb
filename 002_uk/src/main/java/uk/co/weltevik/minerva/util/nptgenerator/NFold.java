package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * The {@code nFold} node function, {@code nFold(<severity>, <count>)}. It must
 * be expanded into a generated table by the compound-sum pre-pass before the
 * calculation starts; every calculation method here throws.
 */
public class NFold extends Function {
	public static final String displayName = "nFold";
	/** Alternative spelling accepted for the function name. */
	public static final String legacyDisplayName = "NFold";

	/**
	 * Whether the given function name is the nFold function, under either
	 * spelling.
	 *
	 * @param name The function's display name as it appears in node equations
	 * @return true if the function is nFold
	 */
	public static boolean isNFold(String name) {
		// The match is exact and case-sensitive, so only "nFold" and "NFold" count; a null name
		// gives false.
		return displayName.equals(name) || legacyDisplayName.equals(name);
	}

	public static final String[] parameterDisplayNames = new String[] { "Severity", "Count" };

	/** Argument positions that refer to nodes. */
	public static final int[] NODE_REFERENCE_POSITIONS = new int[] { 0 };

	/**
	 * Factory entry point; reaching it means the expression was never replaced by a table, so it
	 * always throws.
	 */
	public static Function NFold(Object node, Object parents, Object functionParams)
			throws NPTGeneratorException {
		throw unexpanded();
	}

	/**
	 * Evaluation entry point with the same rule: nFold is never evaluated here.
	 */
	public static double[] NFold(Object stateInformation, Object[] parsedParameters)
			throws NPTGeneratorException {
		throw unexpanded();
	}

	/**
	 * Returned rather than thrown so every entry point can write "throw unexpanded()" and satisfy
	 * the return checks.
	 */
	private static NPTGeneratorException unexpanded() {
		return new NPTGeneratorException("nFold reached NPT generation, which means the compound-sum pre-pass did not expand it. nFold cannot be evaluated here: it needs complete propagations to compute, so it must be replaced by a generated table before the calculation starts.");
	}


	/**
	 * Private and not reached through the factory, which throws first.
	 */
	private NFold(ExtendedNode extendedNode, List parentNodes, String[] formulas)
			throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parentNodes, formulas, displayName);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	/**
	 * Every calculation override throws the same exception, so an unexpanded nFold fails on
	 * whichever path reaches it first.
	 */
	@Override
	public void calculateProbability(DataSet dataSet) throws NPTGeneratorException {
		throw unexpanded();
	}

	@Override
	public double calculateMean(DataSet dataSet) throws NPTGeneratorException {
		throw unexpanded();
	}

	@Override
	public double calculateVariance(DataSet dataSet) throws NPTGeneratorException {
		throw unexpanded();
	}

	@Override
	public double calculateMeanFromParameter(double[] parameters) throws NPTGeneratorException {
		throw unexpanded();
	}

	@Override
	public double calculateVarianceFromParameter(double[] parameters) throws NPTGeneratorException {
		throw unexpanded();
	}
}
