package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExponentialDistribution;

/**
 * Class extending Function to provide Exponential function.
 * 
 *
 */
public class Exponential extends Function {

	//Static Variables
	public static String displayName = "Exponential";
	public static String[] parameterDisplayNames = {
			"Rate"
	};
	/**
	 * The distribution object is shared by every call, so setRate followed by getCDF must not
	 * interleave across threads.
	 */
	private static ExponentialDistribution exponentialDistribution = 
		new ExponentialDistribution();
	
	//Static methods
	
	/**
	 * Code for continuous discretization - gets the probability of each discrete value,
	 * as a double array.
	 * 
	 * @param ranges - the ranges of the discrete values
	 * @param rate - the rate parameter
	 * @return the probabilities, as a double array
	 */
	public static double[] 
	                       Exponential(List ranges, double rate) 
	               throws MinervaRangeException, NPTGeneratorException {
		
		
		//The array to store the output in
		double[] exponentialDistribution = new double[ranges.size()];

		
		//Transform the ranges to scale all infinite bounds into finite values
		List scaledInfinitiesRanges = new ArrayList();
		for (int i = 0; i < ranges.size(); i ++) {
			Range r = (Range) ranges.get(i);
			// Infinite bounds are scaled to finite values before the CDF is taken, so every range
			// yields a finite difference.
			Range scaledRange = MathsHelper.scaleInfinities(r);
			scaledInfinitiesRanges.add(scaledRange);
		}
		
		//For each value, use the relevant calculate method to calculate its probability
		for (int i = 0; i < exponentialDistribution.length; i++) {
			Range range = (Range) scaledInfinitiesRanges.get(i);
			double upper = range.getUpperBound();
			double lower = range.getLowerBound();
			
			// Integer intervals include their upper bound
			if (extendedFunctionNode instanceof IntegerIntervalEN) {
				// Adding 1 makes the interval cover its whole last integer, e.g. the range 2..4
				// becomes CDF(5) - CDF(2), so the integers 2, 3 and 4 all carry mass.
				upper = upper + 1;
			}
			exponentialDistribution[i] = exponential(lower, upper, rate);
		}
		
		
		//Check if interpolation necessary; if it is, do it
		try {
			// Interpolation is checked against the original ranges, not the scaled copies.
			exponentialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, exponentialDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}	
		return exponentialDistribution;
	}
	
	/**
	 * Builds the function from its parsed arguments; only the first entry is used as the rate
	 * expression, and an empty list throws IndexOutOfBoundsException.
	 */
	public static Exponential Exponential(ExtendedNode extendedNode, List parents, List functionParams)
	throws NPTGeneratorException, InconsistentEvidenceException {
		
		//Get Expressions - Exponential(rate)
		String rate = (String) functionParams.get(0);
		
		String[] expressions = {rate};
		
		return new Exponential(extendedNode, parents, expressions);
	}	

	//Non-Static
	public Exponential(ExtendedNode extendedNode, List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		
		// This distribution is discretised by CDF differences, so sampling starts off and only the
		// min/max tracking may later force it.
		setForceSampling(false);
		
	}
		
	@Override
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		
		try {
		
			//Get the parameter
			double rate = evaluateExpressionAsDouble(values, 0);
			
	
			//Go through the extended states and set the probability for each in 
			//turn
			List extendedStates = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStates.size(); i++) {
				
				//Get the range of the extended state
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
	
				//Calculate the probability for this range
				double upper = range.getUpperBound();
				double lower = range.getLowerBound();
				
				// Integer intervals include their upper bound
				if (extendedFunctionNode instanceof IntegerIntervalEN) {
					upper = upper + 1;
				}
				
				double probabilityForValues = exponential(lower, upper, rate);
				
				//Remember the minimum/maximum possible value for this 
				//function, to decide whether to force sampling
				setPossibleMaxOrMinVaule(probabilityForValues);
				
					
				//Set the probability in the NPT
				singleColumnNPT[i] +=  probabilityForValues;
	
				
			}
			
			//If values at extremes, interpolate between these to create a continuous
			//graph.
			checkDiscontinuityAndInterpolate();
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			throw new NPTGeneratorException(e);
		}
	}
	
	/**
	 * Returns the mass of the exponential between lower and upper; a rate of zero or less gives 0
	 * for every interval.
	 */
	private static double exponential(double lower, double upper, double rate) {
		
		if (rate <= 0.0d) {
			return 0.0d;
		}
		
		// Lower bounds below 1e-38, including negative ones, are clamped to 0 because the
		// exponential has no mass below 0.
		if (lower < 1e-38d) {
			lower = 0.0d;
		}
		
		if (upper < 0) {
			return 0.0d;
		}
			
		exponentialDistribution.setRate(rate);

		double upperProbability = exponentialDistribution.getCDF(upper);
		double lowerProbability = exponentialDistribution.getCDF(lower);
		
		if (Double.isNaN(upperProbability)) {
			//A NaN upper probability is treated as 1
			upperProbability = 1.0d;
		}
		
		if (Double.isNaN(lowerProbability)) { 
			lowerProbability = 0.0d;
		}
		
		// If upper sits below lower, the difference is replaced by CDF(upper) alone rather than a
		// negative mass.
		if ((upperProbability - lowerProbability) < 0.0d) {
			lowerProbability = 0.0d;
		}
		
		//Subtract the lower probability from the upper probability
		double probability = 0.0d;
		probability = upperProbability - lowerProbability;
		
	
		String probabilityString = Double.toString(probability);
		
		// This string check matches only positive infinity, which is then turned into 0.
		if (probabilityString.equalsIgnoreCase("Infinity")) {
			return 0.0d;
		} else {
			return probability;
		}
		
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#toString()
	 */
	@Override
	public String toString() {
		return displayName + "(" + expressions[0] + ")";
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Method to return the parameter display names
	 * @return
	 */
	@Override
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateMean()
	 * 
	 */
	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		
		double mean = 0.0d;
		
		try {
			//Get the parameter for the mean
			double rate = evaluateExpressionAsDouble(values, 0);
			// A rate of 0 makes the mean Infinity here, and a negative rate gives a negative mean.
			mean = (1.0d/rate);
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
		return mean;
	}
	
	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateVariance()
	 * 
	 */
	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		
		double variance = 0.0d;
		
		try {		
			//Get the parameter for the variance
			double rate = evaluateExpressionAsDouble(values, 0);
			variance = (1.0d/Math.pow(rate, 2.0f));
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
		return variance;
	}
	
	
	@Override
	public double calculateMeanFromParameter(double[] values)
			throws NPTGeneratorException {
		
		// A rate of zero or less is replaced by 1e-38 in the caller's array, so the mean comes out
		// near 1e38, and the later branches for a negative mean or a zero rate can then never be
		// taken.
		if (values[0] <= 0.0d) {
			values[0] = 1e-38d;
		}
		
		double mean = (1.0d/values[0]);
		
		if (mean < 0.0d) {
			return Double.NaN;
		} else if (values[0] == 0.0d) {
			return 1000000000000.0d;
		} else {
			return mean;
		}
	}

	@Override
	public double calculateVarianceFromParameter(double[] values)
			throws NPTGeneratorException {
		//Get the parameter for the variance
		double variance = (1.0d/Math.pow(values[0], 2.0d));
		
		if (variance < 0.0d) {
			return Double.NaN;
		} else if (values[0] == 0.0d) {
			return 0.000000001d;
		} else {
			return variance;
		}
	}

	

	
}
