package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * 
 * Calculates the NPT for a Geometric function.
 *
 */
public class Geometric extends Function {
    
    public static String displayName = "Geometric";
    
    public static String[] parameterDisplayNames =
        new String[] { "Probability of Success" };
    
    
    /**
     * Geometric mass per range, computed as a negative binomial with one success.
     */
    public static double[] Geometric(List ranges, double p) throws NPTGeneratorException {
        
        double[] geometricDistribution = new double[ranges.size()];
        
        for (int i = 0; i < geometricDistribution.length; i++) {
            Range range = (Range) ranges.get(i);
            // Casting to int truncates toward zero, so a bound such as -0.5 becomes 0.
            int lowerInt = (int) range.getLowerBound();
            int upperInt = (int) range.getUpperBound();
            
            //let the negative binomial deal with out of range numbers
            geometricDistribution[i] = NegativeBinomial.negativeBinomial(lowerInt, upperInt, 1, p);
            //return 0.0 when lower and upper bounds are both negative
            if (lowerInt < 0 && upperInt < 0) geometricDistribution[i] = 0; 
            //return 0.0 when p is < 0 or more than 1
            if (p < 0 || p > 1) geometricDistribution[i] = 0; 
            //test if the lower bound is zero or less
            if (lowerInt <= 0) geometricDistribution[i] = 0; 
            //test if the upper bound is zero or less
            if (upperInt <= 0) geometricDistribution[i] = 0; 
        }
        
        try {
            geometricDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,geometricDistribution);
            return geometricDistribution;
        } catch (NPTGeneratorException nptge) {
            throw new NPTGeneratorException(nptge);
        }
    }
    
    public static Geometric Geometric(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        String p = (String) functionParams.get(0);
       
        String[] expressions = new String[] { p };
        return new Geometric(extendedNode, parents, expressions);
    }
    
    public Geometric(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
        setForceSampling(false);
    }
    
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
            // Expression 0 is the probability of success.
            double probabilityTree = evaluateExpressionAsDouble(values, 0);
            
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();
                //clamp negative lower bounds to 0
                int lowerBound = (int) range.getLowerBound(); if (lowerBound < 0) lowerBound = 0;
              
                int upperBound = (int) range.getUpperBound();
                double probabilityForValues = NegativeBinomial.negativeBinomial(lowerBound, upperBound,1, probabilityTree);
                
                // Values of p above 1 are not zeroed here, unlike the static Geometric().
                if (probabilityTree < 0) probabilityForValues = 0.0;
                if (lowerBound <= 0) probabilityForValues = 0.0;
                if (lowerBound <= 0  && upperBound <=0) probabilityForValues = 0.0;
                if (upperBound <= 0 ) probabilityForValues = 0.0;
                if (lowerBound <= 0 && upperBound < 0 ) probabilityForValues = 0.0;
                if (upperBound < 0 ) probabilityForValues = 0.0;
               
                //set the minimum and maximum values of the function for this extended state
                setPossibleMaxOrMinVaule(probabilityForValues);
                // Accumulates into the column as Gamma does.
                singleColumnNPT[i] += probabilityForValues;
                
            }
           
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
            throw new NPTGeneratorException(e);
        }
        checkDiscontinuityAndInterpolate();
    }
    
  
    
    public String toString() {
        return displayName + '(' + expressions[0] + ')';
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }
    
    /**
     * Calculates the mean directly from the function parameter.
     * 
     */
    public double calculateMean(DataSet values) throws NPTGeneratorException {
        double mean = 0.0;
        try {
            double probability = evaluateExpressionAsDouble(values, 0);
            //treat p < 0 or more than 1 as 0
            if (probability < 0 || probability > 1) probability = 0; 
            // p =  probability of success
            if (probability > 1) probability = 1;
            mean = 1.0 / probability;
           
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return mean;
    }
    
    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double variance = 0.0;
        try {
            double probability = evaluateExpressionAsDouble(values, 0);
            //treat p < 0 or more than 1 as 0
            if (probability < 0 || probability > 1) probability = 0; 
            // p =  probability of success
            if (probability > 1) probability = 1;
            // With p forced to 0 this is 1/0, which is positive infinity.
            variance = (1.0 -probability) / Math.pow(probability, 2.0);
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return variance;
    }   
    
    /* returns the mean based on the supplied parameter list
     * this could be used if many functions are needed for detrmining the mean, log mean or variance
     * */
    public double calculateMeanFromParameter(double[] param) throws NPTGeneratorException {
    	double probability = param[0];
        //treat p < 0 or more than 1 as 0
        if (probability < 0 || probability > 1) probability = 0; 
        // p =  probability of success
        if (probability > 1) probability = 1;
        // p = 0 gives infinity here; the clamp below only catches negative values.
        double mean = (1.0 / probability);
        
        if (mean < 0) mean = 0.0;
        
        return mean;
    }
    
    /* returns the variance based on the supplied parameter list
     * this could be used if many functions are needed for detrmining the mean, log mean or variance
     * */
    public double calculateVarianceFromParameter(double[] param) throws NPTGeneratorException {
    	double probability = param[0];
        //treat p < 0 or more than 1 as 0
        if (probability < 0 || probability > 1) probability = 0; 
        // p =  probability of success
        if (probability > 1) probability = 1;
        // For example p = 0.25 gives 0.75 / 0.0625 = 12.
        double variance = (1 - probability) / Math.pow(probability, 2);     
        
        if (variance < 0) variance = 0;
        
        return variance;
    }

}
