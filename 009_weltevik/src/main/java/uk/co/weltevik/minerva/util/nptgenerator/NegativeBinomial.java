package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * This class represents the Negative Binomial distribution function for Node Probability Table generation in Minerva.
 */
public class NegativeBinomial extends Function {

    /**
     * String display name .
     */
    public static String displayName = "Negative Binomial";
    /**
     * String parameter names array.
     */
    public static String[] parameterDisplayNames = new String[]{"Number of Failures", "Probability of Failure"};

    /**
     *
     * @param extendedNode
     * @param parents
     * @param functionParams
     * @return a new instance
     * @throws NPTGeneratorException
     * @throws InconsistentEvidenceException
     */
    public static NegativeBinomial NegativeBinomial(ExtendedNode extendedNode,
            List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        // Both parameters are expression strings, evaluated later against parent values: index 0
        // is the count and index 1 is the probability.
        String n = (String) functionParams.get(0);
        String p = (String) functionParams.get(1);
        String[] expressions = {n, p};
        return new NegativeBinomial(extendedNode, parents, expressions);
    }

    /**
     *
     * NegativeBinomial constructor.
     *
     * @param extendedNode
     * @param parents
     * @param expressions
     * @throws NPTGeneratorException
     * @throws InconsistentEvidenceException
     */
    public NegativeBinomial(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
        setForceSampling(false);
    }

    /**
     * CalculateProbability method overridden.
     * <p>
     * Calculates the probability of a the function occuring in a given range and populates the
     * NPT (defined in Function class) with the result.
     * </p>
     * @param values the conditional values sent from the NPT Generator
     * @exception NPTGeneratorException
     */
    @Override
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
            double n = evaluateExpressionAsDouble(values, 0);
            // The count is cut toward zero, so 2.7 becomes 2.
            int intN = (int) n;
            double p = evaluateExpressionAsDouble(values, 1);

            // Get list of states
            List extendedStates = extendedFunctionNode.getExtendedStates();

            // Work out probability for each state.
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();
                // State bounds are cut to integers. For example, a range of 1.5 to 3.9 covers the
                // counts 1 to 3.
                int lower = (int) range.getLowerBound();
                int upper = (int) range.getUpperBound();
                if (lower < 0) {
                    lower = 0;
                }
                double probabilityForValues
                        = negativeBinomial(lower, upper, intN, p);

