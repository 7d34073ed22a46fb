/*
 * Builds probability vectors for a continuous uniform distribution over a node's state ranges.
 * Each state gets the length of its overlap with the interval from lower to upper, divided by the
 * total width. The static list-based method works on ranges it is given and post-processes the
 * result with the inherited interpolation step, turning that step's failure into an
 * IllegalArgumentException. calculateProbability instead rebuilds the inherited singleColumnNPT
 * from the node's own states for one combination of parent values. As in Triangle, an
 * IntegerIntervalEN node has its upper parameter and every state's upper bound raised by one. Mean
 * and variance use (a + b) / 2 and (b - a)² / 12.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

public class Uniform extends Function{

	 public static String displayName = "Uniform";
	 
	 /**
	  * Index 0 is the lower bound expression and index 1 is the upper bound expression.
	  */
	 public static String[] parameterDisplayNames = {"Lower Bound","Upper Bound"};
	 
	 
    /** this is used to construct the Function from an expression string
     * 
     * @param extendedNode
     * @param parents
     * @param functionParams
     * @return
     * @throws NPTGeneratorException 
     * @throws InconsistentEvidenceException 
     */
    public static Uniform Uniform(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
        
        // Expects at least two String entries, lower then upper.
        String lower = (String) functionParams.get(0);
        String upper = (String) functionParams.get(1);
        String[] expressions = {lower,upper};
        
        return new Uniform(extendedNode, parents ,expressions);
    }
	

    /** Creates the uniform probabilities for the given ranges and
     * interpolates over discontinuities.
     */
    public static double [] Uniform(List ranges, double lowerbound, double upperbound) throws MinervaRangeException{
	    
    	List scaledInfinitiesRanges = new ArrayList();
		 for(int i = 0;i < ranges.size();i++){
			 Range originalRange = (Range)ranges.get(i);
			 // Only the scaleInfinities copies feed the overlap arithmetic; the original list goes
			 // to the interpolation step.
			 Range scaledRange =  MathsHelper.scaleInfinities(originalRange);
			 scaledInfinitiesRanges.add(scaledRange);
		 
		 }
		 
	    // Example on integer states 1..6: Uniform(1, 6) becomes width 6, each state [k, k] becomes
	    // [k, k+1], and each gets 1/6.
	    if(Function.extendedFunctionNode instanceof IntegerIntervalEN)
	    	upperbound = upperbound + 1;
		double totalRange = upperbound - lowerbound;
		double[] uniformDistribution = new double[scaledInfinitiesRanges.size()];
	    for (int i = 0; i < uniformDistribution.length; i++) {
	         Range range =(Range) scaledInfinitiesRanges.get(i);
	         double rangeUpperBound = range.getUpperBound();
	         double rangeLowerBound = range.getLowerBound();
	         if(Function.extendedFunctionNode instanceof IntegerIntervalEN){
	          	   rangeUpperBound += 1;
	          }
	         double rangeValue = 0;
	         //tests to see if the lowerbound parameter and upperbound parameter are outside the range of the node
	         if (rangeLowerBound > upperbound  || rangeUpperBound < lowerbound)
	         {
	        	 //set the probability to 0, only in this range
	        	 uniformDistribution[i] = 0;
	         }else{
	        	 // The branches are: the state straddles the lower end, the state straddles the
	        	 // upper end, the state covers the whole support, or the state lies inside it. In
	        	 // the 1..6 example, state [1, 2] takes the first branch (2 - 1), [6, 7] takes the
	        	 // second (7 - 6) and [3, 4] takes the last.
	        	 if (rangeLowerBound <= lowerbound && rangeUpperBound >= lowerbound && rangeUpperBound < upperbound)
		        		rangeValue = rangeUpperBound - lowerbound;
	        	 else if (rangeLowerBound <= upperbound && rangeUpperBound >= upperbound && rangeLowerBound > lowerbound)
		        		rangeValue = upperbound-rangeLowerBound;
		        else if (rangeLowerBound <= lowerbound && rangeUpperBound >= upperbound)
		        		rangeValue = totalRange;
		        else 
		        		rangeValue = rangeUpperBound - rangeLowerBound;
		        // Equal to rangeValue / totalRange. An infinite quotient is capped at 1E38 and a
		        // NaN one, such as 0/0 when lower equals upper, becomes 0.
		        double prob = 1.0/(totalRange/rangeValue);
		        if (Double.isInfinite(prob))
		        	prob = 1E38;
		        
		        if (Double.isNaN(prob))
		        	prob = 0;
		        
		        uniformDistribution[i] = prob;
	         }
	    }

	    try{
	       	uniformDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,uniformDistribution);
	    }catch(NPTGeneratorException e){
	    	// Any interpolation failure surfaces as an IllegalArgumentException with this fixed
	    	// message.
	    	throw new IllegalArgumentException("Evidence entered for the node is highly unlikely or impossible. Study the risk graph.");
	    }
	    
	    return uniformDistribution;
	}
    
    /** Main proxy constructor */
    public Uniform(ExtendedNode extendedNode, List parents, String[] functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        
        super(extendedNode, parents, functionParams, Uniform.displayName);
        // The only one of Triangle, Uniform and Weibull that forces sampling.
        setForceSampling(true);
        
      }
    
    /** each of the values that must be set in turn to calculate
      *  the different columns in the NPT */
    public void calculateProbability( DataSet values )  throws NPTGeneratorException{
    	
		
        try{
            
        	//get the parameter nodes from the values array, as entered in the parameter expressions.
        	double lowerbound = evaluateExpressionAsDouble(values,0);
        	double upperbound = evaluateExpressionAsDouble(values,1);
        
            List extendedStates = extendedFunctionNode.getExtendedStates(); //gets the rangs in the scale... could be discrete or continuous
        
            // A fresh array is allocated on every call, so the += below starts from zero for each
            // column.
            singleColumnNPT = new double[extendedStates.size()];
            if(extendedFunctionNode instanceof IntegerIntervalEN){
            	upperbound = upperbound + 1;//so as to include the upper bound
            }
            double totalRange = upperbound - lowerbound;
            for (int i = 0; i < extendedStates.size(); i++) {
                
                    Range range = ((ExtendedState)extendedStates.get(i)).getRange(); //gets the range for this row in the state list
                    double rangeUpperBound = range.getUpperBound();
                    double rangeLowerBound = range.getLowerBound();
                    if(Function.extendedFunctionNode instanceof IntegerIntervalEN){
                   	   rangeUpperBound += 1;
                    }
                    // An inverted interval puts zero in every state.
                    if(lowerbound > upperbound) {
                    	singleColumnNPT[i] += 0;
                    }else if ((rangeLowerBound > upperbound) || (rangeUpperBound < lowerbound)){
                    	singleColumnNPT[i] += 0;
                    }else{
                	boolean negativeRangevalue = false;
                	double rangeValue = 0;
                	if (rangeLowerBound <= lowerbound && rangeUpperBound >= lowerbound && rangeUpperBound < upperbound)
                		rangeValue = rangeUpperBound - lowerbound;
                	else if (rangeLowerBound <= upperbound && rangeUpperBound >= upperbound && rangeLowerBound > lowerbound)
                		rangeValue = upperbound-rangeLowerBound;
                	else if (rangeLowerBound <= lowerbound && rangeUpperBound >= upperbound)
                		rangeValue = totalRange;
                	else 
                		rangeValue = rangeUpperBound - rangeLowerBound;
                	
                	// A quotient of zero or less marks the state as zero. This covers zero total
                	// width, for example lower = upper = 3, and negative overlaps.
                	double denominator = totalRange/rangeValue;
                	if (denominator <= 0)
                		negativeRangevalue = true;
                	double probabilityForValues = 0;
                	if (negativeRangevalue)
                		probabilityForValues= 0;
                	else
                		probabilityForValues = 1/(totalRange/rangeValue);
                	
                	setPossibleMaxOrMinVaule(probabilityForValues);
                	//correct for NaN
                	if (Double.isNaN(probabilityForValues))
                    	probabilityForValues = 0;
                    singleColumnNPT[i] += probabilityForValues;
                    }
            }
        }catch(Exception e){
            // Failures are printed and swallowed, leaving the fresh column partly filled.
            e.printStackTrace(Logger.err());
        }
    }
	
    public String toString(){
        // Produces text such as Uniform(a,b) from the two expression strings.
        StringBuffer sb = new StringBuffer(displayName);
        sb.append("(");
        sb.append(expressions[0]);
        sb.append(",");
        sb.append(expressions[1]);
        sb.append(")");
        return sb.toString();
      }
  
  
    public String getDisplayName(){
        return displayName;
      }
    
    public String[] getParameterDisplayNames(){
      	return parameterDisplayNames;
    }
        
    
    /** a means of getting the bounds */
    public double[] setBounds(DataSet values) throws NPTGeneratorException{
        
        try{
        	double lower = evaluateExpressionAsDouble(values,0);
        	double upper = evaluateExpressionAsDouble(values,1);
        
            bounds[0] = lower;
            bounds[1] = upper;
        }catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        return bounds;
    }
    
    public double[] getBounds(){
    	return bounds;
    }
    
    
    /** calculating the mean */
    public double calculateMean(DataSet values) throws NPTGeneratorException{
        double mean = 0;
        try{
           
        	double lowerbound = evaluateExpressionAsDouble(values,0);
        	double upperbound = evaluateExpressionAsDouble(values,1);
            
    		// Uses the raw expression values without the integer shift; for example Uniform(2, 8)
    		// gives 5.
    		mean = (lowerbound + upperbound) / 2;
            
        }catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        return mean;
    }
        
    
    /** calculating the variance */
    public double calculateVariance(DataSet values) throws NPTGeneratorException{
        double variance = 0;
        try{
        	double lowerbound = evaluateExpressionAsDouble(values,0);
        	double upperbound = evaluateExpressionAsDouble(values,1);
           
        	// Example: Uniform(2, 8) gives 36 / 12 = 3.
        	variance = Math.pow((upperbound - lowerbound), 2) / 12;

        }catch(Exception e){
        	e.printStackTrace(Logger.err());
        }
        return variance;
        
    }
    

    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException{
        
        // values must hold lower then upper.
        double lowerbound = values[0];
    	double upperbound = values[1];
        double mean = (lowerbound + upperbound) / 2;
        
        return mean;
    }
    
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
    	double lowerbound = values[0];
        double upperbound = values[1];
        double variance = Math.pow((upperbound - lowerbound), 2) / 12;
        
        return variance;
        
    }
    
}
