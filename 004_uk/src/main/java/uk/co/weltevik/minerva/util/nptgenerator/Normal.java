package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Represents a Normal probability distribution function
 */

public class Normal extends Function {
  public static String displayName = "Normal";

  public static String[] parameterDisplayNames = { "Mean", "Variance" };

  /**
   * Standard factory method
   * 
   * @param extendedNode
   * @param parents
   * @param functionParams
   * @return An instance of the Function with the specified parameters
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   */
  public static Normal Normal(ExtendedNode extendedNode, List parents,
      List functionParams) throws NPTGeneratorException,
      InconsistentEvidenceException {
    // retrieve the function parameters from the list
    String meanExp = (String) functionParams.get(0);
    String varianceExp = (String) functionParams.get(1);
    String[] expressions = { meanExp, varianceExp };
    return new Normal(extendedNode, parents, expressions);
  }

  /**
   * Returns a probability distribution for the Normal function based on the specified bounds
   * 
   * @param ranges
   * @param mean
   * @param variance
   * @return
   * @throws NPTGeneratorException
   */
  public static double[] Normal(List ranges, double mean, double variance)
      throws NPTGeneratorException {
    double[] normalDistribution = new double[ranges.size()];

    Range range = (Range) ranges.get(0);
    for (int i = 0; i < normalDistribution.length; i++) {
      range = (Range) ranges.get(i);

      double tempUpperBound = range.getUpperBound();
      double tempLowerBound = range.getLowerBound();

      if (currentFunctionNode.get() instanceof IntegerIntervalEN) {
        // Integer states are widened by one and the mean is shifted by half a unit. For example,
        // state [3, 3] with mean 3 integrates N(3.5, var) over [3, 4].
        tempUpperBound++;
        normalDistribution[i] = normal(tempLowerBound, tempUpperBound,
            mean + 0.5, variance);
      } else {
        normalDistribution[i] = normal(tempLowerBound, tempUpperBound, mean,
            variance);
      }

    }
    try {
      // These bound values are computed but never used; only the interpolation call below has an
      // effect.
      double tempUpperBound = range.getUpperBound();
      double tempLowerBound = range.getLowerBound();

      if (currentFunctionNode.get() instanceof IntegerIntervalEN) {
        tempUpperBound++;
      }

      normalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
          ranges, normalDistribution);
    } catch (NPTGeneratorException e) {
      throw new NPTGeneratorException(e);
    }
    return normalDistribution;
  }

  /**
   * Constructor which adds the relevant parameters to the possible instantiation variables (in order to account for scenarios where the discretisations of the parents change)
   * 
   * @param extendedNode
   * @param parents
   * @param expressions
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   */
  public Normal(ExtendedNode extendedNode, List parents, String[] expressions)
      throws NPTGeneratorException, InconsistentEvidenceException {
    super(extendedNode, parents, expressions, displayName);
    // Unlike the other distributions here, Normal requests sampling.
    setForceSampling(true);
  }

  /**
   * Calculates the probabilities based on the sum of Normal functions and adds the results to the single-column NPT (singleColumnNPT)
   * 
   * @throws NPTGeneratorException
   */
  public void calculateProbability(DataSet values) throws NPTGeneratorException {
    // Calculate the parameter value (a double, as it may be used for calculating probabilities)
    double mean = evaluateExpressionAsDouble(values, 0);
    // The second parameter is a variance, not a standard deviation, as Probability.normal expects.
    double variance = evaluateExpressionAsDouble(values, 1);

    List extendedStates = extendedFunctionNode.getExtendedStates();
    for (int i = 0; i < extendedStates.size(); i++) {
      ExtendedState es = (ExtendedState) extendedStates.get(i);

      Range range = (Range) es.getRange();

      double tempUpperBound = range.getUpperBound();
      double tempLowerBound = range.getLowerBound();

      double probabilityForValues = 0;

      // integer intervals: widen the upper bound and shift the mean by half a unit
      if (extendedFunctionNode instanceof IntegerIntervalEN) {
        tempUpperBound++;
        probabilityForValues = normal(tempLowerBound, tempUpperBound,
            mean + 0.5, variance);
      } else {
        probabilityForValues = normal(tempLowerBound, tempUpperBound, mean,
            variance);
      }

      setPossibleMaxOrMinVaule(probabilityForValues);

      singleColumnNPT[i] += probabilityForValues;
    }
    // check for zero values in the diagonal, and replace with interpolated value
    checkDiscontinuityAndInterpolate();
  }

  /**
   * Calculates the probability that occurs within a range
   * 
   * @param lowerBound
   * @param upperBound
   * @param mean
   * @param variance
   * @return
   */
  private static double normal(double lowerBound, double upperBound,
      double mean, double variance) {
    // A variance that is zero or negative gives zero mass to every state.
    if (variance <= 0)
      return 0;

    double upperProbability = Probability.normal(mean, variance, upperBound);
    double lowerProbability = Probability.normal(mean, variance, lowerBound);

    if (Double.isNaN(upperProbability)) {
      // A NaN CDF, as from infinite bounds, is read as 1 at the upper end and 0 at the lower end.
      // This lets open-ended states take the tail mass.
      upperProbability = 1;
    }

    if (Double.isNaN(lowerProbability)) {
      lowerProbability = 0;
    }

    double probability = (upperProbability - lowerProbability);
    // Setting lowerProbability here has no effect on the value returned; a negative difference is
    // still returned.
    if (upperProbability - lowerProbability < 0)
      lowerProbability = 0;
    return probability;
  }

  public String toString() {
    return displayName + "(" + expressions[0] + "," + expressions[1] + ")";
  }

  public String getDisplayName() {
    return displayName;
  }

  public String[] getParameterDisplayNames() {
    return parameterDisplayNames;
  }

}
