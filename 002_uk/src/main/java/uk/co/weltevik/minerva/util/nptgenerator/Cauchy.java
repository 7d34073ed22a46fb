/*
 * Turns a Cauchy distribution with a location and a scale into a discrete probability table over a
 * node's state ranges. Each state's mass is the Cauchy CDF, 0.5 + atan((x - loc) / s) / π, at the
 * range's upper bound minus the CDF at its lower bound. The static Cauchy(List, double, double)
 * fills a fresh array from plain ranges. calculateProbability instead evaluates the two parameter
 * expressions for one set of parent values, adds the masses into the inherited singleColumnNPT,
 * and then runs the inherited discontinuity check.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

public class Cauchy extends Function {

    public final static String displayName = "Cauchy";

    /**
     * The order matches the expression indices: index 0 is the location and index 1 is the scale.
     */
    public static final String[] parameterDisplayNames = new String[]{"Location", "Scale"};

    // --- static methods ---

    public static double[] Cauchy(List ranges, double loc, double s) throws NPTGeneratorException {
        // Each entry holds the mass of the range at the same index. The list must hold Range
        // objects, or the cast fails.
        double[] cauchyDistribution = new double[ranges.size()];
        for (int i = 0; i < cauchyDistribution.length; i++) {
            Range range = (Range) ranges.get(i);
            cauchyDistribution[i] = cauchy(range, loc, s);
        }
        try {
            // The raw masses go through the inherited interpolation step, and its result replaces
            // the array. A failure there is rewrapped in a new NPTGeneratorException.
            cauchyDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, cauchyDistribution);
        } catch (NPTGeneratorException e) {
            throw new NPTGeneratorException(e);
        }
        return cauchyDistribution;
    }

    public static Cauchy Cauchy(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        // functionParams holds expression strings, location first and scale second. A list with
        // fewer than two entries throws IndexOutOfBoundsException.
        String loc = (String) functionParams.get(0);
        String s = (String) functionParams.get(1);
        
        String[] expressions = {loc, s};
        return new Cauchy(extendedNode, parents, expressions);
    }

    public Cauchy(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, "Cauchy");
        setForceSampling(false);
    }

    public void calculateProbability(DataSet ds) throws NPTGeneratorException {
        try {
            // Any evaluation failure is only logged. States filled before the failure keep their
            // added values, and checkDiscontinuityAndInterpolate still runs because it sits
            // outside the try.
            double loc = evaluateExpressionAsDouble(ds, 0);
            double s = evaluateExpressionAsDouble(ds, 1);
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();
                double probabilityForValues = cauchy(range, loc, s);
                setPossibleMaxOrMinVaule(probabilityForValues);
                // The mass is added to the existing entry rather than assigned to it.
                singleColumnNPT[i] += probabilityForValues;
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        checkDiscontinuityAndInterpolate();
    }

    @Override
    public double[] evaluateParams(DataSet ds) throws NPTGeneratorException {
        try {
            return new double[]{
                evaluateExpressionAsDouble(ds, 0),
                evaluateExpressionAsDouble(ds, 1)
            };
        } catch (Exception e) {
            // A failed evaluation returns null instead of throwing. computeForChildState indexes
            // params directly, so it needs a non-null array.
            return null;
        }
    }

    @Override
    public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
        double loc = params[0];
        double s = params[1];
        // Any scale below 1e-38, including zero and negative scales, gives zero mass for the state
        // instead of dividing by the scale.
        if (s < 1e-38) {
            return 0d;
        }
        // For example, with loc 0 and s 1, bounds -1 and 1 give CDFs 0.25 and 0.75, so the state's
        // mass is 0.5.
        double upper = getCauchyCDF(ub, loc, s);
        double lower = getCauchyCDF(lb, loc, s);
        // A NaN CDF, as when a bound and the location are the same infinity, is taken as 1 for the
        // upper end and 0 for the lower end.
        if (Double.isNaN(upper)) {
            upper = 1.0;
        }
        if (Double.isNaN(lower)) {
            lower = 0d;
        }
        return upper - lower;
    }

    /**
     * Computes the same CDF difference as computeForChildState, but reads the bounds from a Range
     * and clamps negative results to zero. Both the static table builder and calculateProbability
     * use it.
     */
    private static double cauchy(Range range, double loc, double s) {
        if (s < 1e-38) {
            return 0d;
        }
        double upperProbability = getCauchyCDF(range.getUpperBound(), loc, s);
        double lowerProbability = getCauchyCDF(range.getLowerBound(), loc, s);
        if (Double.isNaN(upperProbability)) {
            upperProbability = 1.0;
        }
        if (Double.isNaN(lowerProbability)) {
            lowerProbability = 0d;
        }
        // Reversed or odd bounds could give a negative difference. It is clamped, so the
        // result is zero rather than negative.
        if ((upperProbability - lowerProbability) < 0) {
            lowerProbability = upperProbability;	// this is to prevent negative probabilities
        }
        return upperProbability - lowerProbability;

    }

    private static double getCauchyCDF(double x, double loc, double s) {
        // atan maps the standardised distance into (-π/2, π/2), so the result lies in [0, 1]. When
        // x equals loc the result is exactly 0.5.
        return 0.5 + Math.atan((x - loc) / s) / Math.PI;
    }

    @Override
    public String toString() {
        return "Cauchy(" + expressions[0] + "," + expressions[1] + ")";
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
        // The location falls back to 0 when its expression fails, because the exception is only
        // logged.
        double loc = 0;
        try {
            loc = evaluateExpressionAsDouble(ds, 0);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return loc;
    }

    @Override
    public double calculateVariance(DataSet ds) throws NPTGeneratorException {
        // Returns the square of the scale, or 0 when the scale expression fails to evaluate.
        double s = 0;
        try {
            s = evaluateExpressionAsDouble(ds, 1);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return s * s;
    }

    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        // values uses the same order as evaluateParams: location at index 0 and scale at index 1.
        return values[0];
    }

    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        double s = values[1];
        return s * s;
    }

}
