package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.LogNormalDistribution;

/**
 * This class generates an NPT for a LogNormal distribution.
 * 
 */

public class LogNormal extends Function {
	 
	 
	    public static String displayName = "Log Normal";
	    
	    
	    
	    
	    public static String[] parameterDisplayNames = {"Mean","Standard Deviation"};

	    /**
	     * One distribution object is shared by every call in the class; logNormal sets its
	     * parameters before each CDF lookup, so calls on several threads at once can read another
	     * call's mean and sd.
	     */
	    private static LogNormalDistribution logNormalDistribution = new LogNormalDistribution();
	    
	    
	    /**
	     * Takes a set of Ranges and a mean and SD and returns an
	     * array of probabilities for each Range given a log normal
	     * distribution.
	     * 
	     * @param ranges
	     *            a List of Range objects
	     * @param mean
	     *            The mean parameter for the log normal distribution
	     * @param sd
	     *            The standard deviation parameter for the log normal distribution
	     * 
	     * @return an array of probability values
  		 * @throws NPTGeneratorException if a problem occurs creating the NPT
	     * @throws MinervaRangeException if a Range problem occurs
	     */
	    public static double[] LogNormal(List ranges, double mean, double sd)
	    		throws MinervaRangeException, NPTGeneratorException {
	        // Holds one probability per range, in the same order as the ranges list, and is passed
	        // through interpolation before it is returned.
	        double[] logNormalDistribution = new double[ranges.size()];

	        Range range;
	    
	        for (int i = 0; i < logNormalDistribution.length; i++) {
	            range = (Range) ranges.get(i);
	            
	            // Infinite bounds are scaled to finite ones first so the CDF difference stays a
	            // real number for open-ended ranges.
	            range = MathsHelper.scaleInfinities(range);

	            logNormalDistribution[i] = logNormal(range, mean, sd);

	           }
	        
	        
	        try {
	            // The raw per-range values are passed to the shared discontinuity and
	            // interpolation step; its exception is wrapped in a new NPTGeneratorException
	            // rather than passed on as it is.
	            logNormalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, logNormalDistribution);
	        } catch (NPTGeneratorException e) {
	        	throw new NPTGeneratorException(e);
	        }
	        
	        
	        
	        return logNormalDistribution;
	    }

		 
		 