                if ((lower <= 0) && (upper < 0)) {
                    probabilityForValues = 0.0;
                }
                if (upper < 0) {
                    probabilityForValues = 0.0;
                }
                setPossibleMaxOrMinVaule(probabilityForValues);
                // This adds to the column rather than assigning it, so the column must be reset
                // before it is filled for each parent combination.
                singleColumnNPT[i] += probabilityForValues;
            }
        } catch (Exception e) {
            // An evaluation failure is only printed, so the states it did not reach keep their
            // earlier values.
            e.printStackTrace(Environment.err());
        }
        checkDiscontinuityAndInterpolate();
    }

    /**
     * Calculates the negativeBinomial range probability.
     * <p>
     * <em>cern.jet.stat.Probability</em> is called.
     * The probability of the range is the cumulative probability at the upper
     * bound minus the cumulative probability at the lower bound minus 1.
     * A negative lower bound is treated as 0; a negative upper bound or a
     * probability outside [0, 1] gives zero probability.</p>
     * 
     * @param lower the lower range value (integer)
     * @param upper the upper range value (integer)
     * @param n number of failures
     * @param p probability of failure
     * @return a double value of the probability of the value or interval.
     */
    public static double negativeBinomial(int lower, int upper, int n, double p) {

        // Parameters are clamped before the range checks; the p check below works on the clamped
        // value.
        n = MathsHelper.checkPositiveParameter(n);
        p = MathsHelper.checkProbabilityParameter(p);

        double lowerProbability = 0.0;
        double upperProbability = 1.0;

        if ((lower < 0) && (upper < 0)) {
            return 0.0;
        }
        if (lower < 0) {
            lower = 0;
        }
        if (upper < 0) {
            return 0.0;
        }
        if ((p < 0.0) || (p > 1.0)) {
            return 0.0;
        }

        // Get the upper probability
        try {
            // If the library throws, upperProbability stays at 1.0, which treats the upper bound
            // as covering all remaining mass.
            upperProbability = Probability.negativeBinomial(upper, n, p);
        } catch (ArithmeticException e) {
        }
        // Get the lower probability
        if (lower > 0) {
            try {
                // The lower bound is included in the range. For example, with lower 2 and upper 4
                // the result is CDF(4) minus CDF(1), which covers P(2), P(3) and P(4).
                int tempLower = lower - 1;
                lowerProbability = Probability.negativeBinomial(tempLower, n, p);
            } catch (ArithmeticException e) {
            }
        }

        // When lower is 0, lowerProbability stays 0, so the result is the full CDF up to the upper
        // bound.
        return (upperProbability - lowerProbability);
    }

    /**
     * Will calculate a negativebinomial distribution fit for the provided
     * parameters.
     * <p>
     * Static counterpart of calculateProbability that works directly on a
     * list of ranges.
     * </p>
     * @param	ranges A List of Range objects
     * @param	n number of failures
     * @param	p probability of failure
     * @return The negativebinomial probabilities corresponding to the NPT
     * @exception NPTGeneratorException
     */
    public static double[] NegativeBinomial(List ranges, int n, double p) throws NPTGeneratorException {

        double[] negativebinomialDistribution = new double[ranges.size()];

        // Work out probability for each possible point/interval state.
        for (int i = 0; i < negativebinomialDistribution.length; i++) {
            Range range = (Range) ranges.get(i);
            int lower = (int) range.getLowerBound();
            int upper = (int) range.getUpperBound();

            negativebinomialDistribution[i] = negativeBinomial(lower, upper, n, p);
            if ((p < 0.0) || (p > 1.0)) {
                negativebinomialDistribution[i] = 0.0;
            }
        }
        try {
            //Sudden spikes in the table must be countered in interpolation 
            negativebinomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, negativebinomialDistribution);
        } catch (NPTGeneratorException e) {
            throw new NPTGeneratorException(e);
        }
        return negativebinomialDistribution;
    }

    /**
     * @return a string representation of the NegativeBinomial function.
     */
    @Override
    public String toString() {
        return displayName + "(" + expressions[0] + "," + expressions[1] + ")";
    }

    /**
     * @return the name of the NegativeBinomial function.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the parameter names for the NegativeBinomial function.
     */
    @Override
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * Calculates the mean of the NegativeBinomial function for given parameters.
     *
     * @param values A datapoint set from the conditional nodes.
     * @return the mean statistic.
     */
    @Override
    public double calculateMean(DataSet values) throws NPTGeneratorException {
        double mean = 0.0;
        try {
            double n = evaluateExpressionAsDouble(values, 0);
            int intN = (int) n;
            double p = evaluateExpressionAsDouble(values, 1);
            if (p < 0.0) {
                p = 0.0;
            }
            if (p > 1.0) {
                p = 1.0;
            }
            // With p clamped to 0, the denominator is zero and the result is infinite.
            mean = ((1 - p) * intN) / p;
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return mean;
    }

    /**
     * Calculates the variance of the NegativeBinomial function for given parameters
     *
     * @param values A datapoint set from the conditional nodes.
     * @return the variance statistic.
     */
    @Override
    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double variance = 0.0;
        try {
            double n = evaluateExpressionAsDouble(values, 0);
            int intN = (int) n;
            double p = evaluateExpressionAsDouble(values, 1);
            if (p < 0.0) {
                p = 0.0;
            }
            if (p > 1.0) {
                p = 1.0;
            }
            variance = ((1 - p) * intN) / Math.pow(p, 2.0);
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return variance;
    }

    /**
     * Calculates the mean of the NegativeBinomial function for a given n and p parameter.
     *
     * @param	values A double array of function parameters.
     * @return the mean statistic.
     */
    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        double n = values[0];
        double p = values[1];
        int intN = (int) n;
        if (p < 0.0) {
            p = 0.0;
        }
        if (p > 1.0) {
            p = 1.0;
        }
        // This formula is the same as the one in calculateMean, so the two methods give
        // the same value for the same n and p. With p at 0 the result is infinite.
        return ((1 - p) * intN) / p;
    }

    /**
     * Calculates the variance of the NegativeBinomial function for a given n and p parameter.
     *
     * @param	values A double array of function parameters.
     * @return the variance statistic.
     */
    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        double n = values[0];
        double p = values[1];
        int intN = (int) n;
        if (p < 0.0) {
            p = 0.0;
        }
        if (p > 1.0) {
            p = 1.0;
        }
        // With p clamped to 0, this divides by zero and gives infinity or NaN.
        return ((1 - p) * intN) / Math.pow(p, 2.0);
    }
}
