/*
 * Fills node probability table columns with normal-distribution mass. Each state's range gets the
 * CDF at its upper bound minus the CDF at its lower bound. calculateProbability first evaluates
 * the mean and variance expressions for the current parent values. It then adds one mass per
 * extended state into singleColumnNPT at the same index and finally runs discontinuity
 * interpolation over the column. The static list-based Normal computes the same masses for a given
 * list of ranges. For integer interval nodes, both paths widen each upper bound by one and shift
 * the mean by a half.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * This class generates an NPT for a Normal distribution.
 * 
 */

public class Normal extends Function {
	 
	 
	    public static String displayName = "Normal";
	    
	    
	 
	    
	    /**
	     * The order matches expression indexes 0 and 1, and the second value is a variance, not a
	     * standard deviation, because it is handed straight to Probability.normal.
	     */
	    public static String[] parameterDisplayNames = {"Mean", "Variance"};

		 
		 
/** is called when a function using extended states is needed
 * 
 * @param extendedNode the node the function belongs to
 * @param parents the parent nodes
 * @param functionParams the parameter expressions
 * @return Normal
 * @throws NPTGeneratorException
 * @throws InconsistentEvidenceException
 */
	    public static Normal Normal(
	    		ExtendedNode extendedNode,
	            List parents,
	            List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
	        // functionParams needs at least two String elements; a shorter list fails on get, and
	        // any other element type fails the cast.
	        String mean = (String)functionParams.get(0);
	        String variance = (String)functionParams.get(1);
	        String[] expressions = {mean, variance};
	        return new Normal(
	        		extendedNode,
	                 parents,
	                 expressions);
	    }
	    


