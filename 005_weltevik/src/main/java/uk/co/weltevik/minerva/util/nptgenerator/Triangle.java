/*
 * Builds probability vectors for a triangular distribution over a node's state ranges. Each state
 * gets the triangle CDF at its upper bound minus the CDF at its lower bound, after both bounds are
 * clipped to the support from left to right; states outside the support get zero. The static
 * list-based method does this for ranges it is given and then passes the array through the
 * inherited interpolation step, while calculateProbability adds the masses into the inherited
 * singleColumnNPT for one combination of parent values. When the shared static
 * extendedFunctionNode is an IntegerIntervalEN, the right parameter and every state's upper bound
 * are each raised by one.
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
import uk.co.weltevik.minerva.util.nptgenerator.distributions.TriangleDistribution;

public class Triangle extends Function{

	 public static String displayName = "Triangle";
	 /**
	  * Order matches the expression indexes read by evaluateExpressionAsDouble: 0 is left, 1 is
	  * right and 2 is the mode.
	  */
	 public static String[] parameterDisplayNames = {"Left","Right","Middle"};
	 private static TriangleDistribution triangleDistribution = new TriangleDistribution();
	 
	 
	 /** Creates the triangle probabilities for the given ranges and
     * interpolates over discontinuities.
     */
    public static double [] Triangle(List ranges, double left, double right, double mode) throws MinervaRangeException, NPTGeneratorException{
	    
    	// On integer nodes a state spans k to k+1, so the support is widened to take in the last
    	// integer; for example Triangle(0, 4, 2) is evaluated over 0 to 5.
    	if(Function.extendedFunctionNode instanceof IntegerIntervalEN)
			right = right + 1;
    	
    	// Each range is replaced by its MathsHelper.scaleInfinities result for the CDF calls, but
    	// the original list is what the interpolation step below receives.
    	List scaledInfinitiesRanges = new ArrayList();
		 for(int i = 0;i < ranges.size();i++){
			 Range originalRange = (Range)ranges.get(i);
			 Range scaledRange =  MathsHelper.scaleInfinities(originalRange);
			 scaledInfinitiesRanges.add(scaledRange);
		 
		 }
		double [] triangleDistribution = new double[scaledInfinitiesRanges.size()];
	    for (int i = 0; i < triangleDistribution.length; i++) {
	         Range range = (Range) scaledInfinitiesRanges.get(i);
	         double tempUpperBound = range.getUpperBound();
	         double tempLowerBound = range.getLowerBound();
	         if(Function.extendedFunctionNode instanceof IntegerIntervalEN){
	          	   tempUpperBound += 1;
	          }
	         // The comparisons are strict, so a state that only touches the support at one point
	         // is not skipped here; after clipping, its bounds coincide and it gets a mass of
	         // zero.
	         if ((tempLowerBound > right) || (tempUpperBound < left)){
	        	 triangleDistribution[i] = 0;
	         }else{
		         // The lower end is clipped before the upper one, and the upper test uses the new
		         // lower bound. For example, with state [-10, 10], left 0 and right 5, the state
		         // becomes [0, 5] and gets mass 1.
		         if((left >= tempLowerBound) && (left <= tempUpperBound))
		        	 tempLowerBound = left;
		         if((right >= tempLowerBound) && (right <=tempUpperBound))
		        	 tempUpperBound = right;
		         
	        	 //probability mass between the clipped bounds of this state
			 	 triangleDistribution[i] = triangle(tempLowerBound,tempUpperBound,left,right,mode);
	         }
	    }
	    // The interpolated array replaces the raw masses, and a failure is rethrown wrapped in a
	    // new NPTGeneratorException.
	    try{
	       	triangleDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,triangleDistribution);
	    }catch(NPTGeneratorException e){
	    	throw new NPTGeneratorException(e);
	    }
	    return triangleDistribution;
	}

    /** this is used to construct the Function from an expression string
     * 
     * @param extendedNode
     * @param parents
     * @param functionParams
     * @return
     * @throws NPTGeneratorException 
     * @throws InconsistentEvidenceException 
     */
    public static Triangle Triangle(ExtendedNode extendedNode, List parents ,List functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
        
        // Expects at least three String entries in the order left, right, mode; any other element
        // type fails the cast.
        String left = (String) functionParams.get(0);
        String right = (String) functionParams.get(1);
        String middle = (String) functionParams.get(2);
        String[] expressions = {left,right,middle};
        
        return new Triangle(extendedNode, parents, expressions);
    }
	

	/** Main proxy constructor */
    public Triangle(ExtendedNode extendedNode, List parents,String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        
        super(extendedNode, parents, expressions, Triangle.displayName);
        // Uniform passes true here, while Triangle and Weibull pass false.
        setForceSampling(false);
        
      }
    
    /** each of the values that must be set in turn to calculate
      *  the different columns in the NPT */
    public void calculateProbability( DataSet values )  throws NPTGeneratorException{
    	
        try{
        	// Parameters are re-evaluated for every DataSet, so each NPT column can have its own
        	// triangle.
        	double left = evaluateExpressionAsDouble(values,0);	
        	double right = evaluateExpressionAsDouble(values,1);
        	double mode = evaluateExpressionAsDouble(values,2);
        
            List extendedStates = extendedFunctionNode.getExtendedStates(); //gets the rangs in the scale... could be discrete or continuous
      
    	 	if(extendedFunctionNode instanceof IntegerIntervalEN)
    			right = right + 1;
    	 	
            double totalRange = right - left;
        	
    		double [] triangleDistribution = new double[extendedStates.size()];
    	    for (int i = 0; i < triangleDistribution.length; i++) {
    	         Range range = ((ExtendedState)extendedStates.get(i)).getRange(); //gets the range for this row in the state lis
    	         double tempUpperBound = range.getUpperBound();
    	         double tempLowerBound = range.getLowerBound();
    	         if(Function.extendedFunctionNode instanceof IntegerIntervalEN){
    	          	   tempUpperBound += 1;
    	          }
    	         // Out-of-support states add nothing, so their entry keeps whatever
    	         // singleColumnNPT already held.
    	         if ((tempLowerBound > right) || (tempUpperBound < left)){
    	        	 singleColumnNPT[i] += 0;
    	         }else{
    		         if((left >= tempLowerBound) && (left <= tempUpperBound))
    		        	 tempLowerBound = left;
    		         if((right >= tempLowerBound) && (right <=tempUpperBound))
    		        	 tempUpperBound = right;
    		         
    	        	 //probability mass between the clipped bounds of this state
    			 	 double probabilityForValues = triangle(tempLowerBound,tempUpperBound,left,right,mode);
                
    			 	 // Each mass is reported to setPossibleMaxOrMinVaule before it is accumulated.
    			 	 setPossibleMaxOrMinVaule(probabilityForValues);
    			 	 singleColumnNPT[i] += probabilityForValues;
    	         }
    	    }
    	    
        }catch(Exception e){
            // Failures are printed and swallowed, so the column is left as far as it got.
            e.printStackTrace(Logger.err());
        }
    }
	
    /** Main Proxy Function expects exact arguments */
    private static double triangle(double actualLower,double actualUpper,double left,double right,double mode){
    	double upperProbability = getTriangleCDF(actualUpper,left,right,mode);
        double lowerProbability = getTriangleCDF(actualLower,left,right,mode);
  
        // A NaN CDF is read as 1 at the upper end and 0 at the lower end. For example, left =
        // right = 3 makes the CDF 0/0 at x = 3, so a state clipped to [3, 3] gets a mass of 1.
        if(Double.isNaN(upperProbability))
        	upperProbability = 1;
        if(Double.isNaN(lowerProbability))
        	lowerProbability = 0;
        return upperProbability - lowerProbability;
    }
    
    
    private static double getTriangleCDF(double x,double left,double right,double mode){
        // A mode outside the support is replaced by the midpoint; for example left 0, right 10 and
        // mode 12 give mode 5.
        if((mode < left) || (mode > right))
        	mode = (left + right) / 2 ;
        // Moving the mode 1e-12 off an endpoint keeps the (mode - left) and (right - mode)
        // denominators from being zero.
        if(left == mode)
        	mode = left + 0.000000000001;
        if(right == mode)
        	mode = right - 0.000000000001;
        // Quadratic rise, then fall. With left 0, right 10 and mode 5: x = 5 gives 25/50 = 0.5,
        // and x = 8 gives 1 - 4/50 = 0.92.
        if((x >= left) && (x <=mode)){
        	return (x - left) * (x - left) / ((right - left) * (mode - left));
        }else if((x <= right) && (x > mode)){
        	return 1 - (right - x) * (right - x) / ((right - left) * (right - mode));
        }else if (x < left){
        	return 0;
        }else if (right < x){
        	return 1;
        }else{
        	// Reached only when none of the comparisons hold, such as for a NaN x.
        	return 0;
        }
    }
    
    private static double getTrianglePDF(double x,double left,double right,double mode){
    	if((x >= left) && (x <=mode)){
    		return 2 * (x - left) / ((right - left) * (mode - left));
        }else if((x <= right) && (x > mode)){
        	return 2 * (right - x) / ((right - left) * (right - mode));
        }else{
        	return 0;
        }
    }
        
    public String toString(){
        return displayName + "(" + expressions[0] + ", " + expressions[1] + ", " + expressions[2] + ")";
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
        // Closed-form mean (a + b + c) / 3, with no integer shift; for example 0, 10 and 5 give 5.
        double mean = 0;
        try{
        	mean = (evaluateExpressionAsDouble(values,0) + evaluateExpressionAsDouble(values,1)
        			+ evaluateExpressionAsDouble(values,2)) / 3;
        
        }catch(Exception e){
           e.printStackTrace(Logger.err());
        }
        return mean;
    }
        
    /** calculating the variance */
    public double calculateVariance(DataSet values) throws NPTGeneratorException{
        double variance = 0;
        try{
        	// Evaluates each expression several times. For 0, 10 and 5: (0 + 100 + 25 - 0 - 0 -
        	// 50) / 18 = 75 / 18, about 4.17.
        	variance = (Math.pow(evaluateExpressionAsDouble(values,0), 2)
        			+ Math.pow(evaluateExpressionAsDouble(values,1), 2)
        			+ Math.pow(evaluateExpressionAsDouble(values,2), 2)
        			- (evaluateExpressionAsDouble(values,0)*evaluateExpressionAsDouble(values,1))
        			- (evaluateExpressionAsDouble(values,0)*evaluateExpressionAsDouble(values,2))
        			- (evaluateExpressionAsDouble(values,1)*evaluateExpressionAsDouble(values,2))) / 18;

        }catch(Exception e){
        	e.printStackTrace(Logger.err());
        }
        return variance;
        
    }
    

    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException{
    
    	// values must hold left, right and mode at indexes 0 to 2.
    	double mean = (values[0] + values[1] + values[2]) / 3;
    
    	return mean;
    }


	public double calculateVarianceFromParameter(double[] values)
		throws NPTGeneratorException {
		
		double variance = (Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2)
				- (values[0]*values[1]) - (values[0]*values[2]) - (values[1]*values[2])) / 18;
		
		return variance;
	}	

}
