package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.HypergeometricDistribution;

/**
 * 
 * Calculates the NPT for a Hypergeometric function.
 *
 */
public class Hypergeometric extends Function {
    
    public static String displayName = "Hypergeometric";
    
    public static String[] parameterDisplayNames =
        new String[] { "Population (m)", "Type 1 (r)", "Samples (n)" };
    
    /**
     * Shared instance; hypergeometric() resets its parameters on every call, so it cannot be used
     * concurrently.
     */
    private static HypergeometricDistribution hypergeometricDistribution = new HypergeometricDistribution();
    
    /**
     * Bounds are truncated to int before the mass for each range is computed.
     */
    public static double[] Hypergeometric(List ranges, int m, int r, int n) throws NPTGeneratorException {
        
        double[] hypergeometricDistribution = new double[ranges.size()];
        
        for (int i = 0; i < hypergeometricDistribution.length; i++) {
            Range range = (Range) ranges.get(i);
            
            int lowerBound = (int) range.getLowerBound();
            int upperBound = (int) range.getUpperBound();

            hypergeometricDistribution[i] = hypergeometric(lowerBound,upperBound, m,r,n);
        }
        try {
            hypergeometricDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,hypergeometricDistribution);
            return hypergeometricDistribution;
        } catch (NPTGeneratorException nptge) {
            throw new NPTGeneratorException(nptge);
        }
    }
    
    public static Hypergeometric Hypergeometric(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        String m = (String) functionParams.get(0);
        String r = (String) functionParams.get(1);
        String n = (String) functionParams.get(2);
        String[] expressions = new String[] { m, r, n };
        return new Hypergeometric(extendedNode, parents, expressions);
    }
    
    public Hypergeometric(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
        setForceSampling(false);
    }
    
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
            // Parameters are truncated to int, so 10.9 samples count as 10.
            int m = (int) evaluateExpressionAsDouble(values, 0);
            int r = (int) evaluateExpressionAsDouble(values, 1);
            int n = (int) evaluateExpressionAsDouble(values, 2);
           
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();    
                int lowerBound = (int) range.getLowerBound();
                int upperBound = (int) range.getUpperBound();
                double probabilityForValues = hypergeometric(lowerBound,upperBound, m,r,n);


                setPossibleMaxOrMinVaule(probabilityForValues);
                singleColumnNPT[i] += probabilityForValues;
            }
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        checkDiscontinuityAndInterpolate();
    }
    
	 //for Hypergeometric
    private static double hypergeometric(int lowerBound, int upperBound, int m, int r, int n ) {
       	/**checks for bounds out of bounds to make sure that
         * the CDF does not crash when committed to errors
         */
        hypergeometricDistribution.setParameters(m, r, n);
      	
        if (n <= 0) return 0.0;
        if (lowerBound < 0 && upperBound < 0) return 0.0;
        // A range that straddles both ends of [0, n] gets the full mass.
        if (lowerBound < 0 && upperBound > n) return 1.0;
		if (lowerBound < 0) {lowerBound = 0;}
		if (upperBound > n) {upperBound = n; }

        if (lowerBound > n) return 0.0;
        if (upperBound < 0) return 0.0;
        
		double upper = 0.0;
		
	try{
		// A CDF failure is printed and upper stays 0, so the result is 0.
		upper = hypergeometricDistribution.getCDF(upperBound);			

        }catch(Exception e) {e.printStackTrace(Environment.err());}

        if (Double.isNaN(upper)) upper = 1.0;

		// Any state with an upper bound of 0 has no lower tail to subtract, so it returns P(X =
		// 0).
		if (upperBound == 0) return upper;
        
        if (lowerBound < 0) lowerBound = 0;
		double lower = 0.0;
		// CDF(lowerBound - 1) keeps lowerBound inside the interval; for example the range 2..4
		// gives CDF(4) - CDF(1).
		if (lowerBound > 0)  lower = hypergeometricDistribution.getCDF(lowerBound - 1);
        if (Double.isNaN(lower)) lower = 0.0;
		double probability = 0.0;
		//if the difference is negative or negligibly small, return 0
      
	if (upper - lower < 0.000000000001) {
			probability = 0.0;
			}	
		else {		
			probability = upper - lower;
			}
                   
		return probability;
    }	
    
    public String toString() {
        return displayName + '(' + expressions[0] + ", " + expressions[1] + ", " + expressions[2] + ')';
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }
    
    public static void main(String[] args) {
        hypergeometricDistribution.setParameters(100, 25, 10);
        
    }
    
    /**
     * The bounds are as follows....
     *                              lower is always 0
     *                              upper is the number of samples n
     */
    public double[] setBounds(DataSet values) throws NPTGeneratorException {
        try {
            //n is the number of samples
            
            double scaledLowerBounds = 0.0;
            
            double scaledUpperBounds = evaluateExpressionAsDouble(values, 2);
            
            bounds[0] = scaledLowerBounds;
            bounds[1] = scaledUpperBounds;
           
            
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return bounds;
    }
    
    public double[] getBounds() {
        return bounds;
    }
    
    /**
     * Calculates the mean n * r / m from the function parameters.
     * 
     * @param values
     * @return     the mean, or NaN when m is zero or less
     * @throws NPTGeneratorException
     */
    public double calculateMean(DataSet values) throws NPTGeneratorException {
        double mean = 0.0;
        try {
            int m = (int) evaluateExpressionAsDouble(values, 0);
            int r = (int) evaluateExpressionAsDouble(values, 1);
            int n = (int) evaluateExpressionAsDouble(values, 2);
            if (m <= 0) return Double.NaN;
            // Mean n*r/m; for example m = 100, r = 25, n = 10 gives 2.5.
            mean = (double) n * r / m;
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return mean;
    }
    
    /**
     * Calculates the variance from the function parameters.
     * @param values
     * @return (n r / m) * ((m - r) / m) * ((m - n) / (m - 1)), or NaN when m is zero or less
     * @throws NPTGeneratorException
     */
    public double calculateVariance(DataSet values) throws NPTGeneratorException {
    	double variance = 0.0;
        try {
            int m = (int) evaluateExpressionAsDouble(values, 0);
            int r = (int) evaluateExpressionAsDouble(values, 1);
            int n = (int) evaluateExpressionAsDouble(values, 2);
            if (m <= 0) return Double.NaN;
            double mean = (double) n * r / m;
            double bracket1 = (double)(m - r) / (double)m;
            // m = 1 makes this denominator 0, giving infinity or NaN.
            double bracket2 = (double)(m - n) / (double)(m-1);
            variance = (mean) * bracket1 * bracket2;
            
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return variance;
    }
    
    /* returns the mean based on the supplied parameter list
     * this could be used if many functions are needed for detrmining the mean, log mean or variance
     * */
    public double calculateMeanFromParameter(double[] param) throws NPTGeneratorException {
        
        double m = param[0];
        double r = param[1];
        double n = param[2];
               
    	

       
        
         if (m<=0) return Double.NaN;
            
        double mean = n * r / m;
        if (mean < 0) return 0;
        return mean;
    }
    
    /* returns the variance based on the supplied parameter list
     * this could be used if many functions are needed for detrmining the mean, log mean or variance
     * */
    public double calculateVarianceFromParameter(double[] param) throws NPTGeneratorException {
        
    	double m = param[0];
         double r = param[1];
         double n = param[2];
   
         // This checks n, not m, so m = 0 gives infinity or NaN from the divisions below.
         if (n <= 0) return Double.NaN;
            double mean = n * r / m;
            double bracket1 = (m - r) / m;
            double bracket2 = (m - n) / (m-1.0);
            double variance = (mean) * bracket1 * bracket2;
            if (variance < 0) return 0;
            return variance;
        }

}
