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

/**
 * Deterministic function: the expression's value is put into a single column of the node's NPT,
 * with zero variance.
 */
public class Arithmetic extends Function {

    /**
     * A tolerance of zero means bound comparisons below only match exact values.
     */
    protected static final double DELTA = 0;
    public static String displayName = "Arithmetic";
    
    public static String[] parameterDisplayNames = new String[]{"Arithmetic Expression"};

    public static Arithmetic Arithmetic(ExtendedNode extendedNode, List parents,
                                        List functionParams) throws
            NPTGeneratorException, InconsistentEvidenceException {
        String exp = (String) functionParams.get(0);
        String[] expressions = {exp};
        return new Arithmetic(extendedNode, parents, expressions);
    }

    public Arithmetic(ExtendedNode extendedNode, List parents,
                      String[] expressions) throws NPTGeneratorException,
            InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
        this.setForceSampling(false);
    }

    /**
     * Any exception, including one from evaluation, is thrown rather than only printed, so a
     * singleColumnNPT left unchanged from an earlier call, or only partly filled, is not used.
     */
    public void calculateProbability(DataSet values) throws
            ExtendedBNException,
            NPTGeneratorInsufficientStateRangeException,
            NPTGeneratorException {
        try {
            double value = evaluateExpressionAsDouble(values, 0);
            setPossibleMaxOrMinVaule(value);
            boolean valueContainedInNode = false;
            value = MathsHelper.removeRoundingError(value);
            List extendedStates = extendedFunctionNode.getExtendedStates();
            singleColumnNPT = new double[extendedStates.size()];
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();
                double lowerbound = range.getLowerBound();
                double upperbound = range.getUpperBound();

                // Integer nodes put the value in the first state whose closed range holds it, then
                // stop scanning.
                if (extendedFunctionNode instanceof IntegerIntervalEN) {
                    if (value >= lowerbound && value <= upperbound) {
                        singleColumnNPT[i] += 1;
                        valueContainedInNode = true;
                        break;
                    } else if (lowerbound == upperbound
                               && value == lowerbound) {
                        singleColumnNPT[i] += 1;
                        valueContainedInNode = true;
                        break;
                    }

                } else {

                    boolean includeLower = true;
                    boolean includeUpper = true;
                    // Weights for continuous nodes: a value on one bound scores 0.5, and a value
                    // on a shared boundary scores 0.5 in each neighbour. A point state scores 1.
                    // The first and last states get an extra 0.5 at their outer bound, so an
                    // edge value still totals 1. For example, with states [0,10] and [10,20], the
                    // value 10 gives 0.5 and 0.5, and the value 0 gives 1 in state 0.
                    if (MathsHelper.eq(value, lowerbound, DELTA)
                        && includeLower
                        && MathsHelper.eq(value, upperbound, DELTA)
                        && includeUpper) {
                        singleColumnNPT[i] += 1;
                        valueContainedInNode = true;
                        continue;
                    }
                    if ((MathsHelper.eq(value, lowerbound, DELTA)
                         && includeLower)
                        || (MathsHelper.eq(value, upperbound, DELTA)
                            && includeUpper)) {
                        singleColumnNPT[i] += 0.5;
                        valueContainedInNode = true;
                    } else if (value > lowerbound && value < upperbound) {
                        singleColumnNPT[i] += 1;
                        valueContainedInNode = true;
                    }

                    if (i == 0
                        && MathsHelper.eq(value, lowerbound, DELTA)
                        && includeLower) {
                        singleColumnNPT[i] += 0.5;
                        valueContainedInNode = true;
                    }
                    if (i == (extendedStates.size()
                              - 1)
                        && MathsHelper.eq(value, upperbound, DELTA)
                        && includeUpper) {
                        singleColumnNPT[i] += 0.5;
                        valueContainedInNode = true;
                    }
                }
            }

            // if this value is not in any state range, and state discretisation is allowed: create a new state for this value
            if (!valueContainedInNode) {
                // A value is grown into the node only when it is finite and not NaN. Failures when
                // inserting states are ignored, and the column computed above is left as it is.
                if (!Double.isNaN(value) && (value >= 0 || value < 0) && !Double.isInfinite(value)) {

                    if (extendedFunctionNode instanceof ContinuousEN) {
                        ContinuousEN node = (ContinuousEN) extendedFunctionNode;
                        if (node.isDynamicallyDiscretisable()) {

                            double[] values2 = new double[1];
                            values2[0] = value;
                            try {
                                node.insertStatesForValues(values2, false, true, true);
                            } catch (Exception e) {
                            }
                        }
                    }

                }

            }

        } catch (NPTGeneratorException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
            throw new NPTGeneratorException(e);
        }
    }

    /**
     * Returns a probability distribution for a given value over the given ranges.
     * All ranges are assumed to be of the same type (ie they are the ranges
     * of states which belong to the same node). A value which lies on the
     * boundary of a range that borders a single-point range is entered into
     * the single-point range only.
     * @param ranges ArrayList - contains Range objects
     * @param value double - the value to locate
     * @return double[] - probability distribution for the given value over the given ranges
     */
    public static double[] Arithmetic(List ranges, double value) {
        double[] distribution = new double[ranges.size()];
        Range range = null;
        for (int i = 0; i < distribution.length; i++) {
            range = (Range) ranges.get(i);
            boolean includeLower = true;
            boolean includeUpper = true;
            if (i > 0) {
                Range beforeRange = (Range) ranges.get(i - 1);
                if (beforeRange.getUpperBound() == beforeRange.getLowerBound()) {
                    if (beforeRange.getLowerBound() == range.getLowerBound()) { // e.g. 10 to 10 followed by 10 to 20
                        includeLower = false;
                    }
                }
            }
            if (i < (distribution.length - 1)) {
                Range afterRange = (Range) ranges.get(i + 1);
                if (afterRange.getUpperBound() == afterRange.getLowerBound()) {
                    if (afterRange.getLowerBound() == range.getUpperBound()) { // e.g. 10 to 10 preceded by 0 to 10
                        includeUpper = false;
                    }

                }
            }
            // The flags are inverted because contains takes exclusion flags rather than inclusion
            // flags.
            if (range.contains(value, !includeLower, !includeUpper)) {
                distribution[i] = distribution[i] + 1;
            }
        }

        return distribution;
    }


    public String toString() {
        return expressions[0];
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * Sets the probability to either zero or one <b>bypassing</b> the normal
     * mean/variance logic used by the calculateProbability method. This method
     * should be called once the expressions have been evaluated and the
     * (possibly) resultant value has been retrieved. This statevalue
     * should correspond to the mean therefore (in the case of a calculated
     * statistic) it should account for whether nodes are propagated as means or
     * through a representative state.
     *
     * @param statevalue the value of the resultant node's state; rounding
     * error is removed from it before use.
     */
    public void setExactProbabilityOnState(double statevalue) {
        final double DELTA = .00001;
        statevalue = MathsHelper.removeRoundingError(statevalue);

        List states = extendedFunctionNode.getExtendedStates();
        for (int i = 0; i < states.size(); i++) {
            ExtendedState es = (ExtendedState) states.get(i);
            Range range = es.getRange();
            boolean containedInRange = false;
            containedInRange = range.contains(statevalue);

            int containingStateIndex = -1;
            if (containedInRange) {
                // A point state at this range's boundary takes the whole probability. If both
                // neighbours qualify, the following one wins because it is checked last.
                if (range.size() != 0d) {
                    // prefer an adjacent single-point state lying on this range's boundary
                    if (i > 0) {

                        ExtendedState es_t = (ExtendedState) states.get(i - 1);
                        Range range_t = es_t.getRange();

                        boolean containedInRange_t = false;

                        if (MathsHelper.eq(statevalue, MathsHelper.removeRoundingError(range_t.getUpperBound()), DELTA)) {
                            containedInRange_t = true;
                        }

                        if (containedInRange_t && range_t.size() == 0) {
                            containingStateIndex = (i - 1);
                        }
                    }
                    if (i < states.size() - 1) {

                        ExtendedState es_t = (ExtendedState) states.get(i + 1);
                        Range range_t = es_t.getRange();

                        boolean containedInRange_t = false;
                        if (MathsHelper.eq(statevalue, MathsHelper.removeRoundingError(range_t.getLowerBound()), DELTA)) {
                            containedInRange_t = true;
                        }

                        if (containedInRange_t && range_t.size() == 0) {
                            containingStateIndex = (i + 1);
                        }
                    }
                    if (containingStateIndex == -1) {
                        containingStateIndex = i;
                    }
                } else {
                    containingStateIndex = i;
                }
                for (int k = 0; k < singleColumnNPT.length; k++) {
                    if (k == containingStateIndex) {
                        singleColumnNPT[k] = 1;
                    } else {
                        singleColumnNPT[k] = 0;
                    }
                }
                return;
            }
        }

    }

    public double calculateMean(DataSet values)
            throws NPTGeneratorException {
        double value = 0.0;
        try {
            value = evaluateExpressionAsDouble(values, 0);
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
            value = Double.NaN;
        }
        return value;
    }

    /**
     * The variance is always zero, because the expression yields a single exact value.
     */
    public double calculateVariance(DataSet values)
            throws NPTGeneratorException {
        return 0.0;
    }

    /**
     * Assumes the parameter array holds at least one value.
     */
    public double calculateMeanFromParameter(double[] values)
            throws NPTGeneratorException {
        return values[0];
    }

    public double calculateVarianceFromParameter(double[] values)
            throws NPTGeneratorException {
        return 0.0;
    }
}
