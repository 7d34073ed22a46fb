/*
 * Declares the variance function's display name, its single Node parameter label and its
 * node-reference position. The factory, the static calculation and each calculation override throw
 * the exception from ScalarProbabilitySupport.unexpanded(displayName). The name lookups and
 * isVariance are the only members that return normally.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Placeholder for the <I>variance</I> function; every calculation
 * reports that the function has not been expanded.
 */
public class Variance extends Function
{
	
	public static final String displayName = "variance";		
	
	/**
	 * A single parameter label; NODE_REFERENCE_POSITIONS below lists its index 0.
	 */
	public static final String parameterDisplayNames[] = new String[] {"Node"};
	public static final int[] NODE_REFERENCE_POSITIONS = new int[]{0};
	
	/**
	 * Private and not called within the class, so no instance comes from the factory.
	 */
	private Variance( ExtendedNode extendedNode, List parents, String [] expressions)
		throws NPTGeneratorException,InconsistentEvidenceException {
			super( extendedNode, parents, expressions, Variance.displayName );
	}
	
	/**
	 * Its Object parameters accept anything, and it throws before looking at them.
	 */
	public static Function Variance( Object node, Object parents, Object functionParams )
	    throws NPTGeneratorException	{
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}

	
	public static double [] Variance( Object stateInformation, Object[] parsedParameters )
	throws  NPTGeneratorException
	{
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}
	
	/**
	 * @see Function#getDisplayName()
	 */
	public String getDisplayName() {
		return Variance.displayName;
	}
	
	/**
	 * @see Function#getParameterDisplayNames()
	 */
	public String []getParameterDisplayNames() {
		return Variance.parameterDisplayNames;
	}
	
	/**
	 * Matches displayName exactly, in lower case; null returns false.
	 */
	public static boolean isVariance (String name){
		return Variance.displayName.equals(name);
	}
		
	/**
	 * The five calculation methods here all throw the same exception rather than returning a
	 * value.
	 */
	public void calculateProbability( uk.co.weltevik.minerva.util.model.DataSet values ) throws NPTGeneratorException
	{		
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}
	
	public double calculateMean(DataSet values) throws NPTGeneratorException 
	{		
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}

	public double calculateVariance(DataSet values ) throws NPTGeneratorException 
	{
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}

	public double calculateMeanFromParameter(double[] values)	throws NPTGeneratorException 
	{		
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}

	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException
	{		
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}
	
}
