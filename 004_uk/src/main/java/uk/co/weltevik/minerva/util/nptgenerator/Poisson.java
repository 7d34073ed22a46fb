package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Represents a Poisson probability distribution function
 */
public class Poisson extends Function {
  public static String displayName = "Poisson";

  public static String[] parameterDisplayNames = { "Mean" };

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
  public static Poisson Poisson(ExtendedNode extendedNode, List parents,
      List functionParams) throws NPTGeneratorException,
      InconsistentEvidenceException {
    // retrieve the function parameters from the list
    String mean = (String) functionParams.get(0);

    String[] expressions = { mean };
    return new Poisson(extendedNode, parents, expressions);
  }

  /**
   * Private constructor which adds the relevant parameters to the possible instantiation variables (in order to account for scenarios where the discretisations of the parents change)
   * 
   * @param extendedNode
   * @param parents
   * @param expressions
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   */
  private Poisson(ExtendedNode extendedNode, List parents, String[] expressions)
      throws NPTGeneratorException, InconsistentEvidenceException {
    super(extendedNode, parents, expressions, displayName);

    // Poisson mass is computed exactly from CDF differences, so sampling is off.
    setForceSampling(false);
  }

  /**
   * Calculates the probabilities based on the sum of Poisson functions and adds the results to the single-column NPT (singleColumnNPT)
   * 
   * @throws NPTGeneratorException
   */
  public void calculateProbability(DataSet values) throws NPTGeneratorException {
    // Calculate the parameter value (a double, as it may be used for calculating probabilities)
    double mean = evaluateExpressionAsDouble(values, 0);
    List extendedStates = extendedFunctionNode.getExtendedStates();
    for (int i = 0; i < extendedStates.size(); i++) {
      ExtendedState es = (ExtendedState) extendedStates.get(i);

      Range range = (Range) es.getRange();
      // Bounds are truncated to int, so fractional state edges round toward zero.
      int lower = (int) range.getLowerBound();
      int upper = (int) range.getUpperBound();

      double probabilityForValues = poisson(lower, upper, mean);

      setPossibleMaxOrMinVaule(probabilityForValues);

      singleColumnNPT[i] += probabilityForValues;

    }
    // check for zero values in the diagonal, and replace with interpolated value
    checkDiscontinuityAndInterpolate();
  }

  /**
   * Calculates the probability that occurs within a range
   * 
   * @param lower
   * @param upper
   * @param mean
   * @return
   */
  private static double poisson(int lower, int upper, double mean) {
    // both bounds negative: no probability mass
    if (lower < 0 && upper < 0)
      return 0;

    // deal with negative input
    if (lower < 0)
      lower = 0;
    // A negative mean gives zero mass everywhere.
    if (mean < 0)
      return 0;
    if (upper < 0)
      return 0;

    double upperProbability = 0;

    try {
      // On an exception the stack trace is printed and upperProbability stays 0. The state can
      // then come out with a negative value.
      upperProbability = Probability.poisson(upper, mean);
    } catch (Exception e) {
      e.printStackTrace();
    }
    double lowerProbability = 0;
    try {
      // For example, state [2, 5] gives F(5) - F(1). A lower bound of 0 subtracts nothing.
      if (lower > 0)
        lowerProbability = Probability.poisson(lower - 1, mean);
    } catch (IllegalArgumentException iae) {
      iae.printStackTrace();
    }

    if (Double.isNaN(lowerProbability)) {
      lowerProbability = 0;
    }
    return upperProbability - lowerProbability;

  }

  /**
   * Returns a probability distribution for the Poisson function based on the specified bounds
   * 
   * @param ranges
   * @param mean
   * @return
   * @throws NPTGeneratorException
   */
  public static double[] Poisson(List ranges, double mean)
      throws NPTGeneratorException {

    double[] poissonDistribution = new double[ranges.size()];
    for (int i = 0; i < poissonDistribution.length; i++) {
      Range range = (Range) ranges.get(i);

      int lower = (int) range.getLowerBound();
      int upper = (int) range.getUpperBound();

      poissonDistribution[i] = poisson(lower, upper, mean);
    }

    try {
      poissonDistribution = Function
          .checkDiscontinuityAndInterpolateNoContinuousParents(ranges,
              poissonDistribution);
    } catch (NPTGeneratorException e) {
      throw new NPTGeneratorException(e);
    }
    return poissonDistribution;

  }

  public String toString() {
    return displayName + "(" + expressions[0] + ")";
  }

  public String getDisplayName() {
    return displayName;
  }

  public String[] getParameterDisplayNames() {
    return parameterDisplayNames;
  }

}
