package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Generates a conditional probability distribution using the values from an
 * arithmetic statement.
 */
public class Arithmetic extends Function {

	protected static final double DELTA = 0.0;

	public static String displayName = "Arithmetic";

	public static String parameterDisplayNames[] = { "Arithmetic Expression" };

	/**
	 * Factory taking the single expression string from functionParams; the list must hold at least
	 * one element or get(0) throws IndexOutOfBoundsException.
	 */
	public static Arithmetic Arithmetic(ExtendedNode extendedNode,
			List parents, List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {

		String exp = (String) functionParams.get(0);
		String[] expressions = { exp };

		return new Arithmetic(extendedNode, parents, expressions);
	}

	private Arithmetic(ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);
		setForceSampling(false);

	}

	/**
	 * 
	 * Allocates probability according to Arithmetic value for each state of this
	 * node.
	 * 
	 * @param values
	 * @throws ExtendedBNException
	 * @throws NPTGeneratorInsufficientStateRangeException
	 * @throws NPTGeneratorException 
	 */
	@Override
	public void calculateProbability(DataSet values)
			throws ExtendedBNException,
			NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

		// The expression is evaluated once per parent-value combination held in values, producing
		// one column of the NPT.
		double value = evaluateExpressionAsDouble(values, 0);

		// evaluation of the max values for this node
		setPossibleMaxOrMinVaule(value);

		// Set whenever any state receives mass; if it stays false for a finite value, the
		// exception at the end is thrown.
		boolean valueContainedInNode = false;
		// handle values like 10.0000001 (which creep in due to rounding error)
		value = MathsHelper.removeRoundingError(value);

		List extendedStates = extendedFunctionNode.getExtendedStates();

		// A fresh column is created on each call, so the += below start from zero and earlier
		// columns are never mixed in.
		singleColumnNPT = new double[extendedStates.size()];

		for (int i = 0; i < extendedStates.size(); i++) {

			ExtendedState es = (ExtendedState) extendedStates.get(i);
			Range range = es.getRange();

			double lowerbound = range.getLowerBound();
			double upperbound = range.getUpperBound();
			
			// Integer states such as ='1' have the same lower and upper
			// bounds; all of such a range is allocated to the associated
			// ExtendedState.

			if (extendedFunctionNode instanceof IntegerIntervalEN) {

				// Allocate all of the probability to this ExtendedState if the
				// value lies within bounds.
				if (value >= lowerbound && value <= upperbound) {
					singleColumnNPT[i] += 1;
					valueContainedInNode = true;
					// Integer interval nodes put all mass on the first matching state and stop, so
					// the column sums to exactly 1.
					break;
				}
				// Or it must be equal to the specified state (if this node is
				// an integer interval node)
				else if (lowerbound == upperbound && value == lowerbound) {
					singleColumnNPT[i] += 1;
					valueContainedInNode = true;
					break;
				}

			} else {

				// Both flags are always true here; they only mirror the static Arithmetic(List,
				// double) variant, where neighbouring point ranges can clear them.
				boolean includeLower = true;
				boolean includeUpper = true;

				// If the value is spot on both boundaries of this state
				if (MathsHelper.eq(value, lowerbound, DELTA) && includeLower
						&& MathsHelper.eq(value, upperbound, DELTA)
						&& includeUpper) {
					// A point state such as [0,0] hit exactly gets 1.0 here and skips the
					// boundary tests below; the column is not normalised in this method.
					singleColumnNPT[i] += 1.0;
					valueContainedInNode = true;
					continue;
				}

				// If the value is on the range bounds then allocate 0.5
				// (It happens for several adjacent function states e.g. (0.0,
				// 0.0) and (0.0, 8.0) being assigned 0.5 probability as the
				// value in hand lies on 0 threshold)
				if (MathsHelper.eq(value, lowerbound, DELTA) && includeLower
						|| MathsHelper.eq(value, upperbound, DELTA)
						&& includeUpper) {
					// With DELTA 0.0 the boundary test is an exact match, so a value of 8.0 gives
					// 0.5 to both [0,8] and [8,16].
					singleColumnNPT[i] += 0.5;
					valueContainedInNode = true;
				} else if (value > lowerbound && value < upperbound) {
					singleColumnNPT[i] += 1.0;
					valueContainedInNode = true;
				}

				// If value lies at the first state's lower bound
				// then assign half of the probability to this state.
				if (i == 0 && MathsHelper.eq(value, lowerbound, DELTA)
						&& includeLower) {
					// The first state has no lower neighbour to share a boundary value with, so it
					// gets the other half itself and reaches 1.0.
					singleColumnNPT[i] += 0.5;
					valueContainedInNode = true;
				}

				// If value lies at the last state's upper bound
				// then assign half of the probability to this state
				if (i == extendedStates.size() - 1
						&& MathsHelper.eq(value, upperbound, DELTA)
						&& includeUpper) {
					// The same top-up for the last state's upper bound, which has no upper
					// neighbour.
					singleColumnNPT[i] += 0.5;
					valueContainedInNode = true;
				}
			}
		}

