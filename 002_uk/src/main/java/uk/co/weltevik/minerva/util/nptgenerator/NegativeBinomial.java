package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Node probability table generator for a negative binomial over integer states, taking a number of
 * failures and a probability as its two parameters.
 */
public class NegativeBinomial extends Function {

    public static final String displayName = "NegativeBinomial";
    public static final String legacyDisplayName = "Negative Binomial";
    public static final String[] parameterDisplayNames;

    /**
     * Factory form used by the expression parser; only the first two entries of functionParams are
     * read, and any further entries are ignored.
     */
    public static NegativeBinomial NegativeBinomial(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        String tempString = (String) functionParams.get(0);
        String tempString2 = (String) functionParams.get(1);
        String[] tempArray = {tempString, tempString2};
        return new NegativeBinomial(extendedNode, parents, tempArray);
    }

    public NegativeBinomial(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, "NegativeBinomial");
        setForceSampling(false);
    }

    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {


            double n = this.evaluateExpressionAsDouble(values, 0);
            // Truncation toward zero, so a number of failures of 2.9 is used as 2.
            int intN = (int) n;


            double p = this.evaluateExpressionAsDouble(values, 1);

            List extendedStates = this.extendedFunctionNode.getExtendedStates();

            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range r = es.getRange();

                int lowerBound = (int) r.getLowerBound();
                int upperBound = (int) r.getUpperBound();

                //if LB < 0 then set LB = 0 (the negative binomial goes from 0 upwards)
                if (lowerBound < 0) {
                    lowerBound = 0;
                }
                // The lower bound is already clamped to 0 here, so only the upper bound can still
                // be negative below.
                double prob = negativeBinomial(lowerBound, upperBound, intN, p);


                //return 0 for a range between two negative numbers.
                if ((lowerBound <= 0 && upperBound < 0)) {
                    prob = 0;
                }

                //filter out prob values which correspond to when UB<0
                if (upperBound < 0) {
                    prob = 0;
                }
                // Every state is fed in so the running maximum or minimum covers the whole column.
                this.setPossibleMaxOrMinVaule(prob);

                // Adds rather than assigns, so the column accumulates across calls until it is
                // reset elsewhere.
                this.singleColumnNPT[i] += prob;
            }

        } catch (NPTGeneratorException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        this.checkDiscontinuityAndInterpolate();
    }


    public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
        double[] paramValue;

        try {

            double n = this.evaluateExpressionAsDouble(values, 0);
            double p = this.evaluateExpressionAsDouble(values, 1);
            paramValue = new double[]{n, p};
        } catch (Exception e) {
            // A null return signals that the parameters could not be evaluated.
            paramValue = null;
        }
        return paramValue;
    }

    /**
     * Returns the probability that a negative binomial distribution will generate a value
     * between lowerBound and upperBound.
     */
    public double computeForChildState(double lowerBound, double upperBound, double[] params, boolean isIntegerInterval) {
        // We know it needs to be an int here, but we still get given a double.
        int n = (int) params[0];
        double p = params[1];
        int lb = (int) lowerBound;
        int ub = (int) upperBound;
        double prob = negativeBinomial(lb, ub, n, p);

        //return 0 for a range between two negative numbers.
        if ((lb <= 0 && ub < 0)) {
            prob = 0;
        }
        //filter out prob values which correspond to when UB<0
        if (ub < 0) {
            prob = 0;
        }
        return prob;
    }

    /**
     * Returns P(lowerBound <= X <= upperBound) as the difference of two cumulative values, with X
     * counted from 0. For example, with bounds 2 and 5 it returns CDF(5) - CDF(1).
     */
    public static double negativeBinomial(int lowerBound, int upperBound, int n, double p) {

        // Both parameters pass through the helper checks before any bound test, so their checks
        // apply even when the result is 0.
        n = MathsHelper.checkPositiveParameter(n);
        p = MathsHelper.checkProbabilityParameter(p);

        double l, u;
        l = 0;
        // If the upper cumulative call throws ArithmeticException, u stays 1 and the result is 1 -
        // l.
        u = 1; //COLT default to 1 if calculations throw an exception below
        // if both bounds are negative, then report 0 here.
        if (lowerBound < 0 && upperBound < 0) {
            return 0;
        }

        if (lowerBound < 0) lowerBound = 0;
        if (upperBound < 0) {
            return 0;
        }

        // probabilities outside [0, 1] give 0
        if (p < 0) {
            return 0;
        }
        if (p > 1) {
            return 0;
        }

        try {
            u = Probability.negativeBinomial(upperBound, n, p);
        } catch (ArithmeticException e) {
        }


        // With a lower bound of 0 the whole lower tail is included, so l stays 0.
        if (lowerBound > 0) { // don't do if lowerBound is 0
            try {
                // The cumulative value is inclusive, so it is taken at lb - 1 to keep lb inside
                // the range.
                int tempLB = lowerBound - 1; // so that l actually corresponds to the correct lb
                l = Probability.negativeBinomial(tempLB, n, p);
            } catch (ArithmeticException e) {
            }
        }
        double result = u - l;


        return result;
    } // ~negativeBinomial

    /**
     * Builds a whole distribution over the given ranges without a node, then interpolates over
     * discontinuities.
     */
    public static double[] NegativeBinomial(List ranges, int n, double p) throws NPTGeneratorException {

        double[] negativebinomialDistribution = new double[ranges.size()];


        for (int i = 0; i < negativebinomialDistribution.length; i++) {
            Range r = (Range) ranges.get(i);
            int lb = (int) r.getLowerBound();
            int ub = (int) r.getUpperBound();
            negativebinomialDistribution[i] = negativeBinomial(lb, ub, n, p);
            // The static method already returns 0 for p outside [0, 1]; this sets the same 0 again
            // for every range.
            if (p < 0 || p > 1) {
                negativebinomialDistribution[i] = 0;
            }
        }

        try {
            negativebinomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, negativebinomialDistribution);
        } catch (NPTGeneratorException e) {
            throw new NPTGeneratorException(e);
        }


        return negativebinomialDistribution;
    }

    public String toString() {
        return "NegativeBinomial(" + expressions[0] + "," + expressions[1] + ")";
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
            //get this as an int cause you assume numFailures is int.
            double n = this.evaluateExpressionAsDouble(values, 0);
            int intN = (int) n;
            double p = this.evaluateExpressionAsDouble(values, 1);
            // p is clamped to [0, 1]; at p = 0 the division gives Infinity, or NaN when n is 0,
            // and at p = 1 the mean is 0. For example, n = 3 and p = 0.25 give 3 * 0.75 / 0.25 =
            // 9.
            if (p < 0)
                p = 0;
            if (p > 1)
                p = 1;
            mean = intN * (1 - p) / p;
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return mean;
    }

    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double variance = 0.0d;

        try {
            //get this as an int cause you assume numFailures is int.
            double n = this.evaluateExpressionAsDouble(values, 0);
            int intN = (int) n;
            double p = this.evaluateExpressionAsDouble(values, 1);
            if (p < 0)
                p = 0;
            if (p > 1)
                p = 1;
            // Same clamping as the mean. For example, n = 3 and p = 0.25 give 3 * 0.75 / 0.0625 =
            // 36.
            variance = intN * (1 - p) / Math.pow(p, 2);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return variance;
    }

    /**
     * Calculates the mean for the given distribution using values as it's parameters.
     */
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        double mean = 0.0d;

        double n = (double) values[0];
        //get this as an int cause you assume numFailures is int.
        int intN = (int) n;
        double p = (double) values[1];
        if (p < 0)
            p = 0;
        if (p > 1)
            p = 1;
        // Same formula and clamping as calculateMean, but taken from an already evaluated
        // parameter array.
        mean = intN * (1 - p) / p;
        return mean;
    }

    /**
     * Calculates the variance for the given distribution using values for its parameters.
     */
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        double variance = 0.0d;

        double n = (double) values[0];
        //get this as an int cause you assume numFailures is int.
        int intN = (int) n;
        double p = (double) values[1];
        if (p < 0)
            p = 0;
        if (p > 1)
            p = 1;
        variance = intN * (1 - p) / Math.pow(p, 2);
        return variance;
    }

    static {
        String[] tempArray = {"Number of Failures", "Probability of Failure"};
        parameterDisplayNames = tempArray;
    }
}
