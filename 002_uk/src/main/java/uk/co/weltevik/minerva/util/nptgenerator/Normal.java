/*
 * Builds per-state probabilities for a node whose values follow a Normal distribution with a mean
 * and a variance, each state's mass being the difference of the cumulative normal at its bounds,
 * computed by the shared normal helper. The instance path evaluates the two parameter expressions
 * against a DataSet, adds each state's mass into singleColumnNPT and then calls
 * checkDiscontinuityAndInterpolate, while the static Normal(ranges, ...) fills a new array from
 * the given ranges. For integer-interval nodes both paths widen the upper bound by one and shift
 * the mean by a half.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

public class Normal extends Function {

    public static final String displayName = "Normal";
    public static final String[] parameterDisplayNames;

    /**
     * Expects at least two strings in functionParams: index 0 is the mean expression and index 1
     * the variance expression, and any further entries are ignored.
     */
    public static Normal Normal(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        String tempString = (String) functionParams.get(0);
        String tempString2 = (String) functionParams.get(1);

        String[] tempArray = {tempString, tempString2};
        return new Normal(extendedNode, parents, tempArray);
    }

    /**
     * The ranges list must not be empty, because its first element is read before the loop; a
     * variance of zero or less gives 0 for every range, and the integer-interval test reads the
     * node from Function.currentFunctionNode rather than from an argument.
     */
    public static double[] Normal(List ranges,
                                  double mean, double variance) throws NPTGeneratorException {

        double[] normalDistribution = new double[ranges.size()];


        Range r = (Range) ranges.get(0); // may get reset below, but needs to be defined here

        for (int i = 0; i < normalDistribution.length; i++) {
            r = (Range) ranges.get(i);
            double ub = r.getUpperBound();
            double lb = r.getLowerBound();

            if (variance <= 0) {
                normalDistribution[i] = 0;
            } else {

                // For integer states, raising the mean by 0.5 and integrating over [lb, ub + 1] is
                // the same as integrating the unshifted curve over [lb - 0.5, ub + 0.5]; for
                // example the single state 3 with mean 2.5 becomes [3, 4] under mean 3.0, which is
                // the mass of [2.5, 3.5], and a single-value state no longer hits the lb == ub
                // rule in normal.
                if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
                    ub += 1.0D;
                    normalDistribution[i] = normal(lb, ub, mean + 0.5D, variance);
                } else {
                    normalDistribution[i] = normal(lb, ub, mean, variance);
                }

            } // variance<=0

        } // i

        try {
            double ub = r.getUpperBound();
            double lb = r.getLowerBound();

            if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
                ub += 1.0D;
            }
            // Any NPTGeneratorException raised by the interpolation is rethrown wrapped in a new
            // NPTGeneratorException.
            normalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, normalDistribution);
        } catch (NPTGeneratorException e) {
            throw new NPTGeneratorException(e);
        }

        return normalDistribution;
    }

    public Normal(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, "Normal");
        this.setForceSampling(true);
    }

    /**
     * Any exception raised while evaluating, including an NPTGeneratorException, is printed and
     * swallowed, which leaves the states not yet reached unchanged;
     * checkDiscontinuityAndInterpolate still runs afterwards.
     */
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {


            double mean = this.evaluateExpressionAsDouble(values, 0);
            double variance = this.evaluateExpressionAsDouble(values, 1);

            List extendedStates = this.extendedFunctionNode.getExtendedStates();


            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range r = es.getRange();

                double ub = r.getUpperBound();
                double lb = r.getLowerBound();

                double prob = 0.0d;

                // Unlike the static path, this path does not test for a variance of zero or less;
                // normal itself returns 0 in that case.
                if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
                    ub += 1.0D;
                    prob = this.normal(lb, ub, mean + 0.5D, variance);
                } else {
                    prob = this.normal(lb, ub, mean, variance);
                }
                this.setPossibleMaxOrMinVaule(prob);

                // The mass is added rather than assigned, so index i must match the order of
                // getExtendedStates, and any earlier contents of singleColumnNPT are kept.
                this.singleColumnNPT[i] += prob;

            }

        } catch (Exception e) {
            e.printStackTrace(Logger.err());

        }
        this.checkDiscontinuityAndInterpolate();
    }


    /**
     * Returns {mean, variance} in expression order, the layout that computeForChildState and the
     * FromParameter methods read, or null when either expression fails to evaluate.
     */
    public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
        double[] paramValue;

        try {

            double mean = this.evaluateExpressionAsDouble(values, 0);
            double variance = this.evaluateExpressionAsDouble(values, 1);

            paramValue = new double[]{mean, variance};
        } catch (Exception e) {
            paramValue = null;
        }
        return paramValue;
    }

    /**
     * Returns the probability that a normal distribution will generate a value between lowerBound and upperBound.
     */
    public double computeForChildState(double lowerBound, double upperBound, double[] params, boolean isIntegerInterval) {
        double mean = params[0];
        double variance = params[1];

        if (isIntegerInterval)
            return normal(lowerBound, upperBound + 1D, mean + 0.5D, variance);
        else
            return normal(lowerBound, upperBound, mean, variance);
    }

    /**
     * Shared by all three probability paths: it returns 0 for a variance of zero or less and for a
     * zero-width interval, and otherwise the difference of the COLT cumulative normal at ub and at
     * lb.
     */
    static double normal(double lb, double ub, double mean, double variance) {
        if (variance <= 0)
            return 0.0D;

        // catch extreme cases
	    if( lb == ub ) return 0d ;


        double distUb = Probability.normal(mean, variance, ub);
        double distLb = Probability.normal(mean, variance, lb);

        // A NaN cumulative value is treated as the whole tail, which is 1 at the upper bound and 0
        // at the lower bound.
        if (Double.isNaN(distUb)) distUb = 1d;
        if (Double.isNaN(distLb)) distLb = 0d;

        double out = distUb - distLb;
        if ((distUb - distLb) < 0d) distLb = 0d;

        return out;

    } // ~normal


    public String toString() {
        return "Normal(" + expressions[0] + "," + expressions[1] + ")";
    }


    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }


    public double calculateMean(DataSet values) throws NPTGeneratorException {
        double mean = 0.0d;
        try {
            mean = this.evaluateExpressionAsDouble(values, 0);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return mean;
    }

    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double variance = 0.0d;

        try {
            // A negative variance is reported as NaN rather than clamped, while an evaluation
            // error leaves the result at 0.
            variance = this.evaluateExpressionAsDouble(values, 1);

            if (variance < 0) {
                variance = Double.NaN;
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return variance;
    }

    /**
     * Calculates the mean for the given distribution using the given value as its parameter.
     */
    public double calculateMeanFromParameter(double[] value) throws NPTGeneratorException {
        return value[0];
    }

    /**
     * Calculates the variance for the given distribution using this value for its parameters.
     */
    public double calculateVarianceFromParameter(double[] value) throws NPTGeneratorException {
        return value[1];
    }

    static {
        // Names the parameters in the order of expressions 0 and 1, the same order that toString
        // and the evaluate calls use.
        String[] tempArray2 = {"Mean", "Variance"};
        parameterDisplayNames = tempArray2;
    }
}