		// if the value is negative or positive infinity we want to
		// skip the exception stage below
		if (!valueContainedInNode
				&& !Double.isNaN(value) 
				&& (value >= 0.0
				|| value < 0.0)
				&& !Double.isInfinite(value))
			throw new NPTGeneratorInsufficientStateRangeException(
					"The ranges specified on node named "
							+ extendedFunctionNode.getName().getShortDescription()
							+ " are not valid for "
							+ "the expression specified.  The ranges need adjusting to contain the value "
							+ value, extendedFunctionNode, value);
	}

	/**
	 * Performs the NPT allocation based on the assumption that the supplied
	 * <code>ranges</code> already have suitably allocated bounds to cater for
	 * the supplied <code>value</code>
	 * 
	 * @param ranges
	 * @param value
	 * 
	 * @return
	 */
	public static double[] Arithmetic(List ranges, double value) {

		// Builds a 0/1 column over plain ranges without a node, e.g. for ranges [0,4), [4,4],
		// (4,8] and value 4 only [4,4] gets 1.0.
		double[] distribution = new double[ranges.size()];

		Range range = null;

		for (int i = 0; i < distribution.length; i++) {

			range = (Range) ranges.get(i);

			boolean includeLower = true;
			boolean includeUpper = true;

			// If the previous range is a single point equal to this range's lower bound, this
			// lower bound is excluded so the point state alone claims that value.
			if (i > 0) {
				range = (Range) ranges.get(i - 1);
				if (range.getUpperBound() == range.getLowerBound()
						&& range.getLowerBound() == ((Range) ranges.get(i))
								.getLowerBound()) {
					includeLower = false;
				}
			}

			// Likewise, the upper bound is excluded when the next range is a point at this range's
			// upper bound.
			if (i < distribution.length - 1) {
				range = (Range) ranges.get(i + 1);
				if (range.getUpperBound() == range.getLowerBound()
						&& range.getLowerBound() == ((Range) ranges.get(i))
								.getUpperBound()) {
					includeUpper = false;
				}
			}

			// The arguments passed are the negated include flags, so true here means that bound is
			// excluded.
			if (((Range) ranges.get(i)).contains(value, !includeLower,
					!includeUpper)) {

				distribution[i] += 1.0;

			}
		}

		return distribution;
	}

	/**
	 * Provides a string representation of this Arithmetic and it's expressions
	 */
	@Override
	public String toString() {

		return expressions[0];
	}

	/**
	 * Provides the display name for this Arithmetic.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return Arithmetic.displayName;
	}

	/**
	 * Provides the parameter list for this Arithmetic.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getParameterDisplayNames()
	 */
	@Override
	public String[] getParameterDisplayNames() {
		return Arithmetic.parameterDisplayNames;
	}

	/**
	 * 
	 * Allocates probability according to Arithmetic value for this node. Here we
	 * want to allocate all of the probability to the state containing the
	 * absolute value.
	 */
	public void setExactProbabilityOnState(double statevalue) {

		List states = extendedFunctionNode.getExtendedStates();

		for (int i = 0; i < states.size(); i++) {

			ExtendedState es = (ExtendedState) states.get(i);
			Range range = es.getRange();

			boolean containedInRange = range.contains(statevalue);

			// Reset on every state, so only the neighbours of the first containing state are
			// examined.
			int containingStateIndex = -1;

			if (containedInRange) {

				// Handle state ranges containing just single values, where
				// we want to allocate FULL mass to these states
				if (range.size() != 0.0) // if state range looks like [0.0, 4.0]
											// or [0.0, 0.0)
				{

					// If the previous state contains a confined single value
					// (e.g. [4.0, 4.0])
					if (i > 0) {
						// Check if the previous state range contains the same
						// statevalue
						ExtendedState es_t = (ExtendedState) states.get(i - 1);
						Range range_t = es_t.getRange();

						boolean containedInRange_t = range_t
								.contains(statevalue);
						// the size of this range must be 0.0
						if (containedInRange_t && range_t.size() == 0.0) {
							containingStateIndex = i - 1;
						}

					}
					// If the next state contains a confined single value (e.g.
					// [4.0, 4.0])
					if (i < states.size() - 1) {
						// Check if the next state range contains the same
						// statevalue
						ExtendedState es_t = (ExtendedState) states.get(i + 1);
						Range range_t = es_t.getRange();

						boolean containedInRange_t = range_t
								.contains(statevalue);
						// the size of this range must be 0.0
						if (containedInRange_t && range_t.size() == 0.0) {
							// Checked after the previous neighbour, so when both neighbours are
							// matching point ranges the next one wins.
							containingStateIndex = i + 1;
						}

					}

					if (containingStateIndex == -1) {
						containingStateIndex = i;
					}

				} else // range is [0.0, 0.0]
				{
					containingStateIndex = i;
				}

				for (int k = 0; k < singleColumnNPT.length; k++) {
					if (k == containingStateIndex) {
						singleColumnNPT[k] = 1.0;
					} else {
						singleColumnNPT[k] = 0.0;
					}
				}

				// Return as we assign mass only on single state
				return;
			}
		}

	}
}
