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

public class BetaPert extends Function {

	public static final String displayName = "BetaPert";
	public static final String[] parameterDisplayNames = new String[] { "Mode", "Confidence", "Lower Bound", "Upper Bound" };

	/**
	 * Returns a vector containing the probabilities that the BetaPert
	 * Distribution specified by mode, confidence xmin and xmax, will
	 * generate the values specified by the child ranges.
	 * 
	 * @exception NPTGeneratorException
	 */
	public static double[] BetaPert(List ranges, double mode, double confidence, double xmin, double xmax) throws NPTGeneratorException {
		// actualLower is the lower bound of the ranges the NPT is being generated for
		// actualUpper is the upper bound

		try {
			// Infinite ends of the first and last range are scaled to finite values before the
			// node bounds are read; an empty list throws here.
			double actualLower = MathsHelper.scaleInfinities((Range) ranges.get(0)).getLowerBound();
			double actualUpper = MathsHelper.scaleInfinities((Range) ranges.get(ranges.size() - 1)).getUpperBound();

			// Initialise distribution to a vector of correct size
			double[] betaDistribution = new double[ranges.size()];


			// Do the calculation

			double mean = (xmin + (confidence * mode) + xmax) / (confidence + 2.0);
			// Solves for alpha from the PERT mean and mode. With xmin=0, xmax=10, mode=2,
			// confidence=4: mean=(0+8+10)/6=3, alpha=(3*(4-10))/((2-3)*10)=1.8, beta=1.8*7/3=4.2.
			double alpha = ((mean - xmin) * ((2.0 * mode) - xmin - xmax)) / ((mode - mean) * (xmax - xmin));
			// When the mode sits at the midpoint the formula above divides 0 by 0, so the
			// symmetric case sets alpha directly; with confidence 4 that gives alpha=3 and then
			// beta=3.
			if (mean == mode) {
				alpha = (confidence / 2.0) + 1.0;
			}
			double beta = (alpha * (xmax - mean)) / (mean - xmin);
			//    	 Calculate the likelihood of getting the actual value of the node
			for (int i = 0; i < betaDistribution.length; i++) {
				Range range = (Range) ranges.get(i);

				// Each range gets the mass between the user bounds clipped to that range, so
				// ranges wholly outside xmin..xmax get zero.
				betaDistribution[i] = beta(range, alpha, beta, actualLower, actualUpper, xmin, xmax);
			}
			// if the child node is a continuous or integer interval node then we
			// have to check for discontinuity between bins and adjust the NPT
			// accordingly
			try {
				// Rewraps the failure so callers see a single exception type.
				betaDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, betaDistribution);
			} catch (NPTGeneratorException e) {
				throw new NPTGeneratorException(e);
			}

			return betaDistribution;
		} catch (MinervaRangeException mre) {
			throw new NPTGeneratorException(mre);
		}
	}

	/*
	 * Builds a BetaPert function from the mode, confidence and bound
	 * expressions in functionParams
	 */
	public static BetaPert BetaPert(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		// functionParams contains strings representing the values in bounds for
		// the args of the function
		String mode = (String) functionParams.get(0);
		String confidence = (String) functionParams.get(1);
		String xMin = null;
		String xMax = null;
		try {
			// Fewer than four parameters, or a null list, is reported as missing bounds rather
			// than left to surface later.
			xMin = (String) functionParams.get(2);
			xMax = (String) functionParams.get(3);
		} catch (NullPointerException npe) {
			throw new NPTGeneratorException("The Beta Function specified on node "
					+ "\"" + extendedNode.getName() + "\", "
					+ "is required to have a lower and upper bound defined on it. ");
		} catch (IndexOutOfBoundsException iobe) {
			throw new NPTGeneratorException("The Beta Function specified on node "
					+ "\"" + extendedNode.getName() + "\", "
					+ "is required to have a lower and upper bound defined on it. ");
		}
		String[] expressions = new String[] { mode, confidence, xMin, xMax };
		return new BetaPert(extendedNode, parents, expressions);
	}

	public BetaPert(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "BetaPert");
		setForceSampling(false);
	}

	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		double mode = 0;
		double confidence = 0;

		try {
			mode = evaluateExpressionAsDouble(values, 0);
			confidence = evaluateExpressionAsDouble(values, 1);

			//     xMin is the userspecified lower bound of the Beta Node
			//     xMax is the userspecified upper bound of the beta node;
			//     (xMin and xMax will be different from the bounds of the
			//     node which are accessed later on)
			double xMin = evaluateExpressionAsDouble(values, 2);
			double xMax = evaluateExpressionAsDouble(values, 3);


			// Do the calculation
			double mean = (xMin + (confidence * mode) + xMax) / (confidence + 2.0);
			// Same alpha and beta derivation as the static BetaPert, so the mode and mean must
			// differ or the midpoint branch applies.
			double alpha = ((mean - xMin) * ((2 * mode) - xMin - xMax)) / ((mode - mean) * (xMax - xMin));
			if (mean == mode) {
				alpha = (confidence / 2.0) + 1.0;
			}
			double beta = (alpha * (xMax - mean)) / (mean - xMin);
			// For integer interval nodes the upper bound is widened by one after alpha and beta
			// are fixed, so the top integer gets its own slice of mass without moving the shape.
			if (extendedFunctionNode instanceof IntegerIntervalEN) {
				xMax = xMax + 1;
			}

			List extendedStates = extendedFunctionNode.getExtendedStates();
			// retrieve bounds from the node the NPT is being generated for
			ContinuousEN cen_temp = (ContinuousEN) extendedFunctionNode;
			double actualLower = cen_temp.getFirstBound();
			double actualUpper = cen_temp.getLastBound();


			//    	 Calculate the likelihood of getting the actual value of the node
			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
				double probabilityForValues = beta(range, alpha, beta, actualLower, actualUpper, xMin, xMax);
				setPossibleMaxOrMinVaule(probabilityForValues);

				// Adds into the column rather than assigning, so the column must be cleared before
				// each parent combination.
				singleColumnNPT[i] += probabilityForValues;
			}

			checkDiscontinuityAndInterpolate();
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new NPTGeneratorException(e);
		}
	}

	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double mode = evaluateExpressionAsDouble(values, 0);
			double confidence = evaluateExpressionAsDouble(values, 1);
			double xMin = evaluateExpressionAsDouble(values, 2);
			double xMax = evaluateExpressionAsDouble(values, 3);
			ContinuousEN cen = (ContinuousEN) extendedFunctionNode;
			double actualLower = cen.getFirstBound();
			double actualUpper = cen.getLastBound();

			// Order here is the layout computeForChildState reads: mode, confidence, xMin, xMax,
			// node lower, node upper.
			return new double[] { mode, confidence, xMin, xMax, actualLower, actualUpper };
		} catch (Exception e) {
			// Any evaluation failure yields null rather than an exception.
			return null;
		}
	}

	public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
		double mode = params[0];
		double confidence = params[1];
		double xMin = params[2];
		double xMax = params[3];
		double actualLower = params[4];
		double actualUpper = params[5];

		// Do the calculation
		double mean = (xMin + (confidence * mode) + xMax) / (confidence + 2.0);
		double alpha = ((mean - xMin) * ((2 * mode) - xMin - xMax)) / ((mode - mean) * (xMax - xMin));
		if (mean == mode) {
			alpha = (confidence / 2.0) + 1.0;
		}
		double beta = (alpha * (xMax - mean)) / (mean - xMin);
		if (isIntegerInterval) {
			xMax = xMax + 1;
		}

		// Non-positive or huge shape parameters make the incomplete beta meaningless, so the state
		// gets no mass.
		if (alpha <= 0 || beta <= 0 || alpha >= 1e11 || beta >= 1e11) return 0; // the function has gone completely wrong


		double targetRangeUpper = ub;
		double targetRangeLower = lb;

		// take the lower bound over to make sure we don't calculate zero outside the defined bounds of the function
		if (xMin > targetRangeUpper || xMax < targetRangeLower) return 0;
		if (xMin >= targetRangeLower && xMin < targetRangeUpper) targetRangeLower = xMin;
		if (xMax > targetRangeLower && xMax <= targetRangeUpper) targetRangeUpper = xMax;

		try {
			double[] norm = MathsHelper.normaliseRange(xMin, xMax, targetRangeLower, targetRangeUpper);

			// Calculate the likelihood of getting the actual value of the node
			double upper = Probability.beta(alpha, beta, norm[1]);
			double lower = Probability.beta(alpha, beta, norm[0]);
			if (Double.isNaN(upper)) upper = 0;
			if (Double.isNaN(lower)) lower = 0;
			// Guards against a negative mass from rounding or a lower end that evaluates above the
			// upper end.
			if (upper - lower < 0) lower = 0;

			return upper - lower;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the probability that the beta distribution defined by alpha and beta will generate a value within the specified range of the
	 * child.
	 */
	private static double beta(Range targetRange, double alpha, double beta, double startOfNodeRange, double endOfNodeRange, double userEnteredMin, double userEnteredMax) throws MinervaRangeException {
		// Same shape guard as computeForChildState; the two must stay in step.
		if (alpha <= 0 || beta <= 0 || alpha >= 1e11 || beta >= 1e11) {
			return 0.0;
		}

		targetRange = MathsHelper.scaleInfinities(targetRange);
		double targetRangeUpper = targetRange.getUpperBound();
		double targetRangeLower = targetRange.getLowerBound();

		// take the lower bound over to make sure we don't calculate zero outside the defined bounds of the function
		if (userEnteredMin > targetRangeUpper || userEnteredMax < targetRangeLower) {
			return 0.0;
		}
		if (userEnteredMin >= targetRangeLower && userEnteredMin < targetRangeUpper) {
			targetRangeLower = userEnteredMin;
		}
		if (userEnteredMax > targetRangeLower && userEnteredMax <= targetRangeUpper) {
			targetRangeUpper = userEnteredMax;
		}

		// Maps the clipped range onto 0..1 relative to the user bounds; e.g. bounds 0..10 and
		// range 2..5 give 0.2..0.5.
		double[] normalisedTargetRange = MathsHelper.normaliseRange(userEnteredMin, userEnteredMax, targetRangeLower, targetRangeUpper);

		// Calculate the likelihood of getting the actual value of the node
		double upperProbability = Probability.beta(alpha, beta, normalisedTargetRange[1]);
		double lowerProbability = Probability.beta(alpha, beta, normalisedTargetRange[0]);
		if (Double.isNaN(upperProbability)) {
			upperProbability = 0;
		}
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0;
		}
		if (upperProbability - lowerProbability < 0) {
			lowerProbability = 0;
		}

		return upperProbability - lowerProbability;
	}

	public String toString() {
		return "BetaPert(" + expressions[0] + "," + expressions[1] + "," + expressions[2] + "," + expressions[3] + ")";
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	public double[] setBounds(DataSet values) throws NPTGeneratorException {
		double lower = 0;
		double upper = 0;
		try {
			lower = evaluateExpressionAsDouble(values, 2);
			upper = evaluateExpressionAsDouble(values, 3);
			// Writes the shared bounds array in place; on failure the previous values stay and are
			// still returned.
			bounds[0] = lower;
			bounds[1] = upper;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

		return bounds;
	}

	public double[] getBounds() {
		return bounds;
	}

	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean1 = 0;
		try {
			double mode = evaluateExpressionAsDouble(values, 0);
			double confidence = evaluateExpressionAsDouble(values, 1);
			double xMin = evaluateExpressionAsDouble(values, 2);
			double xMax = evaluateExpressionAsDouble(values, 3);

			double mean = (xMin + (confidence * mode) + xMax) / (confidence + 2.0);
			// Uses the PERT variance (range/(confidence+2))^2, not the one implied by alpha and
			// beta from calculateProbability, so the shapes here can differ from the NPT's.
			double variance = Math.pow((xMax - xMin), 2) / Math.pow(confidence + 2, 2);
			double alpha = (mean - xMin) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);
			double beta = (xMax - mean) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);

			// A mean at or outside the bounds makes a shape non-positive, reported as NaN.
			if (alpha <= 0 || beta <= 0) {
				return Double.NaN;
			}

			double sum = alpha + beta;
			// This mean is on the unit interval, not rescaled to xMin..xMax as
			// calculateMeanFromParameter is.
			mean1 = alpha / sum;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

		return mean1;
	}

	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance1 = 0;

		try {
			double mode = evaluateExpressionAsDouble(values, 0);
			double confidence = evaluateExpressionAsDouble(values, 1);
			double xMin = evaluateExpressionAsDouble(values, 2);
			double xMax = evaluateExpressionAsDouble(values, 3);

			double mean = (xMin + (confidence * mode) + xMax) / (confidence + 2.0);
			double variance = Math.pow((xMax - xMin), 2) / Math.pow((confidence + 2), 2);
			double alpha = (mean - xMin) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);
			double beta = (xMax - mean) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);

			if (alpha <= 0 || beta <= 0) {
				return Double.NaN;
			}

			double sum = alpha + beta;
			double product = alpha * beta;
			// Unit-interval variance; calculateVarianceFromParameter multiplies by the squared
			// width instead.
			variance1 = product / (Math.pow(sum, 2.0) * (sum + 1.0));
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

		return variance1;
	}

	@Override
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		double mode = values[0];
		double confidence = values[1];
		double xMin = values[2];
		double xMax = values[3];

		double mean = (xMin + (confidence * mode) + xMax) / (confidence + 2.0);
		double variance = Math.pow((xMax - xMin), 2) / Math.pow(confidence + 2, 2);
		double alpha = (mean - xMin) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);
		double beta = (xMax - mean) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);

		// Rescales the unit mean back to xMin..xMax; unlike calculateMean there is no check on
		// non-positive shapes.
		double mean1 = (alpha / (alpha + beta) * (xMax - xMin) + xMin);
		return mean1;
	}

	@Override
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double mode = values[0];
		double confidence = values[1];
		double xMin = values[2];
		double xMax = values[3];

		double mean = (xMin + (confidence * mode) + xMax) / (confidence + 2.0);
		double variance = Math.pow((xMax - xMin), 2) / Math.pow((confidence + 2), 2);
		double alpha = (mean - xMin) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);
		double beta = (xMax - mean) / (xMax - xMin) * (((mean - xMin) * (xMax - mean) / variance) - 1);
		double sum = alpha + beta;
		double product = alpha * beta * Math.pow((xMax - xMin), 2);

		double variance1 = product / (Math.pow(sum, 2.0) * (sum + 1.0));

		return variance1;
	}
}