	    /**
	     * Uses the given mean and variance without evaluating expressions, and entry i of the
	     * result belongs to entry i of ranges.
	     */
	    public static double[] Normal(
	            List ranges,
	            double mean,
	            double variance) throws NPTGeneratorException {
	        double[] normalDistribution = new double[ranges.size()];

	        Range range = (Range)ranges.get(0);
	    
	        for (int i = 0; i < normalDistribution.length; i++) {
	            range = (Range) ranges.get(i);

		           double upperBound = range.getUpperBound();
		           double lowerBound = range.getLowerBound();
		            
		            
		           // integer intervals are widened by one and the mean shifted by a half
		           if (extendedFunctionNode instanceof IntegerIntervalEN)
		           {
		        	   // For an integer range [2,2] with mean 2 and variance 1, the bounds become
		        	   // [2,3] and the mean 2.5, so the mass is Φ(0.5) − Φ(−0.5), about 0.383,
		        	   // centred on the integer.
		        	   upperBound += 1;

		               normalDistribution[i] = normal(lowerBound, upperBound,mean+.5,variance);
		           }
		            
		           else
		           {
		        	   normalDistribution[i] = normal(lowerBound, upperBound,mean,variance);
		           }

	        }
	        
	        try {
	            double upperBound = range.getUpperBound();
	            double lowerBound = range.getLowerBound();
		        if (extendedFunctionNode instanceof IntegerIntervalEN)
		        {
		        	upperBound += 1;
		        }
	           // Interpolation runs only after every entry is filled, because it works over the
	           // whole array.
	           normalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, normalDistribution);
	        } catch (NPTGeneratorException e) {
	        	throw new NPTGeneratorException(e);
	        }
	        
	        
	        return normalDistribution;
	    }
	    
	    
	    
	    public Normal(
	    		ExtendedNode extendedNode,
	                 List parents,
	                 String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
	        super(extendedNode, parents, expressions, displayName);
	        
	        this.setForceSampling(true);
	    }

	    public void calculateProbability(DataSet values) throws NPTGeneratorException {
	        try {
	            double mean = evaluateExpressionAsDouble(values, 0);
	            double variance = evaluateExpressionAsDouble(values, 1);
	            
	            List extendedStates = extendedFunctionNode.getExtendedStates();

	            // Index i of the extended states lines up with singleColumnNPT[i].
	            for (int i = 0; i < extendedStates.size(); i++) {
                    ExtendedState es = (ExtendedState) extendedStates.get(i);
                    Range range = es.getRange();
	            	
                    double upperBound = range.getUpperBound();
		            double lowerBound = range.getLowerBound();
		            
		           double probabilityForValues = 0d;
		            
	  		           if (extendedFunctionNode instanceof IntegerIntervalEN)
	  		           {
	  		        	   upperBound += 1;

	  		        	   // The same half-step shift as the static path, so both give equal
	  		        	   // masses for integer intervals.
	  		        	   probabilityForValues = normal(lowerBound, upperBound, mean+.5, variance);
	  		           }
	  		            
	  		           else
	  		           {
	  		        	   probabilityForValues = normal(lowerBound, upperBound, mean, variance);
	  		           }
		           setPossibleMaxOrMinVaule(probabilityForValues);
		            
	            	// Adds rather than assigns, so repeated calls sum into the existing column
	            	// values.
	            	singleColumnNPT[i] += probabilityForValues;

	            }
	        } catch (Exception e) {
                	// Any failure, such as an expression that cannot be evaluated, is printed and
                	// swallowed, so the column keeps the states added before it. Interpolation
                	// below still runs.
                	e.printStackTrace(Environment.err());
	        }
	        checkDiscontinuityAndInterpolate();
	    }

	    /**
	     * Calculates the probability for the given bounds and parameters.
	     * 
	     * @param lowerBound The lower bound of the range
	     * @param upperBound The upper bound of the range
	     * @param mean The mean of the normal distribution
	     * @param variance The variance of the normal distribution
	     * 
	     * @return The probability of the range
	     */
	    private static double normal(double lowerBound, double upperBound, double mean, double variance) {
	    	
	    	// A zero or negative variance gives zero mass for every range.
	    	if(variance<=0) return 0;
        
	          // Colt's Probability.normal takes mean, then variance, then x, and returns the
	          // cumulative probability up to x.
	          double upper = Probability.normal(mean, variance, upperBound);
	          double lower = Probability.normal(mean, variance, lowerBound);
	          // A NaN at the upper end counts as 1 and at the lower end as 0, so NaN at both ends
	          // yields a mass of 1.
	          if (Double.isNaN(upper)) upper=1;
	          if (Double.isNaN(lower)) lower=0;
	          double singleValue = upper - lower;
        
	        if((upper-lower)<0) lower = 0;
	        return singleValue;
	    }
	    
	    public String toString() {
	        return displayName + "(" + expressions[0] + "," + expressions[1] + ")";
	    }

	    public String getDisplayName() {
	        return displayName;
	    }

	    public String[] getParameterDisplayNames() {
	        return parameterDisplayNames;
	    }

	    public double calculateMean(DataSet values) throws NPTGeneratorException {
			 double mean = 0;
	        try {
	            // If evaluation fails, the initial 0 is returned as the mean.
	            mean = evaluateExpressionAsDouble(values, 0);

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return mean;
	    }
	    
	    public double calculateVariance(DataSet values) throws NPTGeneratorException {
			 double p = 0;
	        try {
	            double variance = evaluateExpressionAsDouble(values, 1);
	            // A negative variance reports NaN, while zero is returned as is; a failed
	            // evaluation returns 0.
	            if (variance<0) return Double.NaN;	            

	            p = variance;

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());

	        }
	        return p;
	    }
	   
	    /**
	     * Index 0 holds the mean and index 1 the variance, and both are returned without any range
	     * check.
	     */
	    public double calculateMeanFromParameter(double[] value) throws NPTGeneratorException {
	        double alpha = value[0];
	        
			return alpha;
	    }
	    
	    
	    public double calculateVarianceFromParameter(double[] value) throws NPTGeneratorException {
	        double variance = value[1];
               
            
			return variance;
	    }
}
