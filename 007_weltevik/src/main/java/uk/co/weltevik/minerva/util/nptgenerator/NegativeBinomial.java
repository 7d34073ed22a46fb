package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * This class generates an NPT for a Negative Binomial distribution.
 * 
 */

public class NegativeBinomial extends Function {
	 
	 
	    public static String displayName = "Negative Binomial";
	    
	    
	 
	    
	    public static String[] parameterDisplayNames = {"Number of Successes", "Probability of Failure"};
		 
		 
/** is called when a function using extended states is needed
 * 
 * @param extendedNode the node the function belongs to
 * @param parents the parent nodes
 * @param functionParams the parameter expressions
 * @return NegativeBinomial
 * @throws NPTGeneratorException
 * @throws InconsistentEvidenceException
 */
	    public static NegativeBinomial NegativeBinomial(
	    		ExtendedNode extendedNode,
	            List parents,
	            List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
	        String n = (String)functionParams.get(0);
	        String p = (String)functionParams.get(1);
	        String[] expressions = {n, p};
	        return new NegativeBinomial(
	        		extendedNode,
	                 parents,
	                 expressions);
	    }
	    
	    
	    
	    public NegativeBinomial(
	    		ExtendedNode extendedNode,
	                 List parents,
	                 String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
	        super(extendedNode, parents, expressions, displayName);

	        this.setForceSampling(false);
	    }

	    public void calculateProbability(DataSet values) throws NPTGeneratorException {
	        try {
	            double n = evaluateExpressionAsDouble(values, 0); //should be an int
	            // The count is truncated towards zero, so 2.9 becomes 2.
	            int intN = (int)n;

	            double p = evaluateExpressionAsDouble(values, 1);
	            

	            List extendedStates = extendedFunctionNode.getExtendedStates();

		                                                               
		        for (int i = 0; i < extendedStates.size(); i++) {
		                ExtendedState es = (ExtendedState) extendedStates.get(i);
		                Range range = es.getRange();
			            
		                
		                // Bounds are truncated to ints, so a range of 0.5 to 2.7 covers the counts
		                // 0 to 2.
		                int lowerBound = (int)range.getLowerBound();
		                int upperBound = (int)range.getUpperBound();
		                
		                if(lowerBound<0)
		                {
		                	// the lower bound must be equal to or greater than 0
			                 lowerBound = 0;
			              
		                }
		                
		                
			                
			            // Computed from the clipped lower bound; the checks that follow only ever
			            // zero the result.
			            double singleProb = negativeBinomial(lowerBound, upperBound, intN, p);
			            
			            // a negative upper bound forces a zero probability

			            if (lowerBound <= 0 && upperBound < 0)
			            {
			            	// This case is already covered by the upper-bound check below; both
			            	// give zero.
			            	singleProb = 0;
			            }
			            
			            if (upperBound < 0)
			            {
			            	singleProb = 0;
			            }
			            
			            setPossibleMaxOrMinVaule(singleProb);	
			            
			            
			            singleColumnNPT[i] += singleProb;

		        }

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        this.checkDiscontinuityAndInterpolate();
	    }
	    
	    /**
	     * The function to calculate the probability of the states belonging to the
	     * range.<br><br>
	     * Takes the range and the paramters.
	     * 
	     * @param lower
	     *            the lower bound of the range
	     * @param upper
	     *            the upper bound of the range
	     * @param n
	     *            the number of successes parameter
	     * @param p
	     *            the probability parameter
	     * @return the probability of the range given the parameters
	     */
	    public static double negativeBinomial(int lower, int upper, int n, double p) {
	        double probability = 0;
	        
	        // n and p are passed through the helper range checks before use; the p checks below
	        // stay in force on what the helper returns.
	        n = MathsHelper.checkPositiveParameter(n);
	        p = MathsHelper.checkProbabilityParameter(p);
	        
	        double pCalc = 0;
	        double pCalc0 = 1;

	        if (lower < 0 && upper <0)
	            return probability;

	        if (lower < 0)
	            lower = 0;
	        
	        if (upper < 0) {
	            return probability;
	        }

	        if (p < 0) {
	            return 0;
	        }

	        if (p > 1) {
	            return 0;
	        }

	        try
	        {
		        // Cumulative probability up to and including upper; if the library throws
		        // ArithmeticException the value stays 1, so the range gets all the mass up to
		        // upper.
		        pCalc0 = Probability.
		            negativeBinomial(upper,n ,p);
	        }
	        catch (ArithmeticException e)
	        {
	        	// keep the default of 1
	        }

	        // For a lower bound above zero, the cumulative value at lower-1 is taken off so that
	        // the count lower itself is included; for example lower 3 and upper 5 gives F(5) -
	        // F(2).
	        if (lower > 0) {
	        	try
		        {
		            lower--;
		            pCalc = Probability.
		                negativeBinomial(lower,n,p);

		        }
		        catch (ArithmeticException e)
		        {
		        	// keep the default of 0
			    }
	  
	        }

	        probability = pCalc0 - pCalc;

	        return probability;
	    }
	    
	    public static double[] NegativeBinomial(
	            List ranges,
	            int n,
	            double p) throws NPTGeneratorException {
	        double[] negativebinomialDistribution = new double[ranges.size()];


	        Range range;
	    

	        for (int i = 0; i < negativebinomialDistribution.length; i++) {
	            range = (Range) ranges.get(i);
	           
	            int lower = (int)range.getLowerBound();
	            int upper = (int)range.getUpperBound();
	            negativebinomialDistribution[i] = negativeBinomial(lower, upper, n, p);

	            // Out-of-range p gives zero for every range, whatever the helper made of it.
	            if (p<0 || p>1)
	            {
	            	negativebinomialDistribution[i] = 0;
	            }
            
	        }
	        
	        try {
           negativebinomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, negativebinomialDistribution);
       } catch (NPTGeneratorException e) {
       	throw new NPTGeneratorException(e);
       }
	        
	        return negativebinomialDistribution;
	    }

