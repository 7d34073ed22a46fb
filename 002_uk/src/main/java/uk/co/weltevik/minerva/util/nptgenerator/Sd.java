/*
 * Registers the "sd" expression name, a one-parameter signature labelled "Node" and a
 * node-reference position of 0, but evaluates nothing. Both static Sd entry points and all five
 * calculate methods throw the exception that ScalarProbabilitySupport.unexpanded builds from the
 * display name. isSd tells a caller whether a function name is this one. Only the getters return
 * normally.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * <p>
 * <b>Description:</b> Standard deviation of some time-series
 *
 * <p>
 * <b>Formula:</b> Std(y) [y is data series]
 * 
 */
public class Sd extends Function
{

	public static final String displayName = "sd";

	/**
	 * Exact, case-sensitive match against "sd"; equals is called on the constant, so a null
	 * argument gives false instead of throwing.
	 */
	public static boolean isSd( final String f ) {
		return displayName.equals( f );
	}

	public static final String[] parameterDisplayNames =
	{
		"Node"
	};
	/**
	 * Holds parameter indices, here only 0, which lines up with the single "Node" entry in
	 * parameterDisplayNames.
	 */
	public static final int[] NODE_REFERENCE_POSITIONS =
	{
		0
	};

	// sd is not evaluated here; every entry point reports it as unexpanded
	public static Function Sd( final Object node, final Object childStateValuePairs, final Object functionParams ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	/**
	 * Array-taking overload of the entry point above; it throws the same unexpanded exception, so
	 * neither signature returns a value.
	 */
	public static double[] Sd( final Object childNodeStateValues, final Object[] parameters ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}


	// constructor
	private Sd(	final ExtendedNode extendedNode, final List nodes, final String[] expressions )
			throws NPTGeneratorException, InconsistentEvidenceException
	{

		// set up the function
		super( extendedNode, nodes, expressions, displayName );

	}

	// *****************************************************************************************************************
	// GETTERS
	// *****************************************************************************************************************

	public String getDisplayName()
	{
		return displayName;
	}

	public String[] getParameterDisplayNames()
	{
		return parameterDisplayNames;
	}

	/**
	 * Unlike Student, nothing is added to an NPT column here; the caller gets the exception
	 * instead.
	 */
	public void calculateProbability( final DataSet values ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateMean( final DataSet values ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateVariance( final DataSet values ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateMeanFromParameter( final double[] inputParams ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

	public double calculateVarianceFromParameter( final double[] inputParams ) throws NPTGeneratorException {
		throw ScalarProbabilitySupport.unexpanded(displayName);
	}

}
