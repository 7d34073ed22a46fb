/*
 * Turns a uniform distribution on [lower, upper] into one probability per interval, each equal to
 * the interval's overlap with the bounds divided by their width. The static Uniform(ranges, ...)
 * handles a bare list of Range objects and runs
 * checkDiscontinuityAndInterpolateNoContinuousParents on the result. calculateProbability
 * evaluates both expressions for one DataSet and fills a freshly allocated singleColumnNPT, and
 * computeForChildState returns the value for a single state from given parameters. For
 * integer-interval nodes the upper bound and each state's upper bound gain 1, so state k covers
 * [k, k+1). Mean and variance come from closed forms, taken either from the expressions or from an
 * evaluated parameter array.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

public class Uniform extends Function
{
	public static final String displayName = "Uniform";
	/**
	 * Labels follow expression order: index 0 is the lower bound and index 1 is the upper.
	 */
	public static final String parameterDisplayNames[] = new String[] { "Lower Bound", "Upper Bound"};

	
	/**
	 * Takes the first two entries of functionParams as the lower and upper expression strings.
	 */
	public static Uniform Uniform( ExtendedNode extendedNode, java.util.List parents, java.util.List functionParams )
	  throws NPTGeneratorException,InconsistentEvidenceException {

		String lower = (String)functionParams.get(0);
		String upper = (String)functionParams.get(1);
		String [] expressions = { lower, upper };
	
		return new Uniform( extendedNode, parents, expressions );
	}

	/**
	 * Ranges pass through MathsHelper.scaleInfinities before any arithmetic, but the interpolation
	 * step at the end receives the original list.
	 */
	@SuppressWarnings("unchecked")
	public static double[] Uniform(java.util.List ranges, double lowerbound, double upperbound)
		throws MinervaRangeException{
										
		//Create new Ranges list with the infinity replaced by 
		//a substitute number
		java.util.List scaledInfinitiesRanges = new ArrayList();
		for( int i = 0; i < ranges.size(); i++ ) {				
			Range r = (Range) ranges.get(i);
			
			 Range scaledRange = MathsHelper.scaleInfinities( r );
			scaledInfinitiesRanges.add( scaledRange );			
		}	
		// With an integer node and bounds [1, 3], the width becomes 3, so each of the values 1, 2
		// and 3 gets 1/3.
		if( currentFunctionNode.get() instanceof IntegerIntervalEN )
			upperbound += 1.0;						
		double totalRange= upperbound-lowerbound;
		double uniformDistribution[] = new double[scaledInfinitiesRanges.size()];
		
		for(int i = 0; i < uniformDistribution.length; i++){			
			Range range = (Range) scaledInfinitiesRanges.get(i);			
			double rangeUpperBound = range.getUpperBound();
		    double rangeLowerBound = range.getLowerBound();
		    
		    if( currentFunctionNode.get() instanceof IntegerIntervalEN ) {
		    	rangeUpperBound += 1.0;				    	
		    }					
		
		    // Intervals wholly outside the bounds get 0. One that only touches a bound reaches the
		    // branches below with an overlap of 0, which also yields 0.
		    if(rangeLowerBound>upperbound || rangeUpperBound<lowerbound)
		    	uniformDistribution[i] = 0;		    
		    else{
		    	double rangeValue = 0.0; 
		    	// The branches are tested in order; a range that covers both bounds gets the whole
		    	// width. Example: bounds [2, 6] with
		    	// range [0, 3] give a length of 1 and a probability of 1/4.
		    	if (rangeLowerBound<=lowerbound && rangeUpperBound>=lowerbound && rangeUpperBound<upperbound)
		    	{		    					    		               
		    		rangeValue = rangeUpperBound-lowerbound;
	            } else if (rangeLowerBound<=upperbound && rangeUpperBound>=upperbound && rangeLowerBound>lowerbound)
	            {		            		            
	            	rangeValue = upperbound-rangeLowerBound;
	            } else if (rangeLowerBound<=lowerbound && rangeUpperBound>=upperbound)
	            {		            		            
	            	rangeValue = totalRange;
	            
	            } else{	           
	            	// Reached when the interval lies inside the bounds, so its own width counts:
	            	// bounds [2, 6] and range [3, 4] give 1/4.
	            	rangeValue = rangeUpperBound - rangeLowerBound;
	           
	            }	   
		    	// Written as a reciprocal. Zero overlap gives 1/infinity = 0, and zero width with
		    	// positive overlap gives infinity, which is capped at 1e38. Zero over zero gives
		    	// NaN, which is turned into 0.
		    	double prob = 1.0 / (totalRange / rangeValue);	 	    
		    	
		    	if (Double.isInfinite(prob)) prob = 10.0E37;
				if (Double.isNaN(prob)) prob = 0.0;		
			    
			    uniformDistribution[i] = prob;
		    }
		}
		try {			
			// A failed interpolation is reported as an IllegalArgumentException carrying a message
			// about unlikely evidence, not as an NPTGeneratorException.
			uniformDistribution = checkDiscontinuityAndInterpolateNoContinuousParents( ranges, uniformDistribution);
		}catch(NPTGeneratorException e){
			throw new IllegalArgumentException("Evidence entered for the node is highly unlikely or impossible. Study the risk graph.");
		}
		return uniformDistribution;
	}
	
	
	/**
	 * Returns {lower, upper}, or null if either expression fails.
	 */
	public double[] evaluateParams( DataSet values ) throws NPTGeneratorException {
		
		try {		
			return new double []{ evaluateExpressionAsDouble( values, 0 ), 		
					evaluateExpressionAsDouble( values, 1 )};		
		}
		catch(Exception e) {return null;}	
		
	}

	
	/**
	 * Same overlap rule for one state. Inverted bounds, zero width, no overlap and NaN or infinite
	 * results all give 0 here instead of being capped.
	 */
	public double computeForChildState( double lb, double ub, double []params, boolean isIntegerInterval )
	{
		double lowerbound = params[0];
		double upperbound = params[1];
		
		double rangeLowerBound = lb;
		double rangeUpperBound = ub;
				
		if( isIntegerInterval )
		{
			upperbound += 1.0;				
			rangeUpperBound += 1.0;
		}		
		
		if (lowerbound > upperbound) 
		{
			return 0;
		}		
		double totalRange= upperbound-lowerbound;
		
		// Bounds [5, 5] give 0 on a plain node, but on an integer node the widened width is 1, so
		// state 5 gets probability 1.
		if (totalRange <= 0) 
		{
			return 0;
		}

		if (rangeLowerBound>upperbound || rangeUpperBound<lowerbound)
		{
			return 0;
		}		
			
		double rangeValue=0.0;
		if(rangeLowerBound<=lowerbound && rangeUpperBound>=lowerbound && rangeUpperBound<upperbound)
		{	
			rangeValue=rangeUpperBound-lowerbound;
		} 
		else if(rangeLowerBound<=upperbound && rangeUpperBound>=upperbound && rangeLowerBound>lowerbound)
		{						
			rangeValue=upperbound-rangeLowerBound;
		}else if(rangeLowerBound<=lowerbound && rangeUpperBound>=upperbound)
		{						
			rangeValue=totalRange;						        							
		}
		else
		{  		
			rangeValue = rangeUpperBound-rangeLowerBound;  		
		}		
		double prob = 1.0 / (totalRange / rangeValue);
	
		if (Double.isNaN(prob) || Double.isInfinite(prob) )
		{
			prob= 0;
		}		
		return prob;
		
	}
	
	/**
	 * Creates a new Uniform
	 *
	 * @param extendedNode
	 * @param parents
	 * @param functionParams
	 * @throws NPTGeneratorException
	 */
	public Uniform( ExtendedNode extendedNode, java.util.List parents, String [] functionParams )
	 	  throws NPTGeneratorException, InconsistentEvidenceException {
		super( extendedNode, parents, functionParams, Uniform.displayName );
		// Uniform asks for forced sampling, whereas Triangle switches it off.
		setForceSampling( true );
	}
	
	/**
	 * @throws NPTGeneratorException
	 * @see Function#calculateProbability(DataSet)
	 */
	@SuppressWarnings("deprecation")
	public void calculateProbability( uk.co.weltevik.minerva.util.model.DataSet values )
	 throws NPTGeneratorException {	
		
		try {		
			double lowerbound = evaluateExpressionAsDouble( values, 0 );		
			double upperbound = evaluateExpressionAsDouble( values, 1 );	

			List extendedStates = extendedFunctionNode.getExtendedStates();	
			
			// A new array per call means each DataSet's column starts from zeros, so the += below
			// only ever adds to 0.
			singleColumnNPT = new double[ extendedStates.size() ];	
					
			// The upper bound is widened by testing extendedFunctionNode, while the state bounds
			// below are widened by testing currentFunctionNode.get().
			if( extendedFunctionNode instanceof IntegerIntervalEN )
				upperbound = upperbound+1;				
			double totalRange= upperbound-lowerbound;
	
			for( int i = 0; i < extendedStates.size(); i++ ) {
				
				Range range = ((ExtendedState) extendedStates.get( i )).getRange();				
				double rangeUpperBound = range.getUpperBound();
			    double rangeLowerBound = range.getLowerBound();
			    
			    if( currentFunctionNode.get() instanceof IntegerIntervalEN ) {
			    	rangeUpperBound += 1.0;			    	
			    }					
			
			    // Inverted bounds leave every state at 0.
			    if (lowerbound > upperbound) {
					singleColumnNPT[i] += 0;					
				}							
			    else if(rangeLowerBound>upperbound || rangeUpperBound<lowerbound)
			    {
			    	singleColumnNPT[i] += 0;		    
			    }	    
			    else{
			    	boolean negativeRangevalue= false;
			    	double rangeValue=0;
			        if(rangeLowerBound<=lowerbound && rangeUpperBound>=lowerbound && rangeUpperBound<upperbound){
			        	rangeValue=rangeUpperBound-lowerbound;			        			            
			        } else if (rangeLowerBound<=upperbound && rangeUpperBound>=upperbound && rangeLowerBound>lowerbound){
			        	rangeValue=upperbound-rangeLowerBound;	        		
			        } else if (rangeLowerBound<=lowerbound && rangeUpperBound>=upperbound){			        		
			        	rangeValue = totalRange;				        							
			        }else{				        		
			        	rangeValue = rangeUpperBound-rangeLowerBound;			        	
			        }			   
			        
			        // A zero width gives a denominator of 0, and a negative overlap gives a
			        // negative one; both count as probability 0. A zero overlap with positive
			        // width gives an infinite denominator, and so also 0.
			        double denominator = (totalRange / rangeValue);
			        if (denominator <=0) negativeRangevalue = true;	
			        
			        double probabilityForValues =0 ;
			        if (negativeRangevalue) probabilityForValues = 0;
					else probabilityForValues = 1.0 / (totalRange / rangeValue);		
					
					// The value is reported here before the NaN check, so a NaN from zero width
					// and zero overlap reaches setPossibleMaxOrMinVaule.
					setPossibleMaxOrMinVaule(probabilityForValues);
										
					if (Double.isNaN(probabilityForValues))
						probabilityForValues = 0;					
					singleColumnNPT[i] += probabilityForValues;
			    }	
			
			}			
		}
		catch(Exception e) {e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());}
		
	}	
	/**
	 * @see Function#toString()
	 */	
	public String toString() {

		// Renders as Uniform(lower,upper) from the raw expression strings, with no space after the
		// comma.
		StringBuffer sb = new StringBuffer( "Uniform" );
		sb.append( "(" );		
		sb.append( expressions[ 0 ] );
		sb.append( "," );
		sb.append( expressions[ 1 ] );
		sb.append( ")" );
		return sb.toString();
		
	}
	
	public String getDisplayName() {
		return Uniform.displayName;	
	}
	public String []getParameterDisplayNames() {
		return Uniform.parameterDisplayNames;
	}	
	
	/**
	 * Stores the evaluated lower and upper bounds into the inherited bounds array; failures are
	 * logged and bounds is returned as it stands.
	 */
	public double []setBounds(DataSet values) throws NPTGeneratorException {
		try {
			double lower = evaluateExpressionAsDouble( values, 0 );
			double upper= evaluateExpressionAsDouble( values, 1 );				
			bounds[0] = lower;
			bounds[1] = upper;			
		}
		catch( Exception e )
		{
			e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
		}		
		return bounds;
	}
	
	public double []getBounds() {
		return this.bounds;
	}	
	
	/**
	 * Bounds [2, 6] give 4; a failed evaluation is logged and 0 returned.
	 */
	public double calculateMean( DataSet values )
	 throws NPTGeneratorException {
		double mean = 0;
		try {			
			// formula (lowerbound+upperbound)/2
			double lowerbound = evaluateExpressionAsDouble( values, 0 );		
			double upperbound = evaluateExpressionAsDouble( values, 1 );	
			mean = ((lowerbound+upperbound)/2);
		}catch(Exception e) {e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());}

		return mean;
	}
	
	/**
	 * Bounds [2, 6] give 16/12, about 1.33; the integer widening used for probabilities is not
	 * applied here.
	 */
	public double calculateVariance( DataSet values )
	 throws NPTGeneratorException {

		double variance = 0;
		try {				
			// formula ((upperbound-lowerbound)^2)/12
			double lowerbound = evaluateExpressionAsDouble( values, 0 );		
			double upperbound = evaluateExpressionAsDouble( values, 1 );		
			variance = Math.pow(upperbound - lowerbound, 2)/12;	
			
		}
		catch(Exception e) {e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());}

		return variance;
	}

	/**
	 * Array form for {lower, upper} such as evaluateParams returns; {2, 6} gives 4.
	 */
	public double calculateMeanFromParameter(double []values) throws NPTGeneratorException {
		// formula (lowerbound+upperbound)/2
		double lowerbound = values[0];		
		double upperbound = values[1];	
		return ((lowerbound+upperbound)/2);
	}
	
	/**
	 * Array form of calculateVariance; {2, 6} gives about 1.33.
	 */
	public double calculateVarianceFromParameter(double []values) throws NPTGeneratorException {				
		// formula ((upperbound-lowerbound)^2)/12
		double lowerbound = values[0];
		double upperbound = values[1];	
		return Math.pow(upperbound - lowerbound, 2)/12;
	}
	
	
}