	    /**
	     * Returns a textual representation of this function.
	     */
	    public String toString() {
	        return displayName + "(" +expressions[0] + "," + expressions[1] + ")";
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
	            double n = evaluateExpressionAsDouble(values, 0);
	            int intN = (int)n;
	            double p = evaluateExpressionAsDouble(values, 1);
	            
	            if (p<0) p=0;
	            if (p>1) p=1;


	            // The formula is (1-p)*n/p, with p clamped to [0,1]; p 0.5 and n 4 give 4, and p 0
	            // divides by zero to give infinity.
	            mean = (1-p)*intN / p;

	            
	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return mean;
	    }
	    
	    
	    public double calculateVariance(DataSet values) throws NPTGeneratorException {
			 double variance = 0;
	        try {
	            double n = evaluateExpressionAsDouble(values, 0);
	            int intN = (int)n;
	            double p = evaluateExpressionAsDouble(values, 1);

	            if (p<0) p=0;
	            if (p>1) p=1;
	            
	            // Variance is (1-p)*n/p^2; p 0.5 and n 4 give 8.
	            variance = (1-p)*intN/(Math.pow(p, 2));
	            
	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return variance;
	    }
	    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
	        double nInit = values[0];
	        double p = values[1];
	        int n = (int)nInit;
            if (p<0) p=0;
            if (p>1) p=1;
            
            // These use (1-p)*n/p, as calculateMean does: p 0.25 and n 4 give a mean of 12.
            double alpha = (1-p)*n;
            double beta = p;

            double mean = alpha/beta;
              
            
			return mean;
	    }
	    
	    
	    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
	        double nInit = values[0];
	        double p = values[1];
	        int n = (int)nInit;
            if (p<0) p=0;
            if (p>1) p=1;
            
            double alpha = (1-p)*n;
            double beta = p;

            // (1-p)*n/p^2; p 0.25 and n 4 give 48, and p 0 gives infinity.
            double variance = alpha/(Math.pow(beta,2));
            	            
			return variance;
	    }
}
