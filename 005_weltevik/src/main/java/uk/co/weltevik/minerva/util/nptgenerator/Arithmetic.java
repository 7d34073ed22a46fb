package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * A Function which returns the (arithmetically) calculated value of the
 * parameter provided encoded as a double, placing all probability on the
 * state that contains it.
 */
public class Arithmetic extends Function {
	
	/**
	 * This is the delta used in all comparisons where equality is expected in
	 * one form or another. If the difference between 2 values is less than this,
	 * we consider them equal
	 */
	protected final static double DELTA = 0;

	// ///////////////////
	// CONSTANTS ////////
	// ///////////////////

	public static String displayName = "Arithmetic";

	public static String[] parameterDisplayNames = { "Arithmetic Expression" };

	// //////////////////
	// CONSTRUCTORS ////
	// //////////////////

	/**
	 * Factory method used as means of parsing parameters passed in
	 * 
	 * @param functionParams
	 *            a List of Strings representing the parameters
	 */
	public static Arithmetic Arithmetic(ExtendedNode extendedNode, List parents,
			List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {

		// Only the first parameter is read; any further entries in functionParams are ignored.
		String exp = (String) functionParams.get(0);

		String[] expressions = { exp };

		return new Arithmetic(extendedNode, parents, expressions);
	}

	public Arithmetic(ExtendedNode extendedNode, List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);

		// The value is computed deterministically from the expression, so the table is built
		// without sampling.
		this.setForceSampling(false);

	}

	/**
	 * Function to calculate the probabilty according to the function
	 * 
	 * @param values
	 *            the DataSet contgaining the values to be used
	 * @throws NPTGeneratorInsufficientStateRangeException
	 */
	public void calculateProbability(DataSet values) throws ExtendedBNException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

