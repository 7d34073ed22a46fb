/*
 * Turns a chi-squared distribution into one probability per numeric state of a node, each state
 * getting the left-tail area at its upper bound minus the area at its lower bound. The static
 * ranges method works on a bare list of Range objects, scaling infinite bounds first. The factory
 * builds an instance whose calculateProbability evaluates the degrees-of-freedom expression
 * against parent values in a DataSet and adds each state's mass into singleColumnNPT. Both paths
 * share the private chiSquared helper and finish with a discontinuity and interpolation step
 * inherited from Function.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Holds a single expression, the degrees of freedom, which can refer to parent values because it
 * is evaluated per DataSet.
 */
public class ChiSquared extends Function {

    public static String displayName = "Chi Squared";

    public static String parameterDisplayNames[] = {"Degrees of Freedom"};

    /**
     * Returns one probability per range, in list order, with no parents involved.
     */
    public static double[] ChiSquared(List ranges,
                                      double degreesOfFreedom
                                     ) throws MinervaRangeException,
                                              NPTGeneratorException {

        double[] chiSquaredDistribution = new double[ranges.size()];

        for (int i = 0; i < chiSquaredDistribution.length; i++) {
            Range range = (Range) ranges.get(i);
            // Infinite bounds are scaled first because chiSquared hands the bounds straight to the
            // distribution function.
            range = (Range) MathsHelper.scaleInfinities(range);

            chiSquaredDistribution[i] = chiSquared(range,
                                                   degreesOfFreedom);
        }

        try {
            // Interpolation is given the original ranges list, not the scaled copies made above.
            chiSquaredDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,
                                                                                         chiSquaredDistribution);
            return chiSquaredDistribution;
        } catch (NPTGeneratorException e) {
            // Any failure from interpolation is rewrapped so callers see a single
            // NPTGeneratorException.
            throw new NPTGeneratorException(e);
        }
    }

    public static ChiSquared ChiSquared(ExtendedNode extendedNode,
                                        List parents,
                                        List functionParams
                                       ) throws NPTGeneratorException,
                                                InconsistentEvidenceException {

        // Only the first parameter is read; any further entries in functionParams are ignored.
        String degFreedom = (String) functionParams.get(0);

        String[] expressions = {degFreedom};

        return new ChiSquared(extendedNode,
                              parents,
                              expressions);
    }

    private ChiSquared(ExtendedNode extendedNode,
                       List parents,
                       String[] expressions
                      ) throws NPTGeneratorException,
                               InconsistentEvidenceException {

        super(extendedNode,
              parents,
              expressions,
              ChiSquared.displayName);
        // Sampling is switched off here.
        setForceSampling(false);

    }

    /**
     * Allocates probability according to the chi squared value for each state
     * of this node.
     * 
     * @param values
     * @throws NPTGeneratorException
     */
    @Override
    public void calculateProbability(DataSet values) throws NPTGeneratorException {

        // Evaluated on each call, so the degrees of freedom can differ for each parent combination
        // in values.
        double degreesOfFreedom = evaluateExpressionAsDouble(values,
                                                             0);

        List extendedStates = extendedFunctionNode.getExtendedStates();

        for (int i = 0; i < extendedStates.size(); i++) {

            ExtendedState es = (ExtendedState) extendedStates.get(i);

            Range range = es.getRange();

            double probabilityForValues = chiSquared(range,
                                                     degreesOfFreedom);

            // evaluation of the max values for this node
            setPossibleMaxOrMinVaule(probabilityForValues);

            // Added with += rather than assigned, so whatever the slot already holds is kept.
            singleColumnNPT[i] += probabilityForValues;
        }

        // Runs once, after every state has been filled.
        checkDiscontinuityAndInterpolate();
    }

    private static double chiSquared(Range range,
                                     double degreesOfFreedom
                                    ) {

        degreesOfFreedom = MathsHelper.checkNonZeroParameter(degreesOfFreedom);

        // Degrees of freedom below one are raised to one, so 0.5 is treated as 1.0.
        if (degreesOfFreedom < 1)
            degreesOfFreedom = 1.0;

        // Both calls give left-tail areas, and their difference is the mass between the two
        // bounds.
        double upperProbability = Probability.chiSquare(degreesOfFreedom,
                                                        range.getUpperBound());
        double lowerProbability = Probability.chiSquare(degreesOfFreedom,
                                                        range.getLowerBound());

        // if the Probability fails to calculate then it returns NaN, if this
        // occurs then we
        // set the probability to 0 or 1.
        if (Double.isNaN(upperProbability))
            upperProbability = 1.0;

        // A NaN upper area counts as the whole tail (1.0) while a NaN lower area counts as none
        // (0.0).
        if (Double.isNaN(lowerProbability))
            lowerProbability = 0.0;

        // A negative difference returns the upper area alone, so an upper of 0.2 and a lower of
        // 0.4 give 0.2 rather than -0.2.
        if ((upperProbability - lowerProbability) < 0.0)
            lowerProbability = 0.0;

        return (upperProbability - lowerProbability);

    }


    /**
     * Provides a string representation of this chi squared and it's expressions
     */
    @Override
    public String toString() {
        // A degrees-of-freedom expression of 3 prints as Chi Squared(3).
        return ChiSquared.displayName + "(" + expressions[0] + ")";
    }

    /**
     * Provides the display name for this chi squared.
     * 
     * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        return ChiSquared.displayName;
    }

    /**
     * Provides the parameter list for this chi squared.
     * 
     * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getParameterDisplayNames()
     */
    @Override
    public String[] getParameterDisplayNames() {
        return ChiSquared.parameterDisplayNames;
    }

}