/** is called when a function using extended states is needed
 * 
 * @param extendedNode the node the function belongs to
 * @param parents the parent nodes
 * @param functionParams the parameter expressions
 * @return function
 * @throws NPTGeneratorException
 * @throws InconsistentEvidenceException
 */
	    public static LogNormal LogNormal(
	    		ExtendedNode extendedNode,
	            List parents,
	            List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
	        // Expects exactly two string expressions in the order mean then standard deviation; a
	        // shorter list fails with an index exception and extra entries are ignored.
	        String mean = (String)functionParams.get(0);
	        String sd = (String)functionParams.get(1);
	        String[] expressions = {mean, sd};
	        return new LogNormal(
	        		extendedNode,
	                 parents,
	                 expressions);
	    }
	    
	    
	    
	    public LogNormal(
	    		ExtendedNode extendedNode,
	                 List parents,
	                 String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
	     
	        super(extendedNode, parents, expressions, displayName);
	        
	        // Sampling is switched off, so the table is filled from the closed-form interval
	        // probabilities computed below.
	        this.setForceSampling(false);
	    }
	    
	    /**
	     * Adds each state's interval probability into the column for this parameter combination;
	     * any failure, including a bad expression, is printed to the error stream and leaves the
	     * column as it stands.
	     */
	    public void calculateProbability(DataSet values) throws NPTGeneratorException {
	        try {
	       
	            double mean = evaluateExpressionAsDouble(values, 0);
	            double sd = evaluateExpressionAsDouble(values, 1);
				
	            
	            List extendedStates = extendedFunctionNode.getExtendedStates();
	            
	            for (int i = 0; i < extendedStates.size(); i++) {
	                ExtendedState es = (ExtendedState) extendedStates.get(i);
	                Range range = es.getRange();
	            	
	            	
		            // Unlike the static entry point, the state range goes in unscaled, so infinite
		            // bounds reach the CDF directly.
		            double prob = logNormal(range, mean, sd);

		         
		            // Each value is offered to the running minimum and maximum tracking before it
		            // is added to the column.
		            setPossibleMaxOrMinVaule(prob);

		            singleColumnNPT[i] += prob;

	            }
	            checkDiscontinuityAndInterpolate();
	        } catch (Exception e) {
            	e.printStackTrace(Environment.err());
	        }
	    }
	    
	    
	    /**
	     * The function to calculate the probability of the states belonging to the
	     * range.<br><br>
	     * Takes the range and the paramters.
	     * 
	     * @param range
	     *            Range object
	     * @param mean
	     *            the mean parameter
	     * @param sd
	     *            the standard deviation parameter
	     * @return the probability of the range given the parameters
	     */
	    private static double logNormal(Range range, double mean, double sd) throws MinervaRangeException {
	    	
	    	// Parameters are set before the sd check, so the shared object keeps them even when
	    	// zero is returned.
	    	logNormalDistribution.setParameters(mean, sd);

	        double probability = 0;

	        // A non-positive standard deviation has no distribution, so every range gets zero.
	        if (sd <= 0) {
	            return 0;
	        }

	        double upperBound = range.getUpperBound();
	        double lowerBound = range.getLowerBound();

	        // The support starts at zero: a range entirely below zero gets nothing, and a range
	        // crossing zero is clipped to start at zero.
	        if (upperBound < 0) {
	            return 0;
	        }

	        if (lowerBound <= 0) {
	            lowerBound = 0;
	            if (upperBound <= 0) {
	                return 0;
	            }
	        }

	        double upperNumber;
	        double lowerNumber;

	        upperNumber=logNormalDistribution.getCDF(upperBound);
	        lowerNumber=logNormalDistribution.getCDF(lowerBound);
	        

	        // A NaN CDF at the top is read as the whole mass and a NaN at the bottom as none, so
	        // an unusable bound widens the interval rather than poisoning the column.
	        if (Double. isNaN(upperNumber)) {
	            upperNumber = 1;
	        }
	        if (Double. isNaN(lowerNumber)) {
	            lowerNumber = 0;
	        }

	        // When rounding makes the lower CDF exceed the upper, the lower is set to the upper so
	        // the result is zero; for example 0.3 and 0.31 give 0.
	        if (upperNumber - lowerNumber < 0) {
	            lowerNumber = upperNumber;
	        }

	        probability = upperNumber - lowerNumber;
	        
	        return probability;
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

	    
	    /**
	     * The second expression is used as sigma of the underlying normal: the mean is exp(mu +
	     * sigma^2/2), so mu 0 and sigma 1 give about 1.6487.
	     */
	    public double calculateMean(DataSet values) throws NPTGeneratorException {
			 double mean = 0;
	        try {
	            double meanOfMean = evaluateExpressionAsDouble(values, 0);
	            double varOfMean = evaluateExpressionAsDouble(values, 1);
	            
	            // A non-positive second parameter has no defined mean and gives NaN; a failed
	            // evaluation returns 0 instead.
	            if(varOfMean <= 0) return Double.NaN;
	            
	            mean = Math.exp(meanOfMean+Math.pow(varOfMean, 2)/2);
	            

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return mean;
	    }

	    
	    public double calculateVariance(DataSet values) throws NPTGeneratorException {
			 double variance = 0;
	        try {
	            double meanOfMean = evaluateExpressionAsDouble(values, 0);
	            double varOfMean = evaluateExpressionAsDouble(values, 1);

	            if(varOfMean <= 0) return Double.NaN;
	            
	            // Variance is (exp(sigma^2) - 1) * exp(2mu + sigma^2); mu 0 and sigma 1 give about
	            // 1.718 * 2.718, roughly 4.67.
	            variance = (Math.exp(Math.pow(varOfMean, 2))-1)*Math.exp(2*meanOfMean+Math.pow(varOfMean, 2));

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return variance;
	    }
	
	    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
	        double meanOfMean = values[0];
	        double varOfMean = values[1];

            if(varOfMean <= 0) return Double.NaN;
            double mean = Math.exp(meanOfMean+Math.pow(varOfMean, 2)/2);
            
            // An overflowing exponent is reported as NaN rather than infinity.
            if(mean==java.lang.Double.POSITIVE_INFINITY)return Double.NaN;
            
			return mean;
	    }
	    
	    
	    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
	        double meanOfMean = values[0];
	        double varOfMean = values[1];

            if(varOfMean <= 0) return Double.NaN;
            
            double variance = (Math.exp(Math.pow(varOfMean, 2))-1)*Math.exp(2*meanOfMean+Math.pow(varOfMean, 2));
            
            // An overflowing or negative result is reported as NaN, matching the mean check above.
            if (variance<0 || variance ==java.lang.Double.POSITIVE_INFINITY) return Double.NaN;
            
			return variance;
	    }
}