		try {

			// Any exception from here on is passed on to the caller; those that fall outside the
			// declared types are printed and passed on as an NPTGeneratorException.
			double value = this.evaluateExpressionAsDouble(values, 0);

			// force set the status of whether a possible min or max vaule has
			// been set to false at the beginning
			setPossibleMaxOrMinVaule(value);

			// flag to say if the value is contained in any of the nodes states
			// - if not then we assume we have been provided with a new
			// range - typically when using metadata files
			boolean valueContainedInNode = false;

			// remove possible rounding errors that might otherwise mess up our
			// probabilities
			value = MathsHelper.removeRoundingError(value);

			List extendedStates = extendedFunctionNode.getExtendedStates();

			// A fresh zeroed column, one entry per state, replaces any earlier one before states
			// are matched.
			singleColumnNPT = new double[extendedStates.size()];

			// search through each state in the target node to see which
			// range the bound value falls into, if any
			for (int i = 0; i < extendedStates.size(); i++) {

				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
				double lowerbound = range.getLowerBound();
				double upperbound = range.getUpperBound();

				double prob = 0;

				// check to see if the bound value falls into the state range
				// of the instantiation node
				if (extendedFunctionNode instanceof IntegerIntervalEN) {
					// it is a integer interval node for the target node,
					// check if value is in ranged interval
					if (value >= lowerbound && value <= upperbound) {

						prob = 1;
						// add the value to the match behind the set with the
						// currently created nodestate
						singleColumnNPT[i] += prob;

						// tell the world we found a state for this value
						valueContainedInNode = true;
						// Stopping here keeps the total at exactly 1 even when adjacent integer
						// ranges share a bound.
						break;
					}
					// or the nodestate is just interpreted as single value
					else if (lowerbound == upperbound && value == lowerbound) {
						prob = 1;
						// add the value to the match behind the set with the
						// currently created nodestate
						singleColumnNPT[i] += prob;
						// tell the world we found a state for this value
						valueContainedInNode = true;
						break;
					}
				} else {
					// the target node is a discrete extended node (like
					// NumberedValueEN or IntegerValueEN)
					// check if value is in ranged interval

					boolean includeLower = true;
					// Both flags are always true here, so every endpoint test below applies
					// unconditionally.
					boolean includeUpper = true;

					// its an endpoint overlapping another range
					// we have to be careful here as the value might in fact
					// belong to both
					if (MathsHelper.eq(value, lowerbound, DELTA)
							&& includeLower
							&& MathsHelper.eq(value, upperbound, DELTA)
							&& includeUpper) {
						prob = 1;
						singleColumnNPT[i] += prob;
						valueContainedInNode = true;
						continue;
					}

					// Because DELTA is 0, eq reduces to exact equality. A value on a boundary
					// shared by two ranges gets 0.5 in each, e.g. value 5 with ranges [0,5] and
					// [5,10] gives 0.5 and 0.5.
					if (MathsHelper.eq(value, lowerbound, DELTA)
							&& includeLower || MathsHelper.eq(value,
							upperbound, DELTA)
							&& includeUpper) {
						prob = 0.5;
						singleColumnNPT[i] += prob;
						valueContainedInNode = true;
					}
					// it is not an endpoint - so just add up the probability as
					// usual
					else if ((value > lowerbound && value < upperbound)) {
						prob = 1;
						singleColumnNPT[i] += prob;
						valueContainedInNode = true;
					}

					// taking account of if bound value equals lower
					// bound and its the first range
					if (i == 0 && MathsHelper.eq(value, lowerbound, DELTA)
							&& includeLower) {
						prob = 0.5;
						singleColumnNPT[i] += prob;
						valueContainedInNode = true;
					}

					// taking account of if bound value equals upper bound and
					// its the last range
					if (i == (extendedStates.size() - 1)
							&& MathsHelper.eq(value, upperbound, DELTA)
							&& includeUpper) {
						prob = 0.5;
						singleColumnNPT[i] += prob;
						valueContainedInNode = true;
					}
				}
			}

			// check to see if the result was contained in any of the states
			if (!valueContainedInNode && !Double.isNaN(value)
					&& (value >= 0 || value < 0) && !Double.isInfinite(value)
					&& extendedFunctionNode instanceof ContinuousEN) {

				// attempt to add in a state if it's of suitable node
				// type
				ContinuousEN node = (ContinuousEN) extendedFunctionNode;
				if (node.isDynamicallyDiscretisable()) {
					double[] values2 = { value };
					try {
						// The column is not recomputed after insertion, so it stays all zero for
						// this call even when a state is added.
						node.insertStatesForValues(values2, false, true,
								true);
					} catch (Exception e) {
						// unable to add the state - the column is left as it is
					}
				}
			}

		} catch (Exception e) {
			if (e instanceof ExtendedBNException) {
				throw (ExtendedBNException) e;
			}
			if (e instanceof NPTGeneratorInsufficientStateRangeException) {
				throw (NPTGeneratorInsufficientStateRangeException) e;
			}
			if (e instanceof NPTGeneratorException) {
				throw (NPTGeneratorException) e;
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			e.printStackTrace(Logger.err());
			throw new NPTGeneratorException(e);
		}
	}

	/**
	 * Static method to calculate the distribution for the given value, placing
	 * all probability on the range that contains it
	 * 
	 * @param ranges
	 *            the ranges to distribute over
	 * @param value
	 *            the arithmetic value
	 * @return the distribution over the ranges
	 */
	public static double[] Arithmetic(List ranges, double value) {

		double prob = 0;

		// remove possible rounding errors that might otherwise mess up our
		// probabilities
		value = MathsHelper.removeRoundingError(value);

		double[] distribution = new double[ranges.size()];

		Range range = null;
		for (int i = 0; i < distribution.length; i++) {
			range = (Range) ranges.get(i);

			boolean includeLower = true;
			boolean includeUpper = true;

			// check if this range is split off by the one before it
			if (i > 0) {
				Range beforeRange = (Range) ranges.get(i - 1);
				// if it is - we don't include the lower bound
				if (beforeRange.getUpperBound() == beforeRange
						.getLowerBound()
						&& beforeRange.getLowerBound() == range
								.getLowerBound()) {
					includeLower = false;
				}
			}
			// now check if the range doesn't encompass/overlap a future one
			if (i < distribution.length - 1) {
				Range afterRange = (Range) ranges.get(i + 1);
				// if it does - we don't include the upper bound
				if (afterRange.getUpperBound() == afterRange
						.getLowerBound()
						&& afterRange.getLowerBound() == range
								.getUpperBound()) {
					includeUpper = false;
				}
			}

			// put the probability on the range containing the value
			if (range.contains(value, !includeLower, !includeUpper)) {
				prob = 1;
				distribution[i] += prob;
			}
		}
		// end for

		return distribution;
	}

