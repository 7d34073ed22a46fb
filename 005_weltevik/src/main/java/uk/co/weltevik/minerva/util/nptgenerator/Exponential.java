/*
 * Fills probability table entries with exponential-distribution mass for each state interval,
 * using the difference of CDF values at the interval's ends. The rate comes from evaluating
 * expression slot 0 for each parent configuration in calculateProbability. A static overload does
 * the same for a given list of ranges, scaling infinite bounds first. Both paths then apply a
 * discontinuity check that can interpolate the result. All CDF work goes through one shared
 * distribution object whose rate is reset on each call. Mean and variance follow from the rate as
 * 1/rate and 1/rate².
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
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExponentialDistribution;

/**
 * This class implements the Exponential function
 *
 */
public class Exponential extends Function {

	public static String displayName = "Exponential";

	public static String[] parameterDisplayNames = {"Rate"};
	
	/** Shared distribution used to compute the CDF values */
	private static ExponentialDistribution exponentialDistribution = new ExponentialDistribution();

	public static double[] Exponential(List ranges, double rate) throws MinervaRangeException, NPTGeneratorException {

		double[] exponentialDistribution = new double[ranges.size()];
		
		List scaledInfinitiesRanges = new ArrayList();
		
		for (int i = 0 ; i < ranges.size(); i++) {
			Range r = (Range)ranges.get(i);
			// Infinite bounds are scaled before any bound is read, so the CDF is never asked for
			// an infinite point.
			Range scaledRange = MathsHelper.scaleInfinities(r);
			scaledInfinitiesRanges.add(scaledRange);
		}
		
		for (int i = 0; i < exponentialDistribution.length; i++) {
			
			Range range = (Range) scaledInfinitiesRanges.get(i);			
			double upper = range.getUpperBound();
			double lower = range.getLowerBound();
			// For integer interval nodes, adding 1 to the upper bound makes a state [2,2] cover
			// the continuous width from 2 to 3.
			if (extendedFunctionNode instanceof IntegerIntervalEN){
				upper +=1;
			}
			exponentialDistribution[i] = exponential(lower, upper, rate);
		}

		// check for discontinuities
		try {
			// The computed array is replaced by whatever the discontinuity check returns; its
			// exception is rewrapped before it propagates.
			exponentialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, exponentialDistribution);
			return exponentialDistribution;
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
	}

	public static Exponential Exponential(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException
	{
		String rate = (String) functionParams.get(0);

		String expressions[] = {rate};

		return new Exponential(extendedNode, parents, expressions);
	}

	public Exponential(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		setForceSampling(false);
	}

	@Override
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		try {
			// The rate is evaluated once for this parent configuration and reused for every state.
			double rate = evaluateExpressionAsDouble(values,0);
			
			List extendedStates = extendedFunctionNode.getExtendedStates();

			for(int i = 0; i < extendedStates.size(); i++) {

				ExtendedState es = (ExtendedState)extendedStates.get(i);
				Range range = es.getRange();			
				double upper = range.getUpperBound();
				double lower = range.getLowerBound();
				
				if (extendedFunctionNode instanceof IntegerIntervalEN){
					upper +=1;
				}

				double probabilityForValues = exponential(lower, upper, rate);
				
				setPossibleMaxOrMinVaule(probabilityForValues);

				// The column entry is added to rather than set, matching how other functions
				// accumulate into singleColumnNPT.
				singleColumnNPT[i] += probabilityForValues;	
			}

			// check for discontinuities
			checkDiscontinuityAndInterpolate();

		} catch (Exception e) {
			e.printStackTrace(Logger.err());			
			throw new NPTGeneratorException(e);
		}
	}

	/**
	 * This function calculates the area under the exponential curve between
	 * lower and upper, using the cumulative distribution function
	 */
	private static double exponential(double lower, double upper, double rate) {
		
		// A non-positive rate gives zero mass on every interval.
		if (rate <= 0)
			return 0;
		// Lower bounds below 1.0E-38, including negative ones, are clamped to 0 because the
		// distribution has no mass below zero.
		if (lower < 1.0E-38)
			lower = 0;
		if (upper < 0)
			return 0;

		exponentialDistribution.setRate(rate);

		double upperProbability = exponentialDistribution.getCDF(upper);

		double lowerProbability = exponentialDistribution.getCDF(lower);

                // NaN CDF values are treated as the distribution's limits, 1 at the top and 0 at
                // the bottom.
                if (Double.isNaN(upperProbability))
                    upperProbability = 1.0;
                if (Double.isNaN(lowerProbability))
                    lowerProbability = 0.0;
                // If the difference would be negative, the lower CDF is dropped, so the result is
                // the whole mass up to the upper bound.
                if (upperProbability - lowerProbability < 0)
                    lowerProbability = 0.0;

		double probability = 0.0;

		probability = upperProbability - lowerProbability;

		if (Double.isInfinite(probability))
			return 0;

		return probability;
	}

	@Override
	public String toString()
	{
		return displayName+"("+expressions[0]+")";
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {

		double mean = 0.0;
		try {
			// The mean is 1/rate, so a rate of 0.5 gives 2; on an evaluation error this is logged
			// and 0 is returned.
			mean = 1/evaluateExpressionAsDouble(values,0);
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		
		return mean;
	}

	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance = 0.0;		
		
		try {
			// The variance is 1/rate², so a rate of 0.5 gives 4.
			variance  = 1/Math.pow((evaluateExpressionAsDouble(values,0)),2);
			
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		
		return variance ;
	}

	@Override
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		// A non-positive rate is replaced by 1.0E-38 in the caller's array, so the mean becomes a
		// very large positive number rather than infinite or negative.
		if (values[0] <= 0.0) {
			values[0] = 1.0E-38;
		}
		double mean = 1/values[0];
		
		// return NaN for a negative mean
		
		if (mean < 0.0) {
			return Double.NaN;
		}
		
		if (values[0] == 0.0) {
			return 1.0E12; // keep large
		}
		
		return mean;
	}

	@Override
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double variance  = 1/Math.pow(values[0],2);
		
		// return NaN for a negative variance
		
		if (variance < 0.0) {
			return Double.NaN;
		}
		
		// A zero rate returns 1.0E-9 instead of the infinite value of 1/0.
		if (values[0] == 0.0) {
			return 1.0E-9;
		}
		
		return variance;
	}
	
	
}
