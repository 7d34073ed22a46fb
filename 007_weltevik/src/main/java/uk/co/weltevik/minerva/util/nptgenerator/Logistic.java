package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.LogisticDistribution;

/**
 * This class generates an NPT for a Logistic distribution.
 * 
 */

public class Logistic extends Function {
	    public static String displayName = "Logistic";
	    
	    
	 
	    
	    public static String[] parameterDisplayNames = {"Mu","Beta"};

	    /**
	     * One shared object; nothing in this class calls it, because the CDF below is computed
	     * directly.
	     */
	    private static LogisticDistribution logisticDistribution = new LogisticDistribution();

	    /**
	     * Takes a set of Ranges and a mean and a diversity value and returns an
	     * array of probabilities given the range an logistic distribution.
	     * 
	     * @param ranges
	     *            a List of Range objects
	     * @param mean
	     *            The mean for the logistic distribution
	     * @param diversity
	     *            The diversity for the logistic distribution
	     * 
	     * @throws NPTGeneratorException
	     *             if a problem occurs
	     * @return an array of probability values
	     */
	    public static double[] Logistic(
	            List ranges,
	            double mean,
	            double diversity) throws NPTGeneratorException {
	        double[] logisticDistribution = new double[ranges.size()];

	        Range range;
	    
	        for (int i = 0; i < logisticDistribution.length; i++) {
	            range = (Range) ranges.get(i);
	            // No infinity scaling here, since the logistic CDF tends smoothly to 0 and 1 as
	            // bounds go to minus and plus infinity.
	            logisticDistribution[i] = Logistic.logistic(range, mean, diversity);
	        }

	        try {
	            logisticDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, logisticDistribution);
	        } catch (NPTGeneratorException e) {
	        	throw new NPTGeneratorException(e);
	        }
	        
	        
	        return logisticDistribution;
	    }

	    public static Logistic Logistic(
	    		ExtendedNode extendedNode,
	            List parents,
	            List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
	        String mean = (String)functionParams.get(0);
	        String diversity = (String)functionParams.get(1);
	        String[] expressions = {mean, diversity};
	        return new Logistic(
	        		extendedNode,
	                 parents,
	                 expressions);
	    }
	    
	    public Logistic(
	    		ExtendedNode extendedNode,
	                 List parents,
	                 String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
	        super(extendedNode, parents, expressions, displayName);
	        
	        this.setForceSampling(false);
	    }

	    /**
	     * Interpolation runs after the loop even when evaluation threw, so a partly filled column
	     * is still smoothed.
	     */
	    public void calculateProbability(DataSet values) throws NPTGeneratorException {
	        try {
	            double mean = evaluateExpressionAsDouble(values, 0);
	            double diversity = evaluateExpressionAsDouble(values, 1);
	            
	            
	            List extendedStates = extendedFunctionNode.getExtendedStates();
	            
	            for (int i = 0; i < extendedStates.size(); i++) {
                    ExtendedState es = (ExtendedState) extendedStates.get(i);
                    Range range = es.getRange();
	            	
		            double prob = logistic(range, mean, diversity);
		            setPossibleMaxOrMinVaule(prob);
		            
		            singleColumnNPT[i] += prob;

	            }
	        } catch (Exception e) {
            	e.printStackTrace(Environment.err());
	        }
	        checkDiscontinuityAndInterpolate();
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
	     * @param diversity
	     *            the diversity parameter
	     * @return the probability of the range given the parameters
	     */
	    private static double logistic(Range range, double mean, double diversity) {
	    	
	        double upperNumber ;
	        double lowerNumber ;

	        // Both CDFs are computed before the diversity check; with zero diversity they may be
	        // NaN or infinite, but that result is discarded.
	        upperNumber=getLogisticCDF(range.getUpperBound(), mean, diversity);
	        lowerNumber=getLogisticCDF(range.getLowerBound(), mean, diversity);
	        
	        
	        // Diversities below 1e-38, including zero and negatives, return zero for every range.
	        if (diversity<1e-38) return 0 ; // a non-positive or negligible diversity gives no probability

	        // A NaN upper CDF counts as 1 and a NaN lower CDF as 0, so the interval takes the full
	        // remaining tail.
	        if (Double. isNaN(upperNumber)) {
	            upperNumber = 1;
	        }
	        if (Double. isNaN(lowerNumber)) {
	            lowerNumber = 0;
	        }

	        return upperNumber - lowerNumber;
	    }
	    
	    /**
	     * Cumulative distribution function of the logistic distribution.
	     * 
	     * @param x the value
	     * @param mean the mean parameter
	     * @param diversity the diversity parameter
	     * @return the cumulative probability at x
	     */
		private static double getLogisticCDF(double x, double mean, double diversity) {
			// CDF is 1/(1+exp(-(x-mu)/beta)); at x equal to mu it is 0.5, and one beta above mu
			// gives about 0.731.
			double logit = (x - mean) / diversity;
			return 1d/(1 + Math.pow(Math.E, -logit));
		}


	    
	    /**
	     * Returns a textual representation of this function.
	     */
	    public String toString() {
	        // Only the first expression is shown; the diversity expression is left out of the
	        // text.
	        return displayName + "(" + expressions[0] + ")";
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
	            mean = evaluateExpressionAsDouble(values, 0);

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return mean;
	    }
	    
	    
	    public double calculateVariance(DataSet values) throws NPTGeneratorException {
			 double variance = 0;
	        try {
	            double diversity = evaluateExpressionAsDouble(values, 1);

	            
	            // Variance is beta^2 * pi^2 / 3, so beta 1 gives about 3.29; the mean expression
	            // plays no part.
	            variance = Math.pow(diversity, 2)*Math.pow(Math.PI,2)/3;
	            

	        } catch (Exception e) {
                	e.printStackTrace(Environment.err());
	        }
	        return variance;
	    }
	   
	    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
	        return values[0];
	    }
	    
	    
	    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
	        double diversity = values[1];
               

            return Math.pow(diversity, 2)*Math.pow(Math.PI,2)/3;
	    }
	}
