package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/** Calculates a NPT based on a Poisson distribution.
 */
public class Poisson
    extends Function {
  /** The display name for the Poisson distribution. */
  public static String displayName = "Poisson";

  /** The parameter(s) for the Poisson distribution. */
  public static String[] parameterDisplayNames = {"Mean"};

  /** Creates a Poisson function from unparsed parameters.
   * @param extendedNode ExtendedNode
   * @param parents List
   * @param functionParams List
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   * @return Poisson
   */
  public static Poisson Poisson(ExtendedNode extendedNode, List parents,
                                List functionParams) throws
      NPTGeneratorException, InconsistentEvidenceException {
    String mean = (String) functionParams.get(0);
    String[] expressions = {
        mean};
    return new Poisson(extendedNode, parents, expressions);
  }

  /** Constructor with parsed strings.
   * @param extendedNode ExtendedNode
   * @param parents List
   * @param expressions String[]
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   */
  public Poisson(ExtendedNode extendedNode, List parents, String[] expressions) throws
      NPTGeneratorException, InconsistentEvidenceException {
    super(extendedNode, parents, expressions, displayName);
    this.setForceSampling(false);
  }

  /** Calculates the probability.
   * @param values DataSet
   * @throws NPTGeneratorException
   */
  public void calculateProbability(DataSet values) throws NPTGeneratorException {
    try {
      // Expression 0 is the mean, evaluated against the current parent values; each state gets the
      // mass of its integer range.
      double mean = evaluateExpressionAsDouble(values, 0);
      List extendedStates = extendedFunctionNode.getExtendedStates();
      for (int i = 0; i < extendedStates.size(); i++) {
        ExtendedState es = (ExtendedState) extendedStates.get(i);
        Range range = es.getRange();
        int lower = (int) range.getLowerBound();
        int upper = (int) range.getUpperBound();
        double probabilityForValues = poisson(lower, upper, mean);
        this.setPossibleMaxOrMinVaule(probabilityForValues);
        // This adds to the column instead of assigning, so the column must be cleared before each
        // call or the masses accumulate.
        super.singleColumnNPT[i] += probabilityForValues;
      }
    }
    catch (Exception e) {
      //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    // Runs even after an exception has been swallowed, so a partly filled column is still
    // post-processed.
    checkDiscontinuityAndInterpolate();
  }

  /**
   * Probability of an integer interval [lower, upper] under a Poisson(mean), computed as the
   * difference of two cumulative values: P(X <= upper) - P(X <= lower - 1). For example, with mean
   * 2 and the range [1, 3], the result is P(X<=3) - P(X<=0). Bounds are truncated to int by the
   * callers, so fractional range ends are cut toward zero first.
   */
  private static double poisson(int lower, int upper, double mean) {
    // A range wholly below zero has no Poisson mass; a range straddling zero is clipped so that it
    // starts at 0.
    if ( (lower < 0) && (upper < 0))return 0.d;
    if (lower < 0) lower = 0;
    // A negative mean is treated as giving no mass to any state rather than being passed on to the
    // library.
    if (mean < 0) return 0.d;
    if (upper < 0) return 0.d;
    double upperProbability = 0;
    try {
      // If this call throws, upperProbability stays 0 and the difference can come out zero or
      // negative.
      upperProbability = Probability.poisson(upper, mean);
    }
    catch (Exception e) { //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    double lowerProbability = 0;
    try {
      // When lower is 0 nothing lies below the interval, so the lower cumulative value stays 0 and
      // the whole P(X <= upper) is returned.
      if (lower > 0) lowerProbability = Probability.poisson(lower -
          1, mean);
    }
    catch (IllegalArgumentException iae) {
      iae.printStackTrace(Environment.err());
    }
    // A NaN lower value is treated as no mass below the interval, so the result falls back to P(X
    // <= upper).
    if (Double.isNaN(lowerProbability)) lowerProbability = 0;
    return upperProbability - lowerProbability;
  }

  /** Calculates the Poisson distribution over the given ranges.
   * @param ranges List
   * @param mean double
   * @throws NPTGeneratorException
   * @return double[]
   */
  public static double[] Poisson(List ranges, double mean) throws
      NPTGeneratorException {

    // One entry per range, in the same order as the ranges list.
    double[] poissonDistribution = new double[ranges.size()];
    for (int i = 0; i < poissonDistribution.length; i++) {
      Range range = (Range) ranges.get(i);
      int lower = (int) range.getLowerBound();
      int upper = (int) range.getUpperBound();
      poissonDistribution[i] = poisson(lower, upper, mean); //poisson probability for that range
    }
    try {
      poissonDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
          ranges, poissonDistribution);

    }
    catch (NPTGeneratorException e) {
      throw new NPTGeneratorException(e);
    }
    return poissonDistribution;
  }

  /** toString().
   * @return String
   */
  public String toString() {
    return this.displayName + "(" + this.expressions[0] + ")";
  }

  /** The display name for the Poisson distribution.
   * @return String
   */
  public String getDisplayName() {
    return this.displayName;
  }

  /** The parameter(s) for the Poisson distribution.
   * @return String[]
   */
  public String[] getParameterDisplayNames() {
    return this.parameterDisplayNames;
  }

  /** Calculates the mean of the distribution based on the expressions given
   * previously to the class constructor in Poisson().
   * @param values DataSet
   * @throws NPTGeneratorException
   * @return double;
   */
  public double calculateMean(DataSet values) throws NPTGeneratorException {
    double mean = 0;
    try {
      mean = evaluateExpressionAsDouble(values, 0);
      // A negative mean is reported as 0, which matches poisson() giving no mass for it.
      if (mean < 0) return 0;
    }
    catch (Exception e) { //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    return mean;
  }

  /** Calculates the variance of the distribution based on the expressions given
     * previously to the class constructor in Poisson().
     * @param values DataSet
     * @throws NPTGeneratorException
     * @return double;
     */
  public double calculateVariance(DataSet values) throws NPTGeneratorException {
    double variance = 0;
    try {
      // A Poisson variance equals its mean, so the same expression 0 is read here.
      variance = evaluateExpressionAsDouble(values, 0);
      if (variance < 0) return 0;
    }
    catch (Exception e) { //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    return variance;
  }

  /** Calculates the mean of the distribution when respect to a particular parameter.
   * @param values double[]
   * @throws NPTGeneratorException
   * @return double;
   */
  public double calculateMeanFromParameter(double[] values) throws
      NPTGeneratorException {
    double mean = values[0];
    if (mean < 0) return 0;
    return mean;
  }

  /** Calculates the variance of the distribution when respect to a particular parameter.
   * @param values double[]
   * @throws NPTGeneratorException
   * @return double;
   */
  public double calculateVarianceFromParameter(double[] values) throws
      NPTGeneratorException {
    // The variance equals the mean parameter, so values[0] is used, clamped at 0 as in
    // calculateMeanFromParameter.
    double variance = values[0];
    if (variance < 0) return 0;
    return variance;
  }
}
