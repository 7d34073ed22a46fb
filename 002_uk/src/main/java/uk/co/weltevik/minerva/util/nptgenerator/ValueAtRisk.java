/*
 * Declares the valueAtRisk function's display name, parameter labels and node-reference position.
 * Its factory, its static calculation and every calculation override throw the exception built by
 * ScalarProbabilitySupport.unexpanded(displayName). Only the name lookups and isValueAtRisk return
 * normally.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Placeholder for the <I>valueAtRisk</I> function; every calculation
 * reports that the function has not been expanded.
 */
public class ValueAtRisk extends Function
{
	
	public static final String displayName = "valueAtRisk";		
	
	public static final String parameterDisplayNames[] = new String[] {"Node", "Confidence"};
	/**
	 * Lists parameter index 0, the one labelled Node.
	 */
	public static final int[] NODE_REFERENCE_POSITIONS = new int[]{0};
	
	/**
	 * Private and not called anywhere in the class, so the factory never builds an instance.
	 */
	private ValueAtRisk( ExtendedNode extendedNode, List parents, String [] expressions)
		throws NPTGeneratorException,InconsistentEvidenceException {
			super( extendedNode, parents, expressions, ValueAtRisk.displayName );
	}
	
	/**
	 * Takes untyped arguments and always throws, so it never returns a Function.
	 */
	public static Function ValueAtRisk( Object node, Object parents, Object functionParams )
	    throws NPTGeneratorException	{
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}

	
	public static double [] ValueAtRisk( Object stateInformation, Object[] parsedParameters )
	throws  NPTGeneratorException
	{
		throw ScalarProbabilitySupport.unexpanded(displayName);	
	}
	
	/**
	 * @see Function#getDisplayName()
	 */
	public String getDisplayName() {
		return ValueAtRisk.displayName;
	}
	
	/**
	 * @see Function#getParameterDisplayNames()
	 */
	public String []getParameterDisplayNames() {
		return ValueAtRisk.parameterDisplayNames;
	}	
	
	/**
	 * Exact, case-sensitive match against displayName; null gives false.
	 */
	public static boolean isValueAtRisk (String name){
		return ValueAtRisk.displayName.equals(name);
	}
		
	/**
	 * This and each calculation method below throw the same exception, naming valueAtRisk.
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
