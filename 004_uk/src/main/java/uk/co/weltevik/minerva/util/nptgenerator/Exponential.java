/*
 * Fills a child node's probability column from an exponential distribution, giving each state the
 * CDF difference across its interval. The static factory stores the rate expression.
 * calculateProbability evaluates the rate for each DataSet of parent values, adds each state's
 * mass to singleColumnNPT, and then calls checkDiscontinuityAndInterpolate. A static overload
 * computes the same masses for a bare list of ranges after scaling infinite bounds, and passes
 * them through checkDiscontinuityAndInterpolateNoContinuousParents. Both paths share one static
 * ExponentialDistribution whose rate exponential() resets before each interval.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExponentialDistribution;

public class Exponential extends Function {

	public static String displayName = "Exponential";

	public static String[] parameterDisplayNames = { "Rate" };

	/**
	 * Shared by every call; exponential() sets the rate immediately before reading the CDF, so a
	 * rate from an earlier call is replaced each time.
	 */
	private static ExponentialDistribution exponentialDistribution = new ExponentialDistribution();

	public static double[] Exponential(List ranges, double rate)
			throws MinervaRangeException, NPTGeneratorException {
		double[] exponentialDistribution = new double[ranges.size()];
        // Only the scaled copies feed the CDF; the original ranges are what the interpolation step
        // receives.
        List scaledInfinitiesRanges = new ArrayList();
        // scale infinities to avoid taking the CDF of infinities
        for (int i = 0; i < ranges.size(); i++){
        	Range r = (Range)ranges.get(i);
        	Range scaledRange = MathsHelper.scaleInfinities(r);
        	scaledInfinitiesRanges.add(scaledRange);
        }
		for (int i = 0; i < exponentialDistribution.length; i++) {
			Range range = (Range)scaledInfinitiesRanges.get(i);
			double upper = range.getUpperBound();
			double lower = range.getLowerBound();
			// For integer-interval nodes the upper bound is raised by one, so a state 2..3 takes
			// CDF(4) - CDF(2) and covers the mass of both integers.
			if (currentFunctionNode.get() instanceof IntegerIntervalEN) {
				upper += 1;
			}
			exponentialDistribution[i] = exponential(lower, upper, rate);
		}
		try {
			exponentialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
					ranges, exponentialDistribution);
			return exponentialDistribution;
		} catch (NPTGeneratorException e) {
			// Any interpolation failure is rethrown wrapped in a new NPTGeneratorException.
			throw new NPTGeneratorException(e);
		}
	}

	public static Exponential Exponential(ExtendedNode extendedNode,
			List parents, List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {

		String rate = (String) functionParams.get(0);

		String[] expressions = { rate };

		return new Exponential(extendedNode, parents, expressions);
	}

	private Exponential(ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		setForceSampling(false);
	}

	public void calculateProbability(DataSet values)
			throws NPTGeneratorException {
		double rate = evaluateExpressionAsDouble(values, 0);
		List extendedStates = extendedFunctionNode.getExtendedStates();
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = (ExtendedState) extendedStates.get(i);
			Range range = es.getRange();
			double upper = range.getUpperBound();
			double lower = range.getLowerBound();
			// Same integer adjustment as the static path, but the node type is checked on
			// extendedFunctionNode.
			if (extendedFunctionNode instanceof IntegerIntervalEN) {
				upper += 1;
			}
			double probabilityForValues = exponential(lower, upper, rate);
			setPossibleMaxOrMinVaule(probabilityForValues);
			singleColumnNPT[i] += probabilityForValues;
		}
		// Runs once, after every state of this column has been filled.
		checkDiscontinuityAndInterpolate();
	}

	private static double exponential(double lower, double upper, double rate) {

		// A non-positive rate gives zero mass to every state.
		if (rate <= 0) {
			return 0;
		}
		// The distribution starts at 0, so any lower bound below 1E-38, negatives included, is
		// clamped to 0; a state [-5, 2] yields CDF(2) - CDF(0).
		if (lower < 1E-38){
			lower = 0;
		}
		// An interval lying wholly below zero has no mass.
		if (upper < 0){
			return 0;
		}
    	// set parameter(rate)
    	exponentialDistribution.setRate(rate);

    	// use method getPDF or getCDF to get the value of probability.

    	double upperProbability = exponentialDistribution.getCDF(upper);

    	double lowerProbability = exponentialDistribution.getCDF(lower);

    	
		// if upperProbability or lowerProbability is not a number,
		// then we need to sort it out
		if (Double.isNaN(upperProbability)) {
			upperProbability = 1;
		}
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0;
		}
		// A negative difference is avoided by dropping the lower CDF, so the result becomes
		// upperProbability alone.
		if ((upperProbability - lowerProbability) < 0) {
			lowerProbability = 0;
		}

		double probability = 0;
		probability = upperProbability - lowerProbability;
		
		// Only a positive infinite result matches "Infinity" ignoring case, and it is turned into
		// 0; a negative infinity prints as "-Infinity" and is returned unchanged.
		String probabilityString = Double.toString(probability);
		if (probabilityString.equalsIgnoreCase("Infinity")){
			return 0;
		}else {
			return probability;
		}
	}

	public String toString() {
		return displayName + "(" + expressions[0] + ")";
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
}
