/*
 * Builds a discrete probability table for a chi-squared distribution from one degrees-of-freedom
 * parameter, using the Colt Probability.chiSquare cumulative distribution. A state's mass is the
 * CDF at its upper bound minus the CDF at its lower bound. Both the private chiSquared helper and
 * computeForChildState first pass the degrees of freedom through MathsHelper.checkNonZeroParameter
 * and raise values below 1 to 1. The static ChiSquared(List, double) rescales infinite bounds
 * before building a fresh array. calculateProbability evaluates the expression for one parent
 * combination and adds into the inherited singleColumnNPT. Mean and variance are the degrees of
 * freedom and twice that, with the same floor of 1.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

public class ChiSquared extends Function {

    public final static String displayName = "ChiSquared";

    public final static String legacyDisplayName = "Chi Squared";

    public static final String[] parameterDisplayNames = new String[]{"Degrees of Freedom"};

    private static double chiSquared(Range range, double degreesOfFreedom) {
        degreesOfFreedom = MathsHelper.checkNonZeroParameter(degreesOfFreedom);
        // A value such as 0.4 reaches the CDF as 1.
        if (degreesOfFreedom < 1) {
            degreesOfFreedom = 1;
        }
        double upperProbability = Probability.chiSquare(degreesOfFreedom, range.getUpperBound());
        double lowerProbability = Probability.chiSquare(degreesOfFreedom, range.getLowerBound());
        // A NaN upper CDF is taken as 1 and a NaN lower CDF as 0, so one bad bound still leaves a
        // finite mass.
        if (Double.isNaN(upperProbability)) {
            upperProbability = 1.0;
        }
        if (Double.isNaN(lowerProbability)) {
            lowerProbability = 0d;
        }
        // If the lower CDF exceeds the upper, the lower is dropped to 0 and the state takes the
        // whole upper CDF. For example, an upper of 0.3 and a lower of 0.5 yield 0.3.
        if ((upperProbability - lowerProbability) < 0) {
            lowerProbability = 0d;	// this is to prevent negative probabilities
        }
        return upperProbability - lowerProbability;
    }

    // --- static methods ---
    public static double[] ChiSquared(List ranges, double degreesOfFreedom) throws MinervaRangeException, NPTGeneratorException {
        double[] chiSquaredDistribution = new double[ranges.size()];
        for (int i = 0; i < chiSquaredDistribution.length; i++) {
            Range range = (Range) ranges.get(i);
            // Infinite bounds are replaced through MathsHelper.scaleInfinities before the CDF is
            // taken. The unscaled ranges are still what the interpolation step receives.
            range = MathsHelper.scaleInfinities(range);
            chiSquaredDistribution[i] = chiSquared(range, degreesOfFreedom);
        }
        try {
            // The raw masses go through the inherited interpolation step, and its result replaces
            // the array. A failure there is rewrapped in a new NPTGeneratorException.
            chiSquaredDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, chiSquaredDistribution);
        } catch (NPTGeneratorException e) {
            throw new NPTGeneratorException(e);
        }
        return chiSquaredDistribution;
    }

    public static ChiSquared ChiSquared(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        // The single expression string is the degrees of freedom. An empty list throws
        // IndexOutOfBoundsException.
        String degFreedom = (String) functionParams.get(0);
        
        String[] expressions = {degFreedom};
        return new ChiSquared(extendedNode, parents, expressions);
    }

    public ChiSquared(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, "ChiSquared");
        setForceSampling(false);
    }

    public void calculateProbability(DataSet ds) throws NPTGeneratorException {
        try {
            // Evaluation errors and errors from checkDiscontinuityAndInterpolate are both inside
            // the try. They are caught and logged, so this method does not pass them on.
            double degreesOfFreedom = evaluateExpressionAsDouble(ds, 0);
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();
                double probabilityForValues = chiSquared(range, degreesOfFreedom);
                setPossibleMaxOrMinVaule(probabilityForValues);
                // The mass is added to the existing entry rather than assigned to it.
                singleColumnNPT[i] += probabilityForValues;
            }
            checkDiscontinuityAndInterpolate();
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
    }

    @Override
    public double[] evaluateParams(DataSet ds) throws NPTGeneratorException {
        try {
            return new double[]{
                evaluateExpressionAsDouble(ds, 0)
            };
        } catch (Exception e) {
            // A failed evaluation returns null instead of throwing. computeForChildState reads
            // params[0] directly.
            return null;
        }
    }

    @Override
    public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
        // This applies the same normalisation as the chiSquared helper, so both paths use the same
        // degrees of freedom.
        double dof = MathsHelper.checkNonZeroParameter(params[0]);
        if (dof < 1) {
            dof = 1;
        }
        // chiSquare(v, x) is the left-tail area up to x. With 2 degrees of freedom the CDF is 1 -
        // e^(-x/2), so the range [0, 2] gets about 0.632.
        double upper = Probability.chiSquare(dof, ub);
        double lower = Probability.chiSquare(dof, lb);
        if (Double.isNaN(upper)) {
            upper = 1.0;
        }
        if (Double.isNaN(lower)) {
            lower = 0d;
        }
        // This uses the same lower-to-zero clamp as the helper when the lower CDF exceeds the
        // upper.
        if ((upper - lower) < 0) {
            lower = 0d;
        }
        return upper - lower;
    }

    @Override
    public String toString() {
        return "ChiSquared(" + expressions[0] + ")";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    @Override
    public double calculateMean(DataSet ds) throws NPTGeneratorException {
        // The floor of 1 sits inside the try. An evaluation failure therefore returns 0, not 1.
        double degreesOfFreedom = 0;
        try {
            degreesOfFreedom = evaluateExpressionAsDouble(ds, 0);
            if (degreesOfFreedom < 1) {
                degreesOfFreedom = 1;
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return degreesOfFreedom;
    }

    @Override
    public double calculateVariance(DataSet ds) throws NPTGeneratorException {
        // An evaluation failure leaves the degrees of freedom at 0, so the variance returned is 0.
        double degreesOfFreedom = 0;
        try {
            degreesOfFreedom = evaluateExpressionAsDouble(ds, 0);
            if (degreesOfFreedom < 1) {
                degreesOfFreedom = 1;
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return 2 * degreesOfFreedom;
    }

    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        // This applies the same floor of 1 as calculateMean, so a parameter of 0.5 gives a mean of
        // 1.
        double degreesOfFreedom = values[0];
        if (degreesOfFreedom < 1) {
            degreesOfFreedom = 1;
        }
        return degreesOfFreedom;
    }

    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        // With the floor applied, a parameter of 0.5 gives a variance of 2.
        double degreesOfFreedom = values[0];
        if (degreesOfFreedom < 1) {
            degreesOfFreedom = 1;
        }
        return 2 * degreesOfFreedom;
    }

}