	public String toString() {
		return ((String) expressions[0]);

	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	/**
	 * Simple function that is provided for use when the user has overriden the
	 * generated NPT - in this case we set a single column NPT with 1 on the
	 * state containing the value and 0 elsewhere
	 * 
	 * @param statevalue
	 *            the value whose state gets the 1
	 */
	public void setExactProbabilityOnState(double statevalue) {

		// Constant to act as the number of decimal places that rounding errors
		// must fall within if we are not to check for them - for example, set
		// to 0.00001 means that 0.80000000001 &
		// 0.8000000009 would translate into the exact same number, but 0.8
		// would not
		double DELTA = 0.00001;
		// remove possible rounding errors that might otherwise mess up our
		// probabilities
		statevalue = MathsHelper.removeRoundingError(statevalue);

		List states = extendedFunctionNode.getExtendedStates();
		for (int i = 0; i < states.size(); i++) {

			ExtendedState es = (ExtendedState) states.get(i);
			Range range = es.getRange();
			boolean containedInRange = false;

			// check whether the value lies in this state's range
			containedInRange = range.contains(statevalue);

			int containingStateIndex = -1;

			if (containedInRange) {
				// if the range isn't a single point
				if (!(range.size() == 0d)) {
					// we further check if the value is equal to any point
					// ranges on either side

					// check just below this state
					if (i > 0) {
						ExtendedState es_t = (ExtendedState) states.get(i - 1);
						Range range_t = es_t.getRange();

						boolean containedInRange_t = false;
						if (MathsHelper.eq(statevalue, MathsHelper
								.removeRoundingError(range_t
										.getUpperBound()), DELTA)) {
							containedInRange_t = true;
						}

						if (containedInRange_t && range_t.size() == 0d) {
							containingStateIndex = i - 1;
						}
					}
					if (i < states.size() - 1) {
						// check just above this state
						ExtendedState es_t = (ExtendedState) states.get(i + 1);
						Range range_t = es_t.getRange();

						boolean containedInRange_t = false;
						if (MathsHelper.eq(statevalue, MathsHelper
								.removeRoundingError(range_t
										.getLowerBound()), DELTA)) {
							containedInRange_t = true;
						}

						if (containedInRange_t && range_t.size() == 0d) {
							containingStateIndex = i + 1;
						}
					}

					if (containingStateIndex == -1) {
						containingStateIndex = i;
					}
				} else {
					containingStateIndex = i;
				}

				// set all the values to zero, and our target state value to 1
				for (int k = 0; k < singleColumnNPT.length; k++) {
					if (k == containingStateIndex) {
						singleColumnNPT[k] = 1;
					} else {
						singleColumnNPT[k] = 0;
					}
				}

				break;
			}
		}

	}

	/**
	 * Returns the mean of the arithmetic expression
	 * 
	 * @return the double representing the mean of the arithmetic expression
	 * @throws NPTGeneratorException,
	 *             if any evidence on the parents (component values) is not a
	 *             number
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {

		double value = 0;
		try {
			// On failure the error is printed and NaN is returned as the mean.
			value = this.evaluateExpressionAsDouble(values, 0);
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			value = Double.NaN;
		}

		return value;
	}

	/**
	 * Returns the variance of the arithmetic expression
	 * 
	 * @return the double representing the variance of the arithmetic
	 *         expression
	 * @throws NPTGeneratorException,
	 *             if any evidence on the parents (component values) is not a
	 *             number
	 */
	public double calculateVariance(DataSet values) throws NPTGeneratorException {

		// The result is always 0, since an arithmetic value has no spread.
		double value = 0;
		return value;
	}

	/**
	 * Returns the mean of the arithmetic expression using the supplied values
	 * 
	 * @return the double representing the mean of the arithmetic expression
	 * @throws NPTGeneratorException,
	 *             if any evidence on the parents (component values) is not a
	 *             number
	 */
	public double calculateMeanFromParameter(double[] values)
			throws NPTGeneratorException {

		return values[0];
	}

	/**
	 * Returns the variance of the arithmetic expression using supplied values
	 * 
	 * @return the double representing the variance of the arithmetic
	 *         expression
	 * @throws NPTGeneratorException,
	 *             if any evidence on the parents (component values) is not a
	 *             number
	 */
	public double calculateVarianceFromParameter(double[] values)
			throws NPTGeneratorException {

		return 0;
	}
}
