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

/**
 * Beta subclass of Function
 */
public class BetaPert extends Function {
    // Properties ---------------------------------------------------------------------------------------------------

    public static String displayName = "BetaPert";
    public static String[] parameterDisplayNames = {"Mode", "Confidence", "Lower Bound", "Upper Bound"};

    // Static Methods -----------------------------------------------------------------------------------------------

    /**
     * Static method to create a beta distribution. Bounds are calculated in method and so need not be supplied.
     *
     * @param ranges
     * @param mode
     * @param confidence
     * @param xmin
     * @param xmax
     * @return an array of values to be populated into an NPT column
     * @throws NPTGeneratorException
     */
    public static double[] BetaPert(List ranges, double mode, double confidence, double xmin, double xmax) throws NPTGeneratorException {
        try {
            // Only the first range's lower bound and the last range's upper bound are read, so the
            // ranges are taken to be in ascending order; an empty list throws
            // IndexOutOfBoundsException here.
            double actualLower = MathsHelper.scaleInfinities((Range) ranges.get(0)).getLowerBound();
            double actualUpper = MathsHelper.scaleInfinities((Range) ranges.get((ranges.size() - 1))).getUpperBound();

            double[] betaDistribution = new double[ranges.size()];
            Range range;

            // PERT mean: the mode carries weight confidence and each bound weight 1. Example: xmin
            // 0, mode 2, xmax 10, confidence 4 gives m = (0 + 8 + 10) / 6 = 3.
            double m = (xmin + confidence * mode + xmax) / (confidence + 2.0);
            // Example continued: alpha = (3 - 0) * (4 - 0 - 10) / ((2 - 3) * 10) = 1.8. When mode
            // equals m the denominator is zero, which the check below handles.
            double alpha = (m - xmin) * (2.0 * mode - xmin - xmax) / ((mode - m) * (xmax - xmin));

            // symmetric case: the general formula divides by zero
            if (m == mode) {
                // Example: confidence 4 with a mode at the midpoint gives alpha = 3, and then beta
                // = alpha, because (xmax - m) equals (m - xmin).
                alpha = (confidence / 2.0) + 1;
            }
            // Example continued: beta = 1.8 * (10 - 3) / (3 - 0) = 4.2. If m equals xmin, this
            // divides by zero.
            double beta = alpha * (xmax - m) / (m - xmin);

            for (int i = 0; i < betaDistribution.length; i++) {
                range = (Range) ranges.get(i);

                // Every range is measured against the same user bounds xmin and xmax; ranges
                // outside them get 0 in beta().
                betaDistribution[i] = beta(range, alpha, beta, actualLower, actualUpper, xmin, xmax);
            }

            try {

                // Runs after every cell has been filled, because the interpolation reads
                // neighbouring cells.
                betaDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, betaDistribution);

                return betaDistribution;

            } catch (NPTGeneratorException e) {
                // The wrapped exception carries the original as its cause.
                throw new NPTGeneratorException(e);
            }
        } catch (MinervaRangeException mre) {
            throw new NPTGeneratorException(mre);
        }
    }

    /**
     * Factory method to initialise the class.
     *
     * @param extendedVariable
     * @param parents
     * @param functionParams
     * @return a BetaPert function populated with the supplied params
     * @throws NPTGeneratorException
     */
    public static BetaPert BetaPert(ExtendedNode extendedVariable, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {

        // if the supplied parameters need processing before being supplied to the constructor, do it here..........
        String mode = (String) functionParams.get(0);
        // Entries 0 and 1 are read outside the try, so a list with fewer than two entries throws
        // IndexOutOfBoundsException to the caller without the node-specific message.
        String confidence = (String) functionParams.get(1);

        String xMin = null;
        String xMax = null;

        try {
            // A list of only two entries lands in the IndexOutOfBoundsException handler below. A
            // null list would already have failed on the reads above.
            xMin = (String) functionParams.get(2);
            xMax = (String) functionParams.get(3);
        } catch (NullPointerException npe) {

            throw new NPTGeneratorException("The Beta Function specified on node \"" + extendedVariable.getName() + "\""
                    + ", is required to have a lower and upper bound defined on it. ");
        } catch (IndexOutOfBoundsException iobe) {

            throw new NPTGeneratorException("The Beta Function specified on node \"" + extendedVariable.getName() + "\""
                    + ", is required to have a lower and upper bound defined on it. ");
        }

        String[] expressions = {mode, confidence, xMin, xMax};
        return new BetaPert(extendedVariable, parents, expressions);
    }

    // Constructors -------------------------------------------------------------------------------------------------

    /**
     * @param extendedFunction
     * @param parents
     * @param expressions
     * @throws NPTGeneratorException
     */
    public BetaPert(ExtendedNode extendedFunction, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedFunction, parents, expressions, displayName);
        // The distribution is computed analytically from CDF differences rather than by sampling.
        this.setForceSampling(false);
    }

    // Public that have to be implemented --------------------------------------------------------------------

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
     */
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        double mode = 0, confidence = 0;

        try {
            mode = evaluateExpressionAsDouble(values, 0);

            confidence = evaluateExpressionAsDouble(values, 1);
            double xmin = evaluateExpressionAsDouble(values, 2);
            double xmax = evaluateExpressionAsDouble(values, 3);

            // This variant uses the moment form: mean m and variance ((xmax - xmin) / (confidence
            // + 2))^2, not the static factory's mode formula. Example: 0, 2, 10, confidence 4
            // gives m = 3, v = 100 / 36.
            double m = (xmin + confidence * mode + xmax) / (confidence + 2);
            double v = Math.pow(xmax - xmin, 2) / Math.pow(confidence + 2, 2);

            // Example continued: ((3 * 7) / 2.778 - 1) = 6.56, so alpha = 0.3 * 6.56 = 1.97 and
            // beta = 0.7 * 6.56 = 4.59. If xmax equals xmin, this produces NaN or an infinity, and
            // beta() treats such values as zero or returns NaN.
            double alpha = (m - xmin) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);
            double beta = (xmax - m) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);

            // Integer nodes widen the upper bound by one so that the top integer state keeps its
            // probability mass. The alpha and beta values above already used the unwidened bound.
            if (this.extendedFunctionNode instanceof IntegerIntervalEN)
                xmax++;

            List extendedStates = this.extendedFunctionNode.getExtendedStates();
            // want upper and lower to be the same as the node's range
            ContinuousEN cen_temp = (ContinuousEN) this.extendedFunctionNode;
            double actualLower = cen_temp.getFirstBound();
            double actualUpper = cen_temp.getLastBound();

            for (int i = 0; i < extendedStates.size(); i++) {  // for each extended state i.e. bar on the nPT

                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();

                double probabilityForValues = beta(range, alpha, beta, actualLower, actualUpper, xmin, xmax);
                setPossibleMaxOrMinVaule(probabilityForValues);

                // Adds to the column rather than overwriting it, so this call accumulates into
                // whatever the cell already holds.
                singleColumnNPT[i] += probabilityForValues;
            }

            checkDiscontinuityAndInterpolate();

        } catch (Exception e) {
            // Failures are logged and then rethrown as NPTGeneratorException.
            e.printStackTrace(Logger.err());
            throw new NPTGeneratorException(e);
        }

    }


    /**
     * Returns the beta mass that falls in targetRange after clipping it to [userEnteredMin,
     * userEnteredMax]. The startOfNodeRange and endOfNodeRange arguments are not read.
     */
    private static double beta(Range targetRange, double alpha, double beta, double startOfNodeRange, double endOfNodeRange, double userEnteredMin, double userEnteredMax) throws MinervaRangeException {
        double lower = userEnteredMin;
        double upper = userEnteredMax;

        // Non-positive or very large shape parameters give 0 instead of calling the library, so
        // degenerate parameters produce an all-zero column.
        if ((alpha <= 0) || (beta <= 0) || (alpha >= 1E11) || (beta >= 1E11))
            return 0.0;

        // trim range so that it lies completely within the node's range
        targetRange = MathsHelper.scaleInfinities(targetRange);
        double upperB = targetRange.getUpperBound();
        double lowerB = targetRange.getLowerBound();

        // check there is some overlap between target range and range specified on expression
        if ((lower > upperB) || (upper < lowerB)) {  // ie ranges don't overlap
            return 0.0;
        } else {
            // Clips only the bound that falls inside the range; a range that wholly contains the
            // user interval is cut at both ends.
            if ((lower >= lowerB) && (lower < upperB))
                lowerB = lower;
            if ((upper > lowerB) && (upper <= upperB))
                upperB = upper;
        }

        // Maps the clipped interval onto [0,1] relative to the user bounds, because the beta CDF
        // is defined on the unit interval.
        double[] rr = MathsHelper.normaliseRange(userEnteredMin, userEnteredMax, lowerB, upperB);

        double prob1 = Probability.beta(alpha, beta, rr[1]);
        double prob2 = Probability.beta(alpha, beta, rr[0]);

        // A NaN CDF value is counted as zero mass, not propagated.
        if (Double.isNaN(prob1))
            prob1 = 0.0;
        if (Double.isNaN(prob2))
            prob2 = 0.0;

        // Guards against a negative difference from rounding or unordered bounds by dropping the
        // lower term.
        if ((prob1 - prob2) < 0) {
            prob2 = 0;
        }

        return prob1 - prob2;
    }

    /**
     * Method that returns a String representation of the function and it's parameters.
     */
    public String toString() {
        // Always indexes four expressions; the factory builds exactly four.
        return displayName + "(" + expressions[0] + "," + expressions[1] + "," + expressions[2] + "," + expressions[3] + ")";
    }

    /**
     * Method that returns the display name of the function.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Method that returns a String array of parameter display names.
     */
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * Method to set the lower and upper bounds of the distribution.
     */
    public double[] setBounds(DataSet values) throws NPTGeneratorException {

        try {
            double lower = evaluateExpressionAsDouble(values, 2);
            double upper = evaluateExpressionAsDouble(values, 3);
            bounds[0] = lower;
            bounds[1] = upper;

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return bounds;
    }


    /**
     * Method to retrieve the bounds.
     */
    public double[] getBounds() {
        return bounds;
    }


    // Public that may need overriding ------------------------------------------------------------------------------

    /**
     * Method to return the mean.
     */
    public double calculateMean(DataSet values) throws NPTGeneratorException {
        double meanResult = 0.0;
        try {
            double mode = evaluateExpressionAsDouble(values, 0);
            double confidence = evaluateExpressionAsDouble(values, 1);
            double xmin = evaluateExpressionAsDouble(values, 2);
            double xmax = evaluateExpressionAsDouble(values, 3);

            double m = (xmin + confidence * mode + xmax) / (confidence + 2);
            double v = Math.pow(xmax - xmin, 2) / Math.pow(confidence + 2, 2);

            double alpha = (m - xmin) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);
            double beta = (xmax - m) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);

            // Returns NaN when the parameters give no valid beta shape.
            if (alpha <= 0 || beta <= 0) {
                return Double.NaN;
            }

            double alphabeta = alpha + beta;
            // The mean is on the unit interval and is not rescaled to [xmin, xmax], unlike
            // calculateMeanFromParameter.
            meanResult = alpha / alphabeta;

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return meanResult;

    }

    /**
     * Method to return the variance.
     */
    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double varianceResult = 0.0;
        try {
            double mode = evaluateExpressionAsDouble(values, 0);
            double confidence = evaluateExpressionAsDouble(values, 1);
            double xmin = evaluateExpressionAsDouble(values, 2);
            double xmax = evaluateExpressionAsDouble(values, 3);

            double m = (xmin + confidence * mode + xmax) / (confidence + 2);
            double v = Math.pow(xmax - xmin, 2) / Math.pow(confidence + 2, 2);

            double alpha = (m - xmin) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);
            double beta = (xmax - m) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);

            if (alpha <= 0 || beta <= 0) {
                return Double.NaN;
            }

            double alphabeta = alpha + beta;
            double alphabetaMultiply = alpha * beta;

            // The variance is on the unit interval. calculateVarianceFromParameter multiplies by
            // (xmax - xmin)^2.
            varianceResult = alphabetaMultiply / (Math.pow(alphabeta, 2) * (alphabeta + 1));

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return varianceResult;

    }

    /**
     * Method to return the mean of a set of distributions defined with specific parameter values.
     */
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        double mode = values[0];
        double confidence = values[1];
        double xmin = values[2];
        double xmax = values[3];

        double m = (xmin + confidence * mode + xmax) / (confidence + 2);
        double v = Math.pow(xmax - xmin, 2) / Math.pow(confidence + 2, 2);

        double alpha = (m - xmin) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);
        double beta = (xmax - m) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);

        // Rescaled to the user range. Example: alpha 1.97, beta 4.59, bounds 0 to 10 gives about
        // 3.0, matching m.
        double meanResult = alpha / (alpha + beta) * (xmax - xmin) + xmin;
        return (meanResult);
    }

    /**
     * Method to return the variance of a set of distributions defined with specific parameter values.
     */
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        double mode = values[0];
        double confidence = values[1];
        double xmin = values[2];
        double xmax = values[3];

        double m = (xmin + confidence * mode + xmax) / (confidence + 2);
        double v = Math.pow(xmax - xmin, 2) / Math.pow(confidence + 2, 2);

        double alpha = (m - xmin) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);
        double beta = (xmax - m) / (xmax - xmin) * ((m - xmin) * (xmax - m) / v - 1);

        double alphabeta = alpha + beta;
        double alphabetaMulti = alpha * beta * Math.pow(xmax - xmin, 2);

        return (alphabetaMulti / (Math.pow(alphabeta, 2) * (alphabeta + 1)));

    }

}
