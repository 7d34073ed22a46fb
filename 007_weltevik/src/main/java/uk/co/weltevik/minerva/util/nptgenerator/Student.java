package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.StudentDistribution;

/** Calculates a NPT based on a Student t distribution.
 */
public class Student
    extends Function {
  /** The display name for the Student distribution. */
  public static String displayName = "Student";

  /** The parameter(s) for the Student distribution. */
  public static String[] parameterDisplayNames = {"Degrees of Freedom"};

  /**
   * A single shared instance whose degrees of freedom are reset on every call, so concurrent
   * callers would interfere with one another.
   */
  private static StudentDistribution studentDistribution = new
      StudentDistribution();

  /** Calculates the Student distribution over the given ranges.
   * @param ranges List
   * @param degreesOfFreedom int
   * @throws NPTGeneratorException
   * @return double[]
   */
  public static double[] Student(List ranges, int degreesOfFreedom) throws
      NPTGeneratorException {
    double[] studentDistribution = new double[ranges.size()];
    for (int i = 0; i < studentDistribution.length; i++) {
      Range range = (Range) ranges.get(i);
      studentDistribution[i] = student(range, degreesOfFreedom); //Student probability for that range
    }
    try {
      studentDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
          ranges, studentDistribution);

    }
    catch (NPTGeneratorException e) {
      throw new NPTGeneratorException(e);
    }
    return studentDistribution;
  }

  /** Creates a Student function from unparsed parameters.
   * @param extendedNode ExtendedNode
   * @param parents List
   * @param functionParams List
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   * @return Student
   */
  public static Student Student(ExtendedNode extendedNode, List parents,
                                List functionParams) throws
      NPTGeneratorException, InconsistentEvidenceException {
    String n = (String) functionParams.get(0);
    String[] expressions = {
        n};
    return new Student(extendedNode, parents, expressions);
  }

  /** Constructor with parsed strings.
   * @param extendedNode ExtendedNode
   * @param parents List
   * @param expressions String[]
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   */
  public Student(ExtendedNode extendedNode, List parents, String[] expressions) throws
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
      // Degrees of freedom are truncated to int; for example, 2.9 becomes 2.
      int n = (int) evaluateExpressionAsDouble(values, 0);
      List extendedStates = extendedFunctionNode.getExtendedStates();
      for (int i = 0; i < extendedStates.size(); i++) {
        ExtendedState es = (ExtendedState) extendedStates.get(i);
        Range range = es.getRange();
        double probabilityForValues = student(range,
                                              n);
        this.setPossibleMaxOrMinVaule(probabilityForValues);
        // This accumulates into the column rather than assigning, so it relies on the column being
        // cleared before the call.
        super.singleColumnNPT[i] += probabilityForValues;
      }
    }
    catch (Exception e) {
      //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    checkDiscontinuityAndInterpolate();
  }

  /**
   * Mass of the range under a Student t with n degrees of freedom, computed as CDF(upper) -
   * CDF(lower). The degrees are set before the n < 1 check, so the shared instance keeps n even
   * when 0 is returned.
   */
  private static double student(Range range,
                                int n) {
    studentDistribution.setDegrees(n);
    //deal with dummy case
    if (n < 1) {
      return 0.d;
    }
    double upperProbability = studentDistribution.getCDF(
        range.getUpperBound());
    double lowerProbability = studentDistribution.getCDF(
        range.getLowerBound());
    // A NaN upper CDF is read as full mass below the upper bound, and a NaN lower CDF as none.
    if (Double.isNaN(upperProbability)) {
      upperProbability = 1;
    }
    if (Double.isNaN(lowerProbability)) {
      lowerProbability = 0;
    }
    // A negative difference from rounding gives the state zero mass.
    if ( (upperProbability - lowerProbability) < 0) {
      return 0.d;
    }

    return upperProbability - lowerProbability;
  }

  /**
   * Gets the String representation of the distribution, along with its parameters.
   * @return the "student" String plus a representation of its parameters
   */
  public String toString() {
    return this.displayName + "(" + this.expressions[0] + ")";
  }

  /** Gets the display name of the distribution.
   * @return displayName
   */
  public String getDisplayName() {
    return this.displayName;
  }

  /** Gets the parameter(s) for the Student distribution.
   * @return parameterDisplayNames
   */
  public String[] getParameterDisplayNames() {
    return this.parameterDisplayNames;
  }

  /** Calculates the mean of the distribution based on the expressions given
   * previously to the class constructor in Student().
   * @param values DataSet
   * @throws NPTGeneratorException
   * @return double;
   */
  public double calculateMean(DataSet values) throws NPTGeneratorException {
    int n = 0;
    try {
      n = (int) evaluateExpressionAsDouble(values, 0);
      // The Student mean is 0 when n >= 2, that is n > 1; for smaller n it is NaN.
      if (n >= 2) {
        return 0;
      }
      else {
        return Double.NaN;
      }
    }
    catch (Exception e) { //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    // Reached only if evaluating the expression throws; the error is then reported as a mean of 0.
    return 0.d;
  }

  /** Calculates the variance of the distribution based on the expressions given
     * previously to the class constructor in Student().
   * return n / (n - 2)
     * @param values DataSet
     * @throws NPTGeneratorException
     * @return double;
     */
  public double calculateVariance(DataSet values) throws NPTGeneratorException {
    int n = 0;
    try {
      // For example, n = 5 gives 5/3. If evaluation throws, n stays 0 and the return line gives
      // 0/(-2) = -0.0.
      n = (int) evaluateExpressionAsDouble(values, 0);
            if (n < 3) {
                return Double.NaN;
            }
    }
    catch (Exception e) { //catch and display exceptions, to avoid the program dying
      e.printStackTrace(Environment.err());
    }
    // The division happens in double, so n = 3 gives 3.0 rather than an integer result.
    return (double) n / (n - 2);
  }

  /** Calculates the mean of distribution when respect to a particular parameter.
   * @param values double[]
   * @throws NPTGeneratorException
   * @return double;
   */
  public double calculateMeanFromParameter(double[] values) throws
      NPTGeneratorException {
    int n = (int) values[0];
    if (n < 2) {
      return Double.NaN;
    }
    else {
      return 0;
    }
  }

  /** Calculates the variance of the distribution when respect to a particular parameter.
   * return n / (n - 2)
   * @param values double[]
   * @throws NPTGeneratorException
   * @return double;
   */
  public double calculateVarianceFromParameter(double[] values) throws
      NPTGeneratorException {
    int n = (int) values[0];
      if (n < 3) {
          return Double.NaN;
      }
    return (double) n / (n - 2);
  }
}
