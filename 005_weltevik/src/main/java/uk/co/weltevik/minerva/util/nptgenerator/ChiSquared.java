package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Chi-square function.
 * 
 */
public class ChiSquared extends Function {
	// Properties ---------------------------------------------------------------------------------------------------

	public static String displayName = "Chi Squared";
	/**
	 * Has one parameter only, read from expression index 0.
	 */
	public static String[] parameterDisplayNames = {"Degrees of Freedom"};

	// Static Methods -----------------------------------------------------------------------------------------------

	/**
	 * Static method to create a chiSquare distribution.
	 * @param ranges
	 * @param degreesOfFreedom
	 * @throws MinervaRangeException 
	 * @throws NPTGeneratorException 
	 * @return an array of values to be populated into an NPT column
	 */
	public static double[] ChiSquared(List ranges, double degreesOfFreedom) throws MinervaRangeException, NPTGeneratorException {
		double[] chiSquaredDistribution = new double[ranges.size()];
		Range range;
		for (int i = 0; i < chiSquaredDistribution.length; i++) {
			range = (Range)ranges.get(i);
			// Scales infinite bounds to finite values before the CDF call. calculateProbability
			// passes raw ranges without this scaling.
			range = MathsHelper.scaleInfinities(range);
			chiSquaredDistribution[i] = chiSquared(range, degreesOfFreedom);
		}
	
		try {
			
			// Smooths the column after every cell has been computed.
			chiSquaredDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,chiSquaredDistribution);
			return chiSquaredDistribution;
			
		} catch ( NPTGeneratorException e ) {
			throw new NPTGeneratorException(e);
		}
		
	}
	
	/**
	 * Factory method to initialise the class.
	 * @param extendedVariable
	 * @param parents
	 * @param functionParams
	 * @return a ChiSquare function populated with the supplied params
	 * @throws NPTGeneratorException
	 */
	public static ChiSquared ChiSquared(ExtendedNode extendedVariable, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		
        // A list with no entries throws IndexOutOfBoundsException here.
        String degFreedom = (String)functionParams.get(0);
		
		String[] expressions = {degFreedom};
		
		return new ChiSquared(extendedVariable, parents, expressions);
	}
	
	
	// Constructors -------------------------------------------------------------------------------------------------

	/**
	 * @param extendedFunction
	 * @param parents
	 * @param expressions
	 * @throws NPTGeneratorException
	 */
	public ChiSquared(ExtendedNode extendedFunction, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedFunction, parents, expressions, displayName);
		this.setForceSampling(false);
	}

	// Public that have to be implemented --------------------------------------------------------------------

	/* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
     */
        public void calculateProbability(DataSet values) throws NPTGeneratorException {
    	double degreesOfFreedom;
        try {

            degreesOfFreedom = evaluateExpressionAsDouble(values, 0);
        
	        List extendedStates = this.extendedFunctionNode.getExtendedStates();
	        
	        for (int i = 0; i < extendedStates.size(); i++) {  // for each extended state i.e. bar on the nPT
	        	
	            ExtendedState es = (ExtendedState)extendedStates.get(i);
	            Range range = es.getRange();
	            
	            /*
	             * Chi Squared doesn't use a normalised range because it does
	             * not have a parameter with a bounded space.
	             */
	            
	            double probabilityForValues = chiSquared(range, degreesOfFreedom); 
	            
	            setPossibleMaxOrMinVaule(probabilityForValues);
	            // Accumulates into the existing cell value.
	            singleColumnNPT[i] += probabilityForValues;
	        }
	
	        checkDiscontinuityAndInterpolate(); 
		
	    } catch (Exception e) {
            // Errors are logged only, so the column may be left partly filled.
            e.printStackTrace(Logger.err());
        }

	}	

    /**
     * Undiscretised probability calculation
     * @param range
     * @param degreesOfFreedom
     * @return a probability from a chi-squared distribution
     */
    private static double chiSquared(Range range, double degreesOfFreedom) {

    	// it's positive, but must not be zero
    	degreesOfFreedom = MathsHelper.checkNonZeroParameter(degreesOfFreedom);
    	
    	// Any degrees of freedom below 1 is raised to 1, so fractional values in (0,1) are also
    	// treated as 1.
    	if (degreesOfFreedom < 1) {
    		degreesOfFreedom = 1;
    	}

    	double upperProbability =   Probability.chiSquare(degreesOfFreedom, range.getUpperBound());
    	double lowerProbability =   Probability.chiSquare(degreesOfFreedom, range.getLowerBound());

    	if (Double.isNaN(upperProbability)) {
    		// A NaN upper CDF, as from an infinite bound, counts as full mass 1; a NaN lower one
    		// counts as 0.
    		upperProbability = 1;
    	}
    	
    	if (Double.isNaN(lowerProbability)) {
    		lowerProbability = 0;
    	}

    	// A negative difference is clamped, so the state gets zero.
    	if ( (upperProbability - lowerProbability) < 0 ) {
    		lowerProbability =upperProbability;
    	}
    	
    	return (upperProbability - lowerProbability);
    
	}
	/**
	 * Method that returns a String representation of the function and it's parameters.
	 */
	public String toString() {
		return displayName+"("+expressions[0]+")";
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
	 * Method to return the mean.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
	
		    double degreesOfFreedom = 0.0;
			try {
				degreesOfFreedom = evaluateExpressionAsDouble(values, 0);
				// Uses the same clamp as chiSquared() so that the mean matches the table: the mean
				// of chi-squared equals its degrees of freedom.
				if (degreesOfFreedom < 1) {
					degreesOfFreedom = 1;
				}
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
			}
			
			return degreesOfFreedom;
		}
		
	
	/**
	 * Method to return the variance.
	 */
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		
			double degreesOfFreedom = 0.0;
			try {
				degreesOfFreedom = evaluateExpressionAsDouble(values, 0);
				if (degreesOfFreedom < 1) {
					degreesOfFreedom = 1;
				}
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
			}
			
			// The variance of chi-squared is twice the degrees of freedom. Example: dof 3 gives 6.
			return 2 * degreesOfFreedom;
	}


	/**
	 * Method to return the mean of a set of distributions defined with specific parameter values.
	 */
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		
			double degreesOfFreedom = values[0];
			if (degreesOfFreedom < 1) {
				degreesOfFreedom = 1;
			}
			
			return degreesOfFreedom;
	}

	
	/**
	 * Method to return the variance of a set of distributions defined with specific parameter values.
	 */
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		
			double degreesOfFreedom = values[0];
			if (degreesOfFreedom < 1) {
				degreesOfFreedom = 1;
			}
			
			return 2 * degreesOfFreedom;
	}

}
