package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Binomial subclass of Function
 */
public class Binomial extends Function {
	
	// Properties ---------------------------------------------------------------------------------------------------

	public static String displayName = "Binomial";
	/**
	 * The order matches the expression indices: 0 is trials, 1 is probability.
	 */
	public static String[] parameterDisplayNames = {"Number of Trials", "Probability of Success"};

	// Static Methods -----------------------------------------------------------------------------------------------

	/**
	 * Factory method to initialise the class.
	 * @param extendedVariable
	 * @param parents
	 * @param functionParams
	 * @return a Binomial function populated with the supplied params
	 * @throws NPTGeneratorException
	 */
	public static Binomial Binomial(ExtendedNode extendedVariable, List parents, List functionParams) 
	throws NPTGeneratorException, InconsistentEvidenceException {
        
        // if the supplied parameters need processing before being supplied to the constructor, do it here..........
        String n = (String)functionParams.get(0);
        String p = (String)functionParams.get(1);
        
        String[] expressions = {n,p};
        return new Binomial(extendedVariable, parents, expressions);
	}
	
	// Constructors -------------------------------------------------------------------------------------------------

	/**
	 * @param extendedFunction
	 * @param parents
	 * @param expressions
	 * @throws NPTGeneratorException
	 */
	public Binomial(ExtendedNode extendedFunction, List parents, String[] expressions) 
		throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedFunction, parents, expressions, displayName);
        this.setForceSampling(false);
}

	// Public that have to be implemented --------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException {

    	double n = 0.0;
    	double p = 0.0;
    	int intN;
    	try {
    		n = evaluateExpressionAsDouble(values,0);
            // Truncates toward zero, so 9.7 trials becomes 9.
            intN = (int)n;
    		p = evaluateExpressionAsDouble(values,1);

            List extendedStates = this.extendedFunctionNode.getExtendedStates();

            for (int i = 0; i < extendedStates.size(); i++) {  // for each extended state i.e. bar on the nPT

                ExtendedState es = (ExtendedState)extendedStates.get(i);
                Range range = es.getRange();
                
                //cast bounds to integers
                int lower = (int)range.getLowerBound();
                int upper = (int)range.getUpperBound();

                // Returns the summed probability of success counts from lower to upper inclusive,
                // computed as CDF(upper) - CDF(lower - 1).
                double probabilityForValues = binomial(lower, upper, intN, p);
                setPossibleMaxOrMinVaule(probabilityForValues);
                singleColumnNPT[i] += probabilityForValues;
      
            }

            checkDiscontinuityAndInterpolate(); 
            
        } catch (Exception e) {
    		e.printStackTrace(Logger.err());
    	}

	}
	
	/**
	 * Probability that the number of successes lies between lower and upper (inclusive).
	 * Arguments are checked.
	 * @param lower lowest number of successes
	 * @param upper highest number of successes
	 * @param n number of trials
	 * @param p probability of success
	 */
	private static double binomial(int lower, int upper, int n, double p) {
	
		// The trial count is sanitised before any comparison below uses it.
		n = MathsHelper.checkPositiveParameter(n);

		// An out-of-range probability gives zero mass for every state.
		if ( (p < 0) || (p > 1) ) {
			return 0;
		}
		
		//do the custom cases
		//range is all contained in bottom rank
		if ( ((lower < 0 ) && (upper < 0)) ) {
			return 0.0;
		} else if ( ( (lower <  0) && (upper > n) ) ) {
			return 1.0;
		} else if (upper > n) {
			// Caps the upper bound at n, since CDF(n) = 1.
			upper = n;
		}
		
		if ( lower < 0 ) {
			lower = 0;
		}

		if (lower > n) {
			return 0.0;
		}
		
		if ( n < 0) {
			return 0.0;
		}
		
		if ( upper < 0) {
			return 0.0;
		}
		
		double upperProbability = 0.0, lowerProbability = 0.0;
		try {
			upperProbability = Probability.binomial(upper, n, p);
		} catch (Exception e) {
			Logger.out().println(upper + ":" + n + ":" + p);
			e.printStackTrace(Logger.err());
		}
		
		if (Double.isNaN(upperProbability)) {
			upperProbability = 0;
		}
		 
		// With upper at 0, only the k = 0 term applies, so no lower subtraction is needed.
		if ( upper == 0) {
			return upperProbability;
		}
		
		// Subtracts CDF(lower - 1) so that lower stays inclusive. Example: lower 2, upper 4 gives
		// CDF(4) - CDF(1).
		if (lower > 0) {
			lowerProbability = Probability.binomial( (lower-1), n, p );
		}
			
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0;
		}
		double probability = 0.0;
		
		probability = upperProbability - lowerProbability;
				
		return probability;
	
	}
	
	public static double[] Binomial(List ranges, int n, double p) throws NPTGeneratorException {
		
		double[] binomialDistribution = new double[ranges.size()];
		
		Range range;
		int lower, upper;
		for (int i = 0; i < ranges.size(); i++) {
			range = (Range)ranges.get(i);
			lower = (int)range.getLowerBound();
			upper = (int)range.getUpperBound();
		
			// This assignment is overwritten on the next line; binomial() returns 0 for this case
			// anyway.
			if ( (p < 0) || (p > 1) ) {
				binomialDistribution[i] = 0.0;
			}	
			binomialDistribution[i] = binomial(lower, upper, n, p);
		}

		try {
			
			binomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,binomialDistribution);
			return binomialDistribution;
			
		} catch ( NPTGeneratorException e ) {
			throw new NPTGeneratorException(e);
		}
		
	}
	
	/**
	 * Method that returns a String representation of the function and it's parameters.
	 */
	public String toString() {
		return displayName+"("+expressions[0]+","+expressions[1]+")";
	}
	
	/**
	 * Method that returns the display name of the function.
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Method that returns a String array of parameter display names.
	 */
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	/**
	 * Method to set the lower and upper bounds of the distribution.
	 */
	public double[] setBounds(DataSet values) throws NPTGeneratorException {

		try {
			double lower = 0.0;
			// Bounds are 0 to n, the possible success counts.
			double upper = evaluateExpressionAsDouble(values, 0);
			bounds[0] = lower;
			bounds[1] = upper;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return bounds;
	}
	
	/**
	 * Method to retrieve the bounds.
	 */
	public double[] getBounds() {
		return bounds;
	}
	
	// Public that may need overriding ------------------------------------------------------------------------------

	/**
	 * Method to return the mean.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean = 0.0;
		
		try {
			double n = evaluateExpressionAsDouble(values, 0);
			double p = evaluateExpressionAsDouble(values, 1);

			// A probability below 1E-38, including 0, is treated as invalid and yields NaN.
			if (p < 1E-38 || p > 1) {
				return Double.NaN;
			}

			if (n < 0) {
				return Double.NaN;
			}

			mean = n*p;
			
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		
		return mean;
		
	}
	
	/**
	 * Method to return the variance.
	 */
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double variance = 0.0;
		try {
			
			double n = evaluateExpressionAsDouble(values, 0);
			double p = evaluateExpressionAsDouble(values, 1);

			if (p < 1E-38 || p > 1) {
				return Double.NaN;
			}

			if (n < 0) {
				return Double.NaN;
			}

			double mean = n*p;
			
			variance = mean * (1-p);
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

        return variance;
	}

	
	/**
	 * Method to return the mean of a set of distributions defined with specific parameter values.
	 */
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		
		double n = values[0];
		double p = values[1];

		double mean = n*p;
		
		// parameter is negative?
		if (mean < 0) return 0.0;
		return mean;
		
	}
	
	/**
	 * Method to return the variance of a set of distributions defined with specific parameter values.
	 */
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		
        double n = values[0];
        double p = values[1];
        
        double mean = n*p;

        double variance = mean * (1-p);

        // parameter is negative?
        if (variance < 0) return 0.0;
        return variance;

	}

}
