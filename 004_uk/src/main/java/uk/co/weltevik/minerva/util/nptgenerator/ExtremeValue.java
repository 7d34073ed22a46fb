/*
 * Fills a probability column from an extreme value distribution with order, location and scale
 * parameters. The static factory reads the three parameter expressions in that order.
 * calculateProbability evaluates them for each DataSet of parent values, truncating the order to
 * an int, adds each state's CDF difference to singleColumnNPT, and then calls
 * checkDiscontinuityAndInterpolate. A static overload computes the same masses for a bare list of
 * ranges and passes them through checkDiscontinuityAndInterpolateNoContinuousParents. One static
 * ExtremeValueDistribution is shared, and its order, location and scale are set again before each
 * interval.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExtremeValueDistribution;

public class ExtremeValue extends Function {

	public static String displayName = "Extreme Value";

	public static String[] parameterDisplayNames = { "Order (0[max], 1[min])",
			"Location", "Scale" };

	private static ExtremeValueDistribution extremeValueDistribution = new ExtremeValueDistribution();

	/**
	 * Infinite bounds are not scaled in this loop because extremeValue scales each range itself;
	 * the unscaled ranges go to interpolation.
	 */
	public static double[] ExtremeValue(List ranges, int k, double location,
			double scale) throws NPTGeneratorException {
		double[] extremeValueDistribution = new double[ranges.size()];
		for (int i = 0; i < extremeValueDistribution.length; i++) {
			Range range = (Range) ranges.get(i);
			extremeValueDistribution[i] = extremeValue(range, k, location,
					scale);
		}
		try {
			extremeValueDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
					ranges, extremeValueDistribution);
			return extremeValueDistribution;
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
	}

	public static ExtremeValue ExtremeValue(ExtendedNode extendedNode,
			List parents, List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {
		String k = (String) functionParams.get(0);
		String location = (String) functionParams.get(1);
		String scale = (String) functionParams.get(2);

		String[] expressions = { k, location, scale };

		return new ExtremeValue(extendedNode, parents, expressions);
	}

	private ExtremeValue(ExtendedNode extendedNode,
			List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		setForceSampling(false);
	}

	public void calculateProbability(DataSet values)
			throws NPTGeneratorException {
		// The cast truncates the order, so 0.9 becomes 0 and 1.7 becomes 1.
		int k = (int) evaluateExpressionAsDouble(values, 0);
		double location = evaluateExpressionAsDouble(values, 1);
		double scale = evaluateExpressionAsDouble(values, 2);
		List extendedStates = extendedFunctionNode.getExtendedStates();
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = (ExtendedState) extendedStates.get(i);
			Range range = es.getRange();
			double probabilityForValues = extremeValue(range, k, location, scale);
			setPossibleMaxOrMinVaule(probabilityForValues);
			singleColumnNPT[i] += probabilityForValues;
		}
		checkDiscontinuityAndInterpolate();
	}

	private static double extremeValue(Range range, int k, double location,
			double scale) {

		// Any scale below 1E-38, including zero and negatives, gives the state zero mass.
		if (scale < 1E-38) {
			return 0;
		}
		// The order is reduced to two cases: any k below 1 (e.g. -3 or 0) becomes 0, which the
		// display name labels max, and every other k becomes 1, labelled min.
		if (k < 1) {
			k = 0;
		} else {
			k = 1;
		} 
		// set parameter
		extremeValueDistribution.setOrder(k);
		extremeValueDistribution.setLocation(location);
		extremeValueDistribution.setScale(scale);
		// use method getPDF or getCDF to get the value of probability.

		double lower = 0;
		double upper = 0;
		// the range bounds are taken in order
		try{
			// Both bounds come from scaled copies of the range; if scaling throws, a bound not yet
			// read stays at 0.
			lower = MathsHelper.scaleInfinities(range).getLowerBound();
			upper = MathsHelper.scaleInfinities(range).getUpperBound();
		} catch (Exception e){};
		
		double upperProbability = extremeValueDistribution.getCDF(upper);

		double lowerProbability = extremeValueDistribution.getCDF(lower);

		

		// A NaN CDF is read as 1 at the upper bound and as 0 at the lower bound, so an undefined
		// upper CDF over a bound with CDF 0.3 yields 0.7.
		if (Double.isNaN(upperProbability)) {
			upperProbability = 1;
		}
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0;
		}

		double probability = 0;

			probability = upperProbability - lowerProbability;
		
		return probability;
	}

	public String toString() {
		return displayName + "(" + expressions[0] + "," + expressions[1] + ","
				+ expressions[2] + ")";
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
}
