package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Class which takes care of calculation for the Generalised Beta function
 * between lower limit L and an upper limit U, with shaping parameters, alpha
 * and beta
 */
public class Beta extends Function {

	// ///////////////////
	// CONSTANTS ////////
	// ///////////////////

	public static String displayName = "Beta";

	public static String[] parameterDisplayNames = { "Alpha", "Beta", "Lower Bound",
			"Upper Bound" };

	/**
	 * Static method to calculate the distribution over the given ranges
	 * according to the General Beta, between the given lower and upper bound
	 * 
	 * @param ranges
	 *            the ranges to distribute over
	 * @return the distribution over the ranges
	 * @throws NPTGeneratorException
	 */
	public static double[] Beta(List ranges, double alpha, double beta,
			double xmin, double xmax) throws NPTGeneratorException {

		try {
			// Infinite end bounds are scaled to finite values before use; only the first and last
			// ranges fix the node's span.
			double actualLower = MathsHelper.scaleInfinities(
					(Range) ranges.get(0)).getLowerBound();
			double actualUpper = MathsHelper.scaleInfinities(
					(Range) ranges.get(ranges.size() - 1)).getUpperBound();

			double[] betaDistribution = new double[ranges.size()];

			for (int i = 0; i < betaDistribution.length; i++) {
				Range range = (Range) ranges.get(i);
				betaDistribution[i] = beta(range, alpha, beta, actualLower,
						actualUpper, xmin, xmax);
			}

			// if the distribution found has missed any range altogether we
			// try to account for it
			try {
				// Fills any range that got no mass between neighbours; its exception is re-wrapped
				// in a new NPTGeneratorException.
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

	// //////////////////
	// CONSTRUCTORS ////
	// //////////////////

	/**
	 * Constructor for use by the RandomVariable as means of parsing parameters
	 * past in
	 * 
	 * @param functionParams
	 *            a List of Strings representing the parameters
	 */
	public static Beta Beta(ExtendedNode extendedNode, List parents,
			List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {

		String alpha = (String) functionParams.get(0);
		String beta = (String) functionParams.get(1);
		String xMin = null;
		String xMax = null;

		// A missing bound shows up as an IndexOutOfBoundsException from get, or as a
		// NullPointerException; either way the error tells the user that both bounds are required.
		try {
			xMin = (String) functionParams.get(2);
			xMax = (String) functionParams.get(3);
		} catch (NullPointerException npe) {
			throw new NPTGeneratorException("The Beta"
					+ " Function specified on node \""
					+ extendedNode.getName()
					+ "\", is required "
					+ "to have a lower and upper bound defined on it. "
					);
		} catch (IndexOutOfBoundsException iobe) {
			throw new NPTGeneratorException("The Beta"
					+ " Function specified on node \""
					+ extendedNode.getName()
					+ "\", is required "
					+ "to have a lower and upper bound defined on it. "
					);
		}

		String[] expressions = { alpha, beta, xMin, xMax };

		return new Beta(extendedNode, parents, expressions);
	}

	public Beta(ExtendedNode extendedNode, List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);

		// The CDF is integrated exactly per state, so the table is built without sampling.
		this.setForceSampling(false);

	}

	/**
	 * Function to calculate the probabilty according to the function
	 * 
	 * @param values
	 *            the DataSet contgaining the values to be used
	 */
	public void calculateProbability(DataSet values)
			throws NPTGeneratorException {
		
		double alpha = 0;
		double beta = 0;
		try {
			alpha = this.evaluateExpressionAsDouble(values, 0);
			beta = this.evaluateExpressionAsDouble(values, 1);
			double xMin = this.evaluateExpressionAsDouble(values, 2);
			double xMax = this.evaluateExpressionAsDouble(values, 3);
			// check if the deriving node is IntegerInterval and adjust
			// generation accompaniment
			if (extendedFunctionNode instanceof IntegerIntervalEN) {
				// increase upper bound by 1 to spread over the discrete states
				xMax += 1;
			}

			List extendedStates = extendedFunctionNode.getExtendedStates();

			// In case we need to truncate the range of the node
			ContinuousEN cen_temp = (ContinuousEN) extendedFunctionNode;
			double actualLower = cen_temp.getFirstBound();
			double actualUpper = cen_temp.getLastBound();

			for (int i = 0; i < extendedStates.size(); i++) {

				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();

				double probabilityForValues = beta(range, alpha, beta, actualLower, actualUpper, xMin, xMax);
				
				// force set the status of whether a possible min or max vaule has been set to false at the beginning
				setPossibleMaxOrMinVaule(probabilityForValues);

				// Adds into singleColumnNPT without clearing it first, so the column is assumed to
				// start zeroed.
				singleColumnNPT[i] += probabilityForValues;

			} // end for

			// if the distribution found has missed any range altogether -
			// its a bug - so we try to account for it
			checkDiscontinuityAndInterpolate();

		} catch (Exception e) {
			e.printStackTrace(Logger
					.err());
			throw new NPTGeneratorException(e);
		}

	}

	/**
	 * Calculates the probability mass of the General Beta, between the given
	 * lower and upper bound, that falls within the target range
	 */
	private static double beta(Range targetRange, double alpha, double beta,
			double startOfNodeRange, double endOfNodeRange,
			double userEnteredMin, double userEnteredMax)
			throws MinervaRangeException {

		// beta is undefined for alpha/beta <=0
		if (alpha <= 0 || beta <= 0) {
			return 0;
		}
		// BY definition, beta distribution is undefined for alpha/beta >=1e11
		if (alpha >= 1e11 || beta >= 1e11) {
			return 0;
		}

		targetRange = MathsHelper.scaleInfinities(targetRange);

		// Check if the user entered values encompass the requested range - if
		// not, we don't bother attempting an integration and just return 0
		double targetRangeUpper = targetRange.getUpperBound();
		double targetRangeLower = targetRange.getLowerBound();

		// Ranges wholly outside [userEnteredMin, userEnteredMax] get nothing; ranges that straddle
		// either limit are clipped to it.
		if (userEnteredMin > targetRangeUpper
				|| userEnteredMax < targetRangeLower) {
			return 0;
		} else {
			// now take the lower and/or upper bound of the range being
			// determined if it is crossed by the arguments entered
			// (userEnteredMin, userEnteredMax)
			if (userEnteredMin >= targetRangeLower
					&& userEnteredMin < targetRangeUpper)
				targetRangeLower = userEnteredMin;
			if (userEnteredMax > targetRangeLower
					&& userEnteredMax <= targetRangeUpper)
				targetRangeUpper = userEnteredMax;
		}

		double upperProbability, lowerProbability;

		// First normalise the user's requested range for begin processed, into
		// an appropriate lower and upper range
		double[] normalisedTargetRange = MathsHelper.normaliseRange(
				userEnteredMin, userEnteredMax, targetRangeLower,
				targetRangeUpper);

		upperProbability = Probability.beta(alpha, beta,
				normalisedTargetRange[1]);
		lowerProbability = Probability.beta(alpha, beta,
				normalisedTargetRange[0]);

		// A NaN CDF value counts as 0, so that state gets no mass from it.
		if (Double.isNaN(upperProbability)) {
			upperProbability = 0;
		}
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0;
		}

		// When clipping reverses the bounds, the difference would go negative; dropping the lower
		// term returns the upper CDF value, so the result is never below 0.
		if (upperProbability - lowerProbability < 0) {
			lowerProbability = 0;
		}

		return upperProbability - lowerProbability;
	}

	public String toString() {
		return displayName + "(" + expressions[0] + "," + expressions[1] + ","
				+ expressions[2]+ "," + expressions[3] + ")";
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	// extensions ro inherited methods

	/**
	 * Function to set the upper and lower bounds on the function once parameters
	 * have bene entered as text. Done at atime when this can be guaranteed (i.e.
	 * before non static methods are called like finding mean, variance etc.)
	 * <p>
	 * NOTE: MUST be overriding in any subclass implementation
	 * 
	 * @param values
	 * @throws NPTGeneratorException
	 */
	public double[] setBounds(DataSet values) throws NPTGeneratorException {

		try {
			double lower = this.evaluateExpressionAsDouble(values, 2);
			double upper = this.evaluateExpressionAsDouble(values, 3);
			// bounds is filled in place and the same array is returned; on error the earlier
			// values remain.
			bounds[0] = lower;
			bounds[1] = upper;
		} catch (Exception e) {
			e.printStackTrace(Logger
					.err());
		}

		return bounds;
	}

	/**
	 * Function to get the upper and lower bounds on the function - having been
	 * set loe time
	 * 
	 * @return bounds - as set during the call ot setBounds
	 */
	public double[] getBounds() {

		return bounds;
	}

	/**
	 * Returns the mean of the distribution, or Double.NaN if alpha or beta is
	 * not positive
	 * 
	 * @return double value to represent the mean
	 * @throws NPTGeneratorException
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {

		double mean = 0;
		try {
			double alpha = this.evaluateExpressionAsDouble(values, 0);
			double beta = this.evaluateExpressionAsDouble(values, 1);
			double lowerbound = this.evaluateExpressionAsDouble(values, 2);
			double upperbound = this.evaluateExpressionAsDouble(values, 3);

			// beta is undefined for alpha/beta <=0 so we must return NaN
			if (alpha <= 0 || beta <= 0) {
				return Double.NaN;
			}
			// The standard beta mean alpha/(alpha+beta) is scaled onto [lower, upper]; e.g. alpha
			// 2, beta 2 on 0..10 gives 5.
			mean = (((double) alpha / ((double) alpha + (double) beta)) * (upperbound
					- lowerbound))
					+ lowerbound;
		} catch (Exception e) {
			e.printStackTrace(Logger
					.err());
		}
		return mean;
	}

	/**
	 * Returns the variance of the distribution, or Double.NaN if alpha or beta
	 * is not positive
	 * 
	 * @return double value to represent the variance
	 * @throws NPTGeneratorException
	 */
	public double calculateVariance(DataSet values)
			throws NPTGeneratorException {

		double variance = 0;
		try {
			double alpha = this.evaluateExpressionAsDouble(values, 0);
			double beta = this.evaluateExpressionAsDouble(values, 1);
			double lowerbound = this.evaluateExpressionAsDouble(values, 2);
			double upperbound = this.evaluateExpressionAsDouble(values, 3);

			// beta is undefined for alpha/beta <=0 so we must return NaN
			if (alpha <= 0 || beta <= 0) {
				return Double.NaN;
			}

			double sum = alpha + beta;
			double product = (alpha * beta)
					* Math.pow((upperbound - lowerbound), 2);
			// Variance = alpha*beta*(U-L)^2 / ((alpha+beta)^2*(alpha+beta+1)); e.g. alpha 2, beta
			// 2 on 0..10 gives 400/80 = 5.
			variance = product / (Math.pow(sum, 2) * (sum + 1));

		} catch (Exception e) {
			e.printStackTrace(Logger
					.err());
		}

		return variance;
	}

	/**
	 * Returns the mean of the distribution for the supplied parameters
	 * 
	 * @param values
	 *            alpha, beta, lower bound and upper bound in that order
	 * @return double value to represent the mean
	 * @throws NPTGeneratorException
	 */
	public double calculateMeanFromParameter(double[] values)
			throws NPTGeneratorException {

		double alpha = values[0];
		double beta = values[1];
		double lowerbound = values[2];
		double upperbound = values[3];

		// Unlike calculateMean, there is no check for alpha or beta being non-positive here, so
		// invalid values yield a number, or NaN or infinity when alpha+beta is 0.
		double mean = ((double) alpha / ((double) alpha + (double) beta))
				* (upperbound - lowerbound) + lowerbound;
		return mean;

	}

	/**
	 * Returns the variance of the distribution for the supplied parameters
	 * 
	 * @param values
	 *            alpha, beta, lower bound and upper bound in that order
	 * @return double value to represent the variance
	 * @throws NPTGeneratorException
	 */
	public double calculateVarianceFromParameter(double[] values)
			throws NPTGeneratorException {

		double alpha = values[0];
		double beta = values[1];
		double lowerbound = values[2];
		double upperbound = values[3];

		double sum = alpha + beta;
		double product = (alpha * beta)
				* Math.pow((upperbound - lowerbound), 2);
		double variance = product / (Math.pow(sum, 2) * (sum + 1));
		return variance;
	}
}
