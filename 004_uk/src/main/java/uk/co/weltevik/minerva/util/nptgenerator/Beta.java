package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Generates a conditional probability distribution using the values from a Beta
 * distribution.
 */
public class Beta extends Function {

	public static String displayName = "Beta";

	public static String parameterDisplayNames[] = { "Alpha", "Beta",
			"Lower Bound", "Upper Bound" };

	/**
	 * Static variant over plain ranges; the node span comes from the first range's lower and last
	 * range's upper bound after scaling infinities to finite values.
	 */
	public static double[] Beta(List ranges, double alpha, double beta,
			double xmin, double xmax) throws NPTGeneratorException {

		try {

			double actualLower = ((Range) MathsHelper.scaleInfinities(
					(Range) ranges.get(0))).getLowerBound();
			double actualUpper = ((Range) MathsHelper
					.scaleInfinities((Range) ranges.get(ranges.size() - 1)))
					.getUpperBound();

			double[] betaDistribution = new double[ranges.size()];

			for (int i = 0; i < betaDistribution.length; i++) {
				Range range = (Range) ranges.get(i);

				betaDistribution[i] = beta(range, alpha, beta, actualLower,
						actualUpper, xmin, xmax);

			}

			try {
				betaDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
						ranges, betaDistribution);
				return betaDistribution;
			} catch (NPTGeneratorException e) {
				throw new NPTGeneratorException(e);
			}
		} catch (MinervaRangeException mre) {
			throw new NPTGeneratorException(mre);
		}

	}

	public static Beta Beta(ExtendedNode extendedNode, List parents,
			List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {

		String alpha = (String) functionParams.get(0);
		String beta = (String) functionParams.get(1);

		// Lower and upper bounds are mandatory; a missing or null list entry is reported as an
		// NPTGeneratorException naming the node.
		String xMin = null;
		String xMax = null;
		try {
			xMin = (String) functionParams.get(2);
			xMax = (String) functionParams.get(3);
		} catch (NullPointerException npe) {
			throw new NPTGeneratorException(
					"The Beta Function specified on node \""
							+ extendedNode.getName()
							+ "\", is required to have a lower and upper bound defined on it. ");
		} catch (IndexOutOfBoundsException iobe) {
			throw new NPTGeneratorException(
					"The Beta Function specified on node \""
							+ extendedNode.getName()
							+ "\", is required to have a lower and upper bound defined on it. ");
		}

		String[] expressions = { alpha, beta, xMin, xMax };

		return new Beta(extendedNode, parents, expressions);
	}

	private Beta(ExtendedNode extendedNode, List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);
		setForceSampling(false);

	}

	/**
	 * Allocates probability according to the beta(a,b) value for each state of
	 * this node.
	 * 
	 * @param values
	 * @throws NPTGeneratorException
	 */
	@Override
	public void calculateProbability(DataSet values) throws NPTGeneratorException {

		try {

			double alpha = evaluateExpressionAsDouble(values, 0);

			double beta = evaluateExpressionAsDouble(values, 1);

			// Like alpha and beta, the bounds are evaluated as expressions, so they may depend on
			// parent values.
			double xMin = evaluateExpressionAsDouble(values, 2);

			double xMax = evaluateExpressionAsDouble(values, 3);

			if (extendedFunctionNode instanceof IntegerIntervalEN) {
				// Integer interval states cover whole integers, so the upper bound is widened by
				// one so the top integer keeps its share, e.g. max 10 becomes 11.
				xMax = xMax + 1.0;
			}

			List extendedStates = extendedFunctionNode.getExtendedStates();

			// This cast throws ClassCastException if the node is not a ContinuousEN.
			ContinuousEN cen_temp = (ContinuousEN) (extendedFunctionNode);
			double actualLower = cen_temp.getFirstBound();
			double actualUpper = cen_temp.getLastBound();

			for (int i = 0; i < extendedStates.size(); i++) {

				ExtendedState es = (ExtendedState) extendedStates.get(i);

				Range range = es.getRange();

				double probabilityForValues = beta(range, alpha, beta,
						actualLower, actualUpper, xMin, xMax);

				// evaluation of the max values for this node
				setPossibleMaxOrMinVaule(probabilityForValues);

				singleColumnNPT[i] += probabilityForValues;
			}

			checkDiscontinuityAndInterpolate();
		} catch (MinervaRangeException mre) {
			throw new NPTGeneratorException(mre);
		}
	}

	/**
	 * Returns the Beta mass inside targetRange after clipping it to [userEnteredMin,
	 * userEnteredMax] and mapping that interval onto [0,1].
	 */
	private static double beta(Range targetRange, double alpha, double beta,
			double startOfNodeRange, double endOfNodeRange,
			double userEnteredMin, double userEnteredMax)
			throws MinervaRangeException {

		// check all the variables are valid; <= 0 rather than == 0.0 to
		// tolerate evaluation errors in the expressions
		if (alpha <= 0) {
			return 0.0;
		}

		if (beta <= 0) {
			return 0.0;
		}

		targetRange = MathsHelper.scaleInfinities(targetRange);

		double targetRangeUpper = targetRange.getUpperBound();
		double targetRangeLower = targetRange.getLowerBound();

		// A state lying wholly outside the user bounds gets no mass.
		if (userEnteredMin > targetRangeUpper
				|| userEnteredMax < targetRangeLower) {
			return 0.0;
		}

		if (userEnteredMin >= targetRangeLower
				&& userEnteredMin < targetRangeUpper) {
			targetRangeLower = userEnteredMin;
		}

		if (userEnteredMax > targetRangeLower
				&& userEnteredMax <= targetRangeUpper) {
			targetRangeUpper = userEnteredMax;
		}

		// For example, bounds [0,10] and state [2,5] map to [0.2,0.5], and the result is the Beta
		// CDF at 0.5 minus the CDF at 0.2.
		double[] normalisedTargetRange = MathsHelper.normaliseRange(
				userEnteredMin, userEnteredMax, targetRangeLower,
				targetRangeUpper);

		double upperProbability = Probability.beta(alpha, beta,
				normalisedTargetRange[1]);
		double lowerProbability = Probability.beta(alpha, beta,
				normalisedTargetRange[0]);

		// if the Probability fails to calculate then it returns NaN, if this
		// occurs then we
		// set the probability to 0.
		if (Double.isNaN(upperProbability)) {
			upperProbability = 0.0;
		}
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0.0;
		}

		// Guards against a negative mass; the upper CDF is then returned on its own.
		if ((upperProbability - lowerProbability) < 0.0)
			lowerProbability = 0.0;

		return (upperProbability - lowerProbability);

	}

	/**
	 * Provides a string representation of this beta and it's expressions
	 */
	@Override
	public String toString() {
		return Beta.displayName + "(" + expressions[0] + "," + expressions[1]
				+ "," + expressions[2] + "," + expressions[3] + ")";
	}

	/**
	 * Provides the display name for this beta.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return Beta.displayName;
	}

	/**
	 * Provides the parameter list for this beta.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getParameterDisplayNames()
	 */
	@Override
	public String[] getParameterDisplayNames() {
		return Beta.parameterDisplayNames;
	}

	/*
	 * Start of Bounds implementation
	 */

	/**
	 * Get a DataSet of values, used to find the lower and upper bounds of the
	 * node's domain.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#setBounds(uk.co.weltevik.minerva.util.model.DataSet)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getBounds()
	 */
	@Override
	public double[] setBounds(DataSet values) throws NPTGeneratorException {

		/*
		 * The use of evaluateExpressionAsDouble gives the option of using
		 * arithmetical expressions involving parent values to describe the node
		 * bounds.
		 */

		double lower = evaluateExpressionAsDouble(values, 2);
		double upper = evaluateExpressionAsDouble(values, 3);

		this.bounds[0] = lower;
		this.bounds[1] = upper;

		return this.bounds;
	}

	public double[] getBounds() {
		return this.bounds;
	}

}
