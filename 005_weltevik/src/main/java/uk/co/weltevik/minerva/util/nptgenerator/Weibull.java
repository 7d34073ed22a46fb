/*
 * Builds probability vectors for a Weibull distribution with shape and scale over a node's state
 * ranges. Each state's mass is the Weibull CDF at its upper bound minus the CDF at its lower
 * bound, taken from one shared static WeibullDistribution. The static list-based method fills an
 * array for ranges it is given and passes it through the inherited interpolation for nodes with no
 * continuous parents. calculateProbability adds masses into the inherited singleColumnNPT for one
 * combination of parent values and then calls checkDiscontinuityAndInterpolate. A non-positive
 * shape or scale gives zero mass and a NaN mean and variance, and there is no integer-interval
 * shift.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.WeibullDistribution;

public class Weibull extends Function{

	 public static String displayName = "Weibull";
	 /**
	  * Index 0 is the shape expression and index 1 is the scale expression.
	  */
	 public static String[] parameterDisplayNames = {"Shape","Scale"};
	 /**
	  * weibull() resets its parameters before every pair of CDF reads, so this instance carries
	  * nothing between calls.
	  */
	 private static WeibullDistribution weibullDistribution = new WeibullDistribution();

    /** this is used to construct the Function from an expression string
     * 
     * @param extendedNode
     * @param parents
     * @param functionParams
     * @return
     * @throws NPTGeneratorException 
     * @throws InconsistentEvidenceException 
     */
    public static Weibull Weibull(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
        
        String shape = (String) functionParams.get(0);
        String scale = (String) functionParams.get(1);
        String[]expressions = {shape,scale};
        
        return new Weibull(extendedNode, parents ,expressions);
    }
	
    /**
     * Unlike Triangle and Uniform, the ranges are used as given, with no scaleInfinities step.
     */
    public static double [] Weibull(List ranges, double shape, double scale) throws NPTGeneratorException{
	    
	    
	    double [] weibullDistribution = new double[ranges.size()];
	    for (int i = 0; i < weibullDistribution.length; i++) {
	         Range range =(Range) ranges.get(i);
	         weibullDistribution[i] = weibull(range,shape, scale);
	    }
	    try{
	       	weibullDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,weibullDistribution);
	    }catch(NPTGeneratorException e){
	    	throw new NPTGeneratorException(e);
	    }
	    return weibullDistribution;
	}
    
    /** Main proxy constructor */
    public Weibull(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        
        super(extendedNode, parents, expressions, Weibull.displayName);
        setForceSampling(false);
        
      }
    
    /** each of the values that must be set in turn to calculate
      *  the different columns in the NPT */
    public void calculateProbability( DataSet values )  throws NPTGeneratorException{
    	
        try{
        	// Shape and scale are re-evaluated for each DataSet, one column per combination of
        	// parent values.
        	double shape = evaluateExpressionAsDouble(values,0);
        	double scale = evaluateExpressionAsDouble(values,1);
        
            List extendedStates = extendedFunctionNode.getExtendedStates(); //gets the rangs in the scale... could be discrete or continuous
        
        	for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState extendedState = (ExtendedState)extendedStates.get(i);
                    Range range = extendedState.getRange(); //gets the range for this row in the state list
                    
                    double probabilityForValues = weibull(range,shape, scale);
                    
                    setPossibleMaxOrMinVaule(probabilityForValues);
                    singleColumnNPT[i] += probabilityForValues;
        	}
        }catch(Exception e){
            e.printStackTrace(Logger.err());
            // Unlike Triangle and Uniform, failures are rethrown as NPTGeneratorException after
            // logging, so the interpolation below is skipped.
            throw new NPTGeneratorException(e);
        }
        checkDiscontinuityAndInterpolate();
    }
	
    /** Weibull probability mass within the given range */
    private static double weibull(Range range,double shape,double scale){
    	
        double lower = range.getLowerBound();
        double upper = range.getUpperBound();
               
        // An invalid parameter gives every state zero mass instead of an error.
        if((shape <= 0) || (scale <= 0))
            return 0;
        if(lower <= 0)
        	lower = 0;
        // The Weibull support starts at zero, so a state lying wholly at or below zero gets no
        // mass.
        if(upper <= 0)
        	return 0;
        weibullDistribution.setParameters(shape, scale);
        
        double upperProbability = weibullDistribution.getCDF(range.getUpperBound());
        double lowerProbability = weibullDistribution.getCDF(range.getLowerBound());
        // An unusable upper CDF counts as 1 and an unusable lower CDF counts as 0.
        if(Double.isNaN(upperProbability) || Double.POSITIVE_INFINITY == upperProbability)
        	upperProbability = 1;
        
        if(Double.isNaN(lowerProbability) || Double.NEGATIVE_INFINITY == lowerProbability)
        	lowerProbability = 0;
        
        // A negative difference is avoided by treating the lower CDF as the upper one.
        if(upperProbability - lowerProbability < 0.0){
        	lowerProbability = upperProbability;
        }
        
        double probability = upperProbability - lowerProbability;
        
        // An infinite difference is reported as zero mass.
        if(Double.isInfinite(probability))
        	return 0;
        
        return probability;
   }
    
        
    public String toString(){
        return displayName + "(" + expressions[0] + "," + expressions[1] + ")";
      }
  
  
    public String getDisplayName(){
        return displayName;
      }
    
    public String[] getParameterDisplayNames(){
      	return parameterDisplayNames;
    }

    /** calculating the mean */
    public double calculateMean(DataSet values) throws NPTGeneratorException{
        double mean = 0;
        try{
        	double shape = evaluateExpressionAsDouble(values,0);
        	double scale = evaluateExpressionAsDouble(values,1);
            if((shape <= 0) || scale <= 0)
                return Double.NaN;
            // Mean is scale·Γ(1 + 1/shape); for example shape 1 and scale 2 give 2·Γ(2) = 2.
            mean = scale * MathsHelper.gamma(1+(1/shape));
            
        }catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        return mean;
    }
        
    /** calculating the variance */
    public double calculateVariance(DataSet values) throws NPTGeneratorException{
    	double variance = 0; 
        try{
        	double shape = evaluateExpressionAsDouble(values,0);
        	double scale = evaluateExpressionAsDouble(values,1);
            if((shape <= 0) || scale <= 0)
                return Double.NaN;
            // scale²·(Γ(1 + 2/shape) − Γ(1 + 1/shape)²); for example shape 1 and scale 2 give 4·(2
            // − 1) = 4.
            variance = Math.pow(scale,2) * ((MathsHelper.gamma(1 + (2/shape))) - Math.pow(MathsHelper.gamma(1+(1/shape)),2));
            
        }catch(Exception e){
           e.printStackTrace(Logger.err());
        }
        return variance;
        
    }
    

    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException{
        
        double shape = values[0];
    	double scale = values[1];
    	
    	if((shape <= 0) || scale <= 0)
            return Double.NaN;
    
    	double mean = scale * MathsHelper.gamma(1+(1/shape));
    	
    	// Unlike calculateMean, a zero result is returned as 1e-12, so this result is never
    	// exactly zero.
    	if(mean == 0)
    		return 0.000000000001;
    	
    	return mean;
    }

	public double calculateVarianceFromParameter(double[] values)
		throws NPTGeneratorException {
		
		double variance = 0;
		
		double shape = values[0];
		double scale = values[1];
			
		if((shape <= 0) || scale <= 0)
			return Double.NaN;
			
		variance = Math.pow(scale,2) * ((MathsHelper.gamma(1 + (2/shape))) - Math.pow(MathsHelper.gamma(1+(1/shape)),2));
		
		// A zero variance is likewise returned as 1e-12.
		if(variance == 0)
			return 0.000000000001;

		return variance;
	}	
}
