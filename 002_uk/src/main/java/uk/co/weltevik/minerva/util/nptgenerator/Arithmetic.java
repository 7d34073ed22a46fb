package uk.co.weltevik.minerva.util.nptgenerator;

import com.singularsys.jep.JepException;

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
 * The Arithmetic expression allows all basic arithmetic operations.
 */
public class Arithmetic
        extends Function {

    /**
     * Used for rounding errors.
     */
    protected static final double DELTA = 0d;

// public constructor

    /**
     * Creates a new instance of Arithmetic.
     */
    public Arithmetic(ExtendedNode extendedNode, List parents, String[] expressions)
            throws NPTGeneratorException, InconsistentEvidenceException {
        // Sampling is switched off even with many parents; the expression is evaluated directly.
        super(extendedNode, parents, expressions, "Arithmetic");

        // don't force sampling on the Arithmetic function regardless of the
        // number of parents
        setForceSampling(false);
    }

// public static constructor

    /**
     * Returns a new instance of the Arithmetic expression.
     */
    @SuppressWarnings("unchecked")
    public static Arithmetic Arithmetic(ExtendedNode extendedNode, List parents, List functionParams)
            throws NPTGeneratorException, InconsistentEvidenceException {

// functionParams holds a single expression
        String exp = (String) functionParams.get(0);
        String[] expressions = {exp};

        return new Arithmetic(extendedNode, parents, expressions);
    }

    /**
     * Evaluates the arithmetic expression to a double.
     */
    @Override
    public double evaluateExpressionAsDouble(DataSet values, int expressionIndex)
            throws NPTGeneratorException, JepException {
        double v = super.evaluateExpressionAsDouble(values, expressionIndex);
        // an Arithmetic expression on an integer-interval node yields an
        // integer (see calculateProbability); round any fractional/rounding-noise
        // so the point-mass row agrees with the single-column NPT
        if (extendedFunctionNode instanceof IntegerIntervalEN
                && !Double.isNaN(v) && !Double.isInfinite(v)) {
            // Only finite values are rounded; NaN and infinities pass through unchanged.
            v = Math.rint(v);
        }
        return v;
    }

    /**
     * Arithmetic point-mass: params = {value, nodeFirstLb, nodeLastUb}, or null
     * if they cannot be evaluated.
     */
    @Override
    public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
        try {
            // The state bounds are read from the node's first and last states; an empty state list
            // or a null range lands in the catch and gives null.
            double value = MathsHelper.removeRoundingError(evaluateExpressionAsDouble(values, 0));
            java.util.List states = extendedFunctionNode.getExtendedStates();
            double nodeFirstLb = ((uk.co.weltevik.minerva.model.extendedbn.ExtendedState) states.get(0))
                    .getRange().getLowerBound();
            double nodeLastUb = ((uk.co.weltevik.minerva.model.extendedbn.ExtendedState) states.get(states.size() - 1))
                    .getRange().getUpperBound();
            return new double[]{value, nodeFirstLb, nodeLastUb};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Per-child-state value given the precomputed params (mirrors calculateProbability).
     */
    @Override
    public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
        double value = params[0];
        double nodeFirstLb = params[1];
        double nodeLastUb = params[2];
        if (isIntegerInterval) {
            // An integer-interval state takes the rounded value with inclusive bounds, giving 1 or
            // 0.
            double iv = Math.rint(value);
            return (iv >= lb && iv <= ub) ? 1.0 : 0.0;
        }
        // A zero-width state at the value gets exactly 1, matching calculateProbability.
        if (MathsHelper.eq(value, lb, DELTA) && MathsHelper.eq(value, ub, DELTA)) {
            return 1.0;
        }
        boolean hitsLb = MathsHelper.eq(value, lb, DELTA);
        boolean hitsUb = MathsHelper.eq(value, ub, DELTA);
        if (hitsLb || hitsUb) {
            // A value on a shared boundary gives 0.5 to each adjacent state; on the outermost
            // bound the lone state gets a full 1.
            double c = 0.5;
            if (hitsLb && MathsHelper.eq(lb, nodeFirstLb, DELTA)) c += 0.5;
            if (hitsUb && MathsHelper.eq(ub, nodeLastUb, DELTA)) c += 0.5;
            return c;
        }
        return (value > lb && value < ub) ? 1.0 : 0.0;
    }

    /**
     * @see Function#calculateProbability
     */
    @Override
    public void calculateProbability(DataSet values)
            throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

        try {
            double value = evaluateExpressionAsDouble(values, 0);
            // Recorded before rounding, so the possible max or min sees the raw value.
            setPossibleMaxOrMinVaule(value);
            // this value may be contained in the node or not - if not, this will be detected in this method
            boolean valueContainedInNode = false;

            // remove rounding error on the value so that it is possible to use 'equals'
            value = MathsHelper.removeRoundingError(value);

            // an Arithmetic expression on an integer-interval node yields an
            // integer: snap any fractional/rounding-noise value to the nearest
            // integer so it falls inside the correct integer state
            // rather than at a state boundary, and so inserted intervals are integral.
            if (extendedFunctionNode instanceof IntegerIntervalEN
                    && !Double.isNaN(value) && !Double.isInfinite(value)) {
                value = Math.rint(value);
            }

            // get the states
            List extendedStates = extendedFunctionNode.getExtendedStates();

            // now go through the states
            singleColumnNPT = new double[extendedStates.size()];
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();

                boolean includeLower = true;
                boolean includeUpper = true;

                double lowerbound = range.getLowerBound();
                double upperbound = range.getUpperBound();

                // integer interval: a single integer value falls in exactly
                // one integer state; use inclusive membership
                if (extendedFunctionNode instanceof IntegerIntervalEN) {
                    // The break stops at the first matching state, so a value on a bound shared by
                    // two integer states counts only once.
                    if (value >= lowerbound && value <= upperbound) {
                        singleColumnNPT[i] += 1d;
                        valueContainedInNode = true;
                        break;
                    }
                    // zero-width state [v,v]: value lands exactly on it
                    if (lowerbound == upperbound && value == lowerbound) {
                        singleColumnNPT[i] += 1d;
                        valueContainedInNode = true;
                        break;
                    }
                    continue;
                }

                // the value is (almost) equal to both bounds of this state
                if (MathsHelper.eq(value, lowerbound, DELTA) && includeLower
                        && MathsHelper.eq(value, upperbound, DELTA) && includeUpper) {
                    singleColumnNPT[i] += 1d;
                    valueContainedInNode = true;
                    continue;
                }

                // Skipped after the zero-width case above, so that state gets exactly 1; the
                // weights are not normalised here.
                if ((MathsHelper.eq(value, lowerbound, DELTA) && includeLower) || (MathsHelper.eq(value, upperbound, DELTA) && includeUpper)) {
                    singleColumnNPT[i] += 0.5;
                    valueContainedInNode = true;
                } else // finally, check whether the value is in between the bounds
                {
                    if (value > lowerbound && value < upperbound) {
                        singleColumnNPT[i] += 1d;
                        valueContainedInNode = true;
                    }
                }

                // special case - have it on the first state lower bound or the last state upper bound
                // this accounts for huge amounts of 0 or 1 probabilities on continuous nodes
                if (i == 0 && MathsHelper.eq(value, lowerbound, DELTA) && includeLower) {
                    singleColumnNPT[i] += 0.5;
                    valueContainedInNode = true;
                }
                if (i == extendedStates.size() - 1 && MathsHelper.eq(value, upperbound, DELTA) && includeUpper) {
                    singleColumnNPT[i] += 0.5;
                    valueContainedInNode = true;
                }
            }

            // at this point, we have checked whether the value is in the node range
            // if it is not, try to insert a state for it on a dynamically discretisable node
            if (!valueContainedInNode && !Double.isNaN(value)
                    && ((value >= 0d) || (value < 0d))
                    && !Double.isInfinite(value)) {// check to ensure the value is valid

                if (extendedFunctionNode instanceof ContinuousEN) {
                    uk.co.weltevik.minerva.model.extendedbn.ContinuousEN node = (uk.co.weltevik.minerva.model.extendedbn.ContinuousEN) extendedFunctionNode;

                    if (node.isDynamicallyDiscretisable()) {
                        // try and insert the states
                        double[] values2 = new double[1];
                        values2[0] = value;
                        try {
                            // Insert a state for a value outside the current states; the NPT
                            // column built above is not recomputed for it here.
                            node.insertStatesForValues(values2, false, true, true);
                        } catch (Exception e) {
                            // in this case, the states could not be inserted - the value is out of range, and
                            // we will therefore ignore it.
                        }
                    }
                }
            }

        } catch (NPTGeneratorException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are logged and thrown, so whatever NPT column was built so far is not used.
            e.printStackTrace(Logger.err());
            throw new NPTGeneratorException(e);
        }
    }

    /**
     * Used to calculate the probabilities using the static operation.
     *
     * @param ranges - the ranges of the possible states (should be direct from
     * node, not truncated for calculation)
     * @param value - the static value
     * @return the probabilities corresponding to the ranges
     */
    public static double[] Arithmetic(java.util.List ranges, double value) {

// remove rounding error on the value so that it is possible to use 'equals'
        value = MathsHelper.removeRoundingError(value);

        double[] distribution = new double[ranges.size()];

        Range range = null;

        //add each row
        for (int i = 0; i < distribution.length; i++) {
            range = ((Range) ranges.get(i));

            boolean includeLower = true;
            boolean includeUpper = true;

// if a neighbouring state is a point interval on the shared bound, 'chop out' that bound
// from this state
            if (i > 0) {
                Range beforeRange = (Range) ranges.get(i - 1);

                // A point neighbour on the shared bound owns that value, so this state excludes
                // the bound and it counts in one state only; e.g. ranges [0,1], [1,1], [1,2] with
                // value 1 give 0, 1, 0.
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

            if (range.contains(value, !includeLower, !includeUpper)) {
                distribution[i] += 1.0;
            }
        }

        return distribution;
    }

    @Override
    public String toString() {
        return expressions[0];
    }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
/////  beginning of generic methods, applicable to all functions       ////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////

    /**
     * @see Function#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @see Function#getParameterDisplayNames()
     */
    @Override
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    public static final String displayName = "Arithmetic";
    public static final String[] parameterDisplayNames = {"Arithmetic Expression"};

////////////////////////////////////////////////////////////////////////////
///// end of generic methods, applicable to all functions              ////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
// methods to fix probabilities onto a state for exact conditioning

    /**
     * Used to set the exact values required for conditioning.
     *
     * @param statevalue the value
     */
    public void setExactProbabilityOnState(double statevalue) {
// remove rounding error on the value so that it is possible to use 'equals'

        final double DELTA = 0.00001;
        statevalue = MathsHelper.removeRoundingError(statevalue);

        if (extendedFunctionNode instanceof IntegerIntervalEN
                && !Double.isNaN(statevalue) && !Double.isInfinite(statevalue)) {
            statevalue = Math.rint(statevalue);
        }

        List states = extendedFunctionNode.getExtendedStates();

        for (int i = 0; i < states.size(); i++) {
            ExtendedState es = (ExtendedState) states.get(i);
            Range range = es.getRange();

// check it is this state
            boolean containedInRange = false;

            containedInRange = range.contains(statevalue);

            int containingStateIndex = -1;

            if (containedInRange) {
// if this is not a zero interval, prefer a neighbouring zero interval at the value
// (if any) - otherwise just set the index to be this index
                if (range.size() != 0) {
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
                } else {
                    containingStateIndex = i;
                }

// now set the probabilities to 0 excluding this state and 1 on this state
                for (int k = 0; k < singleColumnNPT.length; k++) {
                    if (k == containingStateIndex) {
                        singleColumnNPT[k] = 1;
                    } else {
                        singleColumnNPT[k] = 0;
                    }
                }

// and we have now set the values, so break out
                break;
            }
        }
    }

    /**
     * @see Function#calculateMean(DataSet)
     */
    @Override
    public double calculateMean(DataSet values) throws NPTGeneratorException {

        double value = 0;

        try {
            // evaluate
            value = evaluateExpressionAsDouble(values, 0); // 0 is always used for single expressions

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
            value = Double.NaN;
        }

        // match calculateProbability: a fractional Arithmetic value on an
        // integer-interval node rounds to an integer, so report that integer
        // as the mean
        if (extendedFunctionNode instanceof IntegerIntervalEN
                && !Double.isNaN(value) && !Double.isInfinite(value)) {
            value = Math.rint(value);
        }

        return value;
    }

    /**
     * @see Function#calculateVariance(DataSet)
     */
    @Override
    public double calculateVariance(DataSet values) throws NPTGeneratorException {

        // The expression is deterministic, so the variance is always zero.
        return 0d;
    }

    /**
     * @see Function#calculateMeanFromParameter(double[])
     */
    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {

        // The first parameter is the value itself, as returned by evaluateParams.
        return values[0];
    }

    /**
     * @see Function#calculateVarianceFromParameter(double[])
     */
    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {

        return 0d;
    }

}
