/*
 * Turns a triangular distribution with left end a, right end b and mode m into one probability per
 * interval, by differencing its cumulative distribution at each interval's bounds clipped to [a,
 * b]. The static Triangle(ranges, ...) works on a bare list of Range objects and passes its result
 * through checkDiscontinuityAndInterpolateNoContinuousParents. calculateProbability evaluates the
 * three expressions for one DataSet and adds into singleColumnNPT, and computeForChildState does
 * the same for one state from given parameters. All three reach triangle() and getTriangleCDF. For
 * integer-interval nodes, b and each upper bound gain 1, so integer state k covers [k, k+1).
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

public class Triangle extends Function
{
	
	public static final String displayName = "Triangle";	
	/**
	 * Labels follow expression order: index 0 is a, index 1 is b and index 2 is the mode m.
	 */
	public static final String parameterDisplayNames[] = new String[] { "Left", "Right", "Middle"};
			
	/**
	 * Each range is first copied through MathsHelper.scaleInfinities so infinite bounds become
	 * finite numbers. It is then clipped to [a, b] and given the CDF difference; ranges with no
	 * overlap get 0.
	 */
	public static double [] Triangle(List ranges, double a, double b, double m)
	throws  MinervaRangeException, NPTGeneratorException 
	{	
		// Widening b by 1 gives the top integer value a unit-wide slice: a=0, b=4 spreads the mass
		// over [0, 5).
		if( currentFunctionNode.get() instanceof IntegerIntervalEN )
			b = b+1;	
		
		java.util.List scaledInfinitiesRanges = new ArrayList();	
		for( int i = 0; i < ranges.size(); i++ ) 
		{	
			Range r = (Range)ranges.get(i);
			Range scaledRange = MathsHelper.scaleInfinities( r );	
			scaledInfinitiesRanges.add( scaledRange );	
		}
		
		double [] triangleDistribution = new double[ scaledInfinitiesRanges.size() ];
		for(int i = 0; i < triangleDistribution.length; i++){			
			Range range = (Range) scaledInfinitiesRanges.get(i);
				
			double tempUpperBound = range.getUpperBound();
		    double tempLowerBound = range.getLowerBound();
		    
		    if( currentFunctionNode.get() instanceof IntegerIntervalEN )
		    	tempUpperBound = tempUpperBound+1;					
		
		    // A range is skipped when it lies wholly below a or above b; one touching b at a
		    // single point still goes to triangle() and yields 0.
		    if(tempLowerBound>b || tempUpperBound<a)
		    	triangleDistribution[i] = 0;		    
		    else{
		    
		    	// Clip the range to the support; for example a=2 and range [0, 3] become [2, 3].
		    	if(a>=tempLowerBound && a<=tempUpperBound) tempLowerBound=a;
		    	if(b>=tempLowerBound && b<=tempUpperBound) tempUpperBound=b;
		    	
		    	triangleDistribution[i] = triangle(tempLowerBound, tempUpperBound, a, b, m);
		    		    	
		    }
		}
				
		try {
			// The interpolation receives the unscaled ranges; its NPTGeneratorException is
			// rethrown wrapped in a new one.
			triangleDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, triangleDistribution);	
		}
		catch(NPTGeneratorException e) {
			throw new NPTGeneratorException( e );
		}
		
		return triangleDistribution;
		
	}	
	
	
	
	/**
	 * Reads the first three entries of functionParams as the a, b and m expression strings; a
	 * shorter list makes get throw.
	 */
	public static Triangle Triangle( ExtendedNode extendedNode, java.util.List parents, java.util.List functionParams )
	  throws NPTGeneratorException,InconsistentEvidenceException {

		String a = (String)functionParams.get(0);
		String b = (String)functionParams.get(1);
		String m = (String)functionParams.get(2);
		String [] expressions = { a, b, m };
	
		return new Triangle( extendedNode, parents, expressions );
	}	
	
	public Triangle( ExtendedNode extendedNode, java.util.List parents, String [] expressions )
	 	  throws NPTGeneratorException,InconsistentEvidenceException {
		super( extendedNode, parents, expressions, Triangle.displayName );
		// Triangle turns forced sampling off, whereas Uniform turns it on.
		setForceSampling(false);
	}
	
	
	/**
	 * Adds each state's probability to singleColumnNPT instead of assigning it, and does not
	 * allocate that array here. Any exception is printed to the error logger and swallowed,
	 * leaving the column as far as it got.
	 */
	public void calculateProbability( uk.co.weltevik.minerva.util.model.DataSet values )
	 throws NPTGeneratorException 
	{	
		try 
		{		
			
			double a = evaluateExpressionAsDouble( values, 0 );			
			double b = evaluateExpressionAsDouble( values, 1 );	
			double m = evaluateExpressionAsDouble( values, 2 );	
					
			List extendedStates = extendedFunctionNode.getExtendedStates();
			
			if( extendedFunctionNode instanceof IntegerIntervalEN )
				b = b+1;				
			
			double totalRange= b-a;
					
			double triangleDistribution[] = new double[ extendedStates.size() ];	
			for(int i = 0; i < triangleDistribution.length; i++){			
				
				Range range = ((ExtendedState) extendedStates.get(i)).getRange();				
				
				double tempUpperBound = range.getUpperBound();
			    double tempLowerBound = range.getLowerBound();
			    			
				 if( currentFunctionNode.get() instanceof IntegerIntervalEN )
				    	tempUpperBound = tempUpperBound+1;					
				
			    if(tempLowerBound>b || tempUpperBound<a)
			    	singleColumnNPT[i] += 0;		    
			    else{
			    
			    	if(a>=tempLowerBound && a<=tempUpperBound) tempLowerBound=a;
			    	if(b>=tempLowerBound && b<=tempUpperBound) tempUpperBound=b; 
			  
			    			    			    	
			    	double probabilityForValues = triangle( tempLowerBound, tempUpperBound, a, b, m ); 		   
			    	// Every probability computed for an overlapping state is reported to
			    	// setPossibleMaxOrMinVaule before it is added.
			    	setPossibleMaxOrMinVaule( probabilityForValues );	    		    	
			    
			    	singleColumnNPT[i]+= probabilityForValues ;
			    }
			
					}			
		}
		catch(Exception e) {e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());}
		
	
	}	
	
	
	
	/**
	 * Returns {a, b, m} in expression order, or null if any expression fails to evaluate.
	 */
	public double[] evaluateParams( DataSet values ) throws NPTGeneratorException 
	{
		try 
		{		
			// get the parameter values
			double a = evaluateExpressionAsDouble( values, 0 );		
			double b = evaluateExpressionAsDouble( values, 1 );	
			double m = evaluateExpressionAsDouble( values, 2 );	
			return new double []{a,b,m};
		}
		catch(Exception e) {return null;}	
	}	
	
	/**
	 * Single-state form of the static method for callers that already hold the parameters: same
	 * integer widening and clipping, but no scaling of infinities and no discontinuity
	 * interpolation.
	 */
	public double computeForChildState( double lb, double ub, double []params, boolean isIntegerInterval )
	{
		double a = params[0];
		double b = params[1];
		double m = params[2];
		
		if( isIntegerInterval )
			b = b+1;
		
		double tempUpperBound = ub;
		double tempLowerBound = lb;
		
		if( isIntegerInterval )
			tempUpperBound = tempUpperBound+1;					
	
	    if(tempLowerBound>b || tempUpperBound<a)
	    	return 0;		    
	    else{
	    
	    	if(a>=tempLowerBound && a<=tempUpperBound) tempLowerBound=a;
	    	if(b>=tempLowerBound && b<=tempUpperBound) tempUpperBound=b;	    	
	    	return triangle(tempLowerBound, tempUpperBound, a, b, m);
	    }
		
	}

	
	/**
	 * Probability mass between the two clipped bounds; a NaN CDF at the top counts as 1 and at the
	 * bottom as 0. Example: a=0, b=4, m=2 and interval [1, 3] give 0.875 - 0.125 = 0.75.
	 */
	private static double triangle( double actualLower, double actualUpper,
			double a, double b, double m)
	{
		double upperProbability = getTriangleCDF(actualUpper, a, b, m);
		double lowerProbability = getTriangleCDF(actualLower, a, b, m);

		if(Double.isNaN(upperProbability)) upperProbability = 1;
		if(Double.isNaN(lowerProbability)) lowerProbability = 0;
		
		return upperProbability - lowerProbability;
	}

	
	/**
	 * A mode outside [a, b] is replaced by the midpoint. A mode equal to either end is moved
	 * inward by 1e-12, so neither (m-a) nor (b-m) is zero in a denominator.
	 */
	private static double getTriangleCDF(double x, double a, double b, double m)
	{
		if( m< a || m > b) m = (a+b)/2;
		
		if( a == m) m = a+0.000000000001;
		if( b == m) m = b-0.000000000001;
				
		if(x>=a && x<=m){				
			// Rising side: for a=0, b=4, m=2 and x=1 this gives 1/(4*2) = 0.125.
			return ( ( ( (x-a) * (x-a) ) /  ( (b-a) * (m-a) ) ) );
		}else if(x<=b && x>m){				
			// Falling side: for x=3 with the same parameters, 1 - 1/(4*2) = 0.875.
			return ( 1 - ( ( ( (b-x) * (b-x) ) /  ( (b-a) * (b-m) ) ) ) );			
		}else if(x<a){				
			return 0;
		}else if(b<x){			
			return 1;
		}else{			
			return 0;
		}	
	}

	/**
	 * Density form of the same shape, peaking at 2/(b-a) when x=m; unlike getTriangleCDF it does
	 * not adjust m.
	 */
	private static double getTrianglePDF(double x, double a, double b, double m)
	{		
		
		if(x>=a && x<=m){			
			return ( ( 2 * (x-a) ) /  ( (b-a) * (m-a) ) );
		}else if(x<=b && x>m){			
			return ( ( 2 * (b-x) ) /  ( (b-a) * (b-m) ) );
		}else{			
			return 0;
		}
	}
	
	/**
	 * Renders as Triangle(left, right, middle) from the raw expression strings, with a comma and a
	 * space between them.
	 */
	public String toString() 
	{	
		StringBuffer sb = new StringBuffer( "Triangle" );
		sb.append( "(" );		
		sb.append( expressions[ 0 ] );
		sb.append( ", " );
		sb.append( expressions[ 1 ] );
		sb.append( ", " );
		sb.append( expressions[ 2 ] );
		sb.append( ")" );
		return sb.toString();
		
	}
	
	public String getDisplayName() {
		return Triangle.displayName;	
	}
	public String []getParameterDisplayNames() 
	{
		return Triangle.parameterDisplayNames;
	}
	
	/**
	 * Stores only a and b into bounds, leaving the mode out; an evaluation failure is logged and
	 * bounds is returned with whatever it held.
	 */
	public double []setBounds(DataSet values) throws NPTGeneratorException 
	{
		try 
		{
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
	public double []getBounds() 
	{
		return this.bounds;
	}	
	
	/**
	 * Mean of a triangular distribution; a=0, b=6, m=3 gives 3. A failed evaluation is logged and
	 * 0 returned.
	 */
	public double calculateMean( DataSet values ) throws NPTGeneratorException 
	{
		double mean = 0;
		try {			
			// formula (a+b+m)/3
			mean = ((evaluateExpressionAsDouble( values, 0))+(evaluateExpressionAsDouble( values, 1))+(evaluateExpressionAsDouble( values, 2)))/3;
		}catch(Exception e) {e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());}
		return mean;
		
	}
	
	/**
	 * Each parameter expression is evaluated again for every term. With a=0, b=6, m=3:
	 * (0+36+9-0-0-18)/18 = 1.5. On failure 0 is returned after logging.
	 */
	public double calculateVariance( DataSet values ) throws NPTGeneratorException
	{		
		double variance = 0;
		try {						
			// ((a^2)+(b^2)+(m^2)-(a*b)-(a*m)-(b*m))/18
			variance = ( (Math.pow(evaluateExpressionAsDouble( values, 0 ), 2))
					+(Math.pow(evaluateExpressionAsDouble( values, 1 ), 2))
					+(Math.pow(evaluateExpressionAsDouble( values, 2 ), 2))
					-(evaluateExpressionAsDouble( values, 0 )*evaluateExpressionAsDouble( values, 1))
					-(evaluateExpressionAsDouble( values, 0 )*evaluateExpressionAsDouble( values, 2))
					-(evaluateExpressionAsDouble( values, 1 )*evaluateExpressionAsDouble( values, 2))
					)/18;		
		}
		catch(Exception e) {e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());}

		return variance;
	}
	
	/**
	 * Same formula as calculateMean, applied to an already evaluated {a, b, m} array such as
	 * evaluateParams returns.
	 */
	public double calculateMeanFromParameter(double []values) throws NPTGeneratorException 
	{
		double mean = 0;			
		// formula (a+b+m)/3
		mean = (values[0]+values[1]+values[2])/3;				
		return mean;
		
	}
	
	/**
	 * Array version of calculateVariance; {0, 6, 3} gives 1.5.
	 */
	public double calculateVarianceFromParameter(double []values) throws NPTGeneratorException
	{							
		// ((a^2)+(b^2)+(m^2)-(a*b)-(a*m)-(b*m))/18
		double variance =( Math.pow(values[0], 2)
				+Math.pow(values[1], 2)
				+Math.pow(values[2], 2)
				-(values[0]*values[1])
				-(values[0]*values[2])
				-(values[1]*values[2])
				)/18;	
		return variance;
	}	
	
}
