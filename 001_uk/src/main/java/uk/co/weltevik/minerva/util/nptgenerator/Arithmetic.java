/*
 * Builds a node probability table column for a node whose value is one arithmetic expression of
 * its parents. For each parent combination, calculateProbability evaluates the expression and puts
 * weight on the state or states holding the result, splitting boundary values between neighbouring
 * continuous states. It may insert a new state into a dynamically discretisable continuous node
 * when no state holds the value. setExactProbabilityOnState instead writes a one-hot column into
 * the already allocated singleColumnNPT, and the static range overload returns a count per range.
 * Variance is always zero and the mean is the evaluated value.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

public class Arithmetic extends Function {

	/**
	 * Zero, so the boundary tests in calculateProbability match only exact values;
	 * setExactProbabilityOnState uses its own 0.00001 instead.
	 */
	protected static final double DELTA = 0; // used for rounding errors
	public static String displayName = "Arithmetic";
	public static String[] parameterDisplayNames = { "Arithmetic Expression" };

	public static Arithmetic Arithmetic(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		// Only the first function parameter is read, and it must be a String or the cast fails.
		String exp = (String) functionParams.get(0);
		String[] expressions = { exp };

		Arithmetic genfunc = new Arithmetic(extendedNode, parents, expressions);

		return genfunc;
	}

	public Arithmetic(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);

		setForceSampling(false);
	}

	@Override
	public void calculateProbability(DataSet values) throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

		try {
			
			double value = evaluateExpressionAsDouble(values, 0);
			// The unrounded value is passed on before rounding errors are removed below.
			this.setPossibleMaxOrMinVaule(value);
			
			boolean valueContainedInNode = false; // whether any state contained the value

			value = MathsHelper.removeRoundingError(value);

			// get states
			List extendedStates = extendedFunctionNode.getExtendedStates();

			// A fresh column with one entry per current state, all starting at zero.
			singleColumnNPT = new double[extendedStates.size()];

			for (int i = 0; i < extendedStates.size(); i++) {

				ExtendedState es = (ExtendedState) extendedStates.get(i);

				Range range = es.getRange();

				double lowerbound = range.getLowerBound();
				double upperbound = range.getUpperBound();

				// if discrete node, discrete ranges e.g. 0..0, 1..1
				if (extendedFunctionNode instanceof IntegerIntervalEN) {

					// Integer states give the whole weight to the first range that holds the
					// value, inclusive at both ends, and the scan stops there.
					if (value >= lowerbound && value <= upperbound) {
						singleColumnNPT[i] += 1;
						valueContainedInNode = true;
						break;
					} else if (lowerbound == upperbound && value == lowerbound) {
						singleColumnNPT[i] += 1;
						valueContainedInNode = true;
						break;
					}

				} // continuous, including unified
				else {
					boolean includeLower = true;
					boolean includeUpper = true;

					// With DELTA of zero these are exact equality tests. A point state equal to
					// the value gets 1 here and skips the tests below.
					if (MathsHelper.eq(value, lowerbound, DELTA) && (includeLower == true) && MathsHelper.eq(value, upperbound, DELTA) && (includeUpper == true)) {
						singleColumnNPT[i] += 1;
						valueContainedInNode = true;
						continue;
					}
					// A value on one bound of an interval gets half its weight there, so with
					// states [0,1] and [1,2] a value of 1 gives 0.5 to each.
					if (MathsHelper.eq(value, lowerbound, DELTA) && (includeLower == true) || MathsHelper.eq(value, upperbound, DELTA) && (includeUpper == true)) {
						singleColumnNPT[i] += 0.5;
						valueContainedInNode = true;
					} else if (value > lowerbound && value < upperbound) {
						singleColumnNPT[i] += 1;
						valueContainedInNode = true;
					}
					// The outermost bounds have no neighbour to share with, so the first state's
					// lower bound and the last state's upper bound add the missing half: value 0
					// in [0,1] ends with 1.
					if (i == 0) {
						if (MathsHelper.eq(value, lowerbound, DELTA) && (includeLower == true)) {
							singleColumnNPT[i] += 0.5;
							valueContainedInNode = true;
						}
					}

					if (i == extendedStates.size() - 1) {
						if (MathsHelper.eq(value, upperbound, DELTA) && (includeUpper == true)) {
							singleColumnNPT[i] += 0.5;
							valueContainedInNode = true;
						}
					}

				}

			}
			
			// if inadmissable value, then inject states to contain it
			// need the NaN/infinity check as these values won't allow it to create new states
			// doesn't work with continuous non dyn disc nodes
			if ((valueContainedInNode == false) && (Double.isNaN(value) == false) && ((value >= 0) || (value < 0)) && ((Double.isInfinite(value)) == false)) {

				// Only a dynamically discretisable continuous node gets a new state for the value;
				// for any other node the column stays all zero.
				if (extendedFunctionNode instanceof ContinuousEN) {
					ContinuousEN node = (ContinuousEN) extendedFunctionNode;
					if (node.isDynamicallyDiscretisable()) {
						double[] values2 = new double[1];
						values2[0] = value;
						try {
							// A failed insertion is ignored, leaving the states and the column as
							// computed above.
							node.insertStatesForValues(values2, false, true, true);
						}
						catch (Exception e) {
							// value cannot be injected; leave states unchanged
						}
					}
				}
			}
		}
		catch (NPTGeneratorException | RuntimeException e) {
			// Generator and runtime exceptions pass through unchanged; only checked failures from
			// evaluation are wrapped below.
			throw e;
		}
		catch (Exception e) {
			// Any other failure is logged and thrown, so a column left as before or partly
			// filled is not used.
			e.printStackTrace(Environment.err());
			throw new NPTGeneratorException(e);
		}
	}

	/**
	 * Returns a count per range rather than a column tied to the node's states, and does not touch
	 * singleColumnNPT.
	 */
	public static double[] Arithmetic(List ranges, double value) {

		value = MathsHelper.removeRoundingError(value);

		double[] distribution = new double[ranges.size()];

		Range range = null;

		for (int i = 0; i < distribution.length; i++) {

			range = (Range) ranges.get(i);

			boolean includeLower = true;
			boolean includeUpper = true;

			// A bound shared with a neighbouring point range is flagged on the interval's side,
			// and the flags are negated before contains. With ranges [0,1], [1,1] and [1,2], each
			// interval marks its bound at 1, and the point range is the only one left unflagged.
			if (i > 0) {
				Range beforeRange = (Range) ranges.get(i - 1);
				if (beforeRange.getUpperBound() == beforeRange.getLowerBound()) {
					if (beforeRange.getLowerBound() == range.getLowerBound()) {
						includeLower = false;
					}
				}
			}
			if (i < distribution.length - 1) {
				Range afterRange = (Range) ranges.get(i + 1);
				if (afterRange.getUpperBound() == afterRange.getLowerBound()) {
					if (afterRange.getLowerBound() == range.getUpperBound()) {
						includeUpper = false;
					}
				}
			}

			if (range.contains(value, !(includeLower), !(includeUpper))) {
				distribution[i]++;
			}

		}
		return distribution;
	}

	@Override
	public String toString() {
		return expressions[0];

	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	public void setExactProbabilityOnState(double statevalue) {

		// This local tolerance hides the zero class DELTA for the neighbour tests below.
		final double DELTA = 0.00001; // used for rounding errors

		statevalue = MathsHelper.removeRoundingError(statevalue);

		// find the state containing the value, preferring an adjacent point state on a boundary

		List states = extendedFunctionNode.getExtendedStates();

		// Only the first state whose range contains the value is examined; if none does, the
		// column is left unchanged.
		iteratestates: for (int i = 0; i < states.size(); i++) {

			ExtendedState es = (ExtendedState) states.get(i);

			Range range = es.getRange();

			// State value handling
			boolean containedInRange = false;

			// if in range
			containedInRange = range.contains(statevalue);

			int containingStateIndex = -1;

			if (containedInRange) {

				// Range is an interval, not a single point
				if (range.size() != 0) {

					// If has a state before, ie not 0th
					if (i > 0) {

						ExtendedState es_t = (ExtendedState) states.get(i - 1);

						Range range_t = es_t.getRange();

						boolean containedInRange_t = false;

						if (MathsHelper.eq(statevalue, MathsHelper.removeRoundingError(range_t.getUpperBound()), DELTA)) {
							containedInRange_t = true;
						}

						if (containedInRange_t && (range_t.size() == 0)) {
							containingStateIndex = i - 1;
						}
					}
					// If has a state after, ie not last state
					if (i < states.size() - 1) {

						ExtendedState es_t = (ExtendedState) states.get(i + 1);

						Range range_t = es_t.getRange();

						boolean containedInRange_t = false;

						if (MathsHelper.eq(statevalue, MathsHelper.removeRoundingError(range_t.getLowerBound()), DELTA)) {
							containedInRange_t = true;
						}

						if (containedInRange_t && (range_t.size() == 0)) {
							containingStateIndex = i + 1;
						}
					}
					if (containingStateIndex == -1) {
						containingStateIndex = i;
					}
				}
				// Range is a single point
				else {
					containingStateIndex = i;
				}

				// Assumes singleColumnNPT already exists with one entry per state; every other
				// entry is cleared to 0.
				for (int k = 0; k < singleColumnNPT.length; k++) {
					if (k == containingStateIndex) {
						singleColumnNPT[k] = 1;
					} else {
						singleColumnNPT[k] = 0;
					}
				}
				break iteratestates;
			}
		}
	}

	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double value = 0;
		try {
			value = evaluateExpressionAsDouble(values, 0);
		}
		catch (Exception e) {
			e.printStackTrace(Environment.err());
			// Any failure in evaluation gives NaN instead of an exception.
			value = Double.NaN;
		}
		return value;
	}

	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		// Always zero, since one parent combination gives exactly one value.
		return 0;
	}

	@Override
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		// The mean is the first parameter itself.
		return values[0];
	}

	@Override
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		return 0;
	}
}
