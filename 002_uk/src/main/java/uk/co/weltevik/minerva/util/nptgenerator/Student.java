/*
 * Builds node probability table entries for a Student t distribution whose only parameter is the
 * degrees of freedom. For each state interval the mass is CDF(upper) minus CDF(lower). A NaN at
 * either end is replaced by 1 or 0, and a negative difference becomes zero. The static student
 * helper, the per-state loop in calculateProbability and computeForChildState all apply this rule.
 * Degrees come from expression 0 cast to int, so 2.9 acts as 2. Mean and variance follow the t
 * distribution: 0 from two degrees and n/(n-2) from three degrees, otherwise NaN.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.StudentDistribution;

/**
 * <p>
 * <b>Description:</b> Student t distribution
 *
 */
public class Student extends Function {

  public static final String displayName = "Student";

  /**
   * Static path for a list of Range objects. Each entry gets its interval mass, then the inherited
   * discontinuity check may rewrite the array before it is returned.
   */
  public static double[] Student( List xNodes, int degs )
      throws NPTGeneratorException {
    double[] result = new double[xNodes.size()];
    for ( int i = 0; i < result.length; i++ ) {
      Range r = (Range) xNodes.get( i );

      result[i] = student( r, degs );
    }

    // Any NPTGeneratorException from the check is wrapped in a new one rather than passed through
    // unchanged.
    try {
      result = checkDiscontinuityAndInterpolateNoContinuousParents( xNodes, result );
    } catch ( NPTGeneratorException e ) {
      throw new NPTGeneratorException( e );
    }
    return result;
  }

  public static final String[] parameterDisplayNames = { "Degrees of Freedom" };

  /**
   * Uses the first function parameter, cast to String, as the degrees expression. Further entries
   * are ignored, and an empty list makes get(0) throw.
   */
  public static Student Student( final ExtendedNode extendedNode,
      final List parents,
      final List functionParams )
      throws NPTGeneratorException, InconsistentEvidenceException {
    String n = (String) functionParams.get( 0 );
    String[] expressions = { n };
    return new Student( extendedNode, parents, expressions );
  }

  public Student( final ExtendedNode extendedNode,
      final List parents, final String[] expressions )
      throws NPTGeneratorException, InconsistentEvidenceException {

    super( extendedNode, parents, expressions, displayName );
    // Sampling is switched off only after the Function constructor has stored the node, parents
    // and expressions.
    setForceSampling( false );
  }

  @Override
  public void calculateProbability( DataSet ds ) throws NPTGeneratorException {
    try {
      // The cast truncates toward zero, for example 4.7 becomes 4. Any exception in this block is
      // logged to Logger.err and rethrown wrapped.
      int n1 = (int) evaluateExpressionAsDouble( ds, 0 );
      List xStates = extendedFunctionNode.getExtendedStates();

      for ( int i = 0; i < xStates.size(); i++ ) {
        ExtendedState es = (ExtendedState) xStates.get( i );
        Range r = es.getRange();
        double auxx1 = student( r, n1 );
        this.setPossibleMaxOrMinVaule( auxx1 );
        // Adds to the existing entry instead of overwriting it. The index follows state order, so
        // singleColumnNPT needs at least one slot per extended state.
        singleColumnNPT[i] += auxx1;
      }

    } catch ( Exception e ) {
      e.printStackTrace( Logger.err() );
      throw new NPTGeneratorException( e );
    }

    // Runs outside the try, after every state has been added, so its own exceptions propagate
    // unwrapped.
    this.checkDiscontinuityAndInterpolate();
  }

  @Override
  public double[] evaluateParams( DataSet ds ) throws NPTGeneratorException {
    try {
      double degrees = evaluateExpressionAsDouble( ds, 0 );
      return new double[] { degrees };
    } catch ( Exception e ) {
      // A failed evaluation returns null rather than throwing, so callers must test for null.
      return null;
    }
  }

  @Override
  public double computeForChildState( double lb, double ub, double[] params, boolean isInt ) {
    int degs = (int) params[0];

    // Fewer than one degree gives zero mass without building a distribution. Example: params {3.0}
    // with bounds -1 and 1 gives about 0.8045 - 0.1955 = 0.609.
    if ( degs < 1 ) return 0;
    // A fresh distribution is built on every call, whereas student reuses a per-thread instance.
    StudentDistribution dist = new StudentDistribution();
    dist.setDegrees( degs );
    double right = dist.getCDF( ub );
    double left = dist.getCDF( lb );
    // A NaN at an end is read as the tail limit, 1 at the upper end and 0 at the lower.
    if ( Double.isNaN( right ) ) right = 1.0;
    if ( Double.isNaN( left ) ) left = 0.0;
    // If the bounds come out reversed, the mass becomes zero rather than a negative number.
    if ( ( right - left ) < 0 ) {
        left = right;
    }
    return right - left;
  }

  /**
   * One distribution per thread, so student can reset the degrees on a shared instance without
   * threads overwriting each other's settings.
   */
  private static final ThreadLocal<StudentDistribution> studentDistribution = ThreadLocal.withInitial( StudentDistribution::new );

  /**
   * Uses the same interval rule as computeForChildState, with this thread's cached distribution
   * and the bounds taken from the Range.
   */
  private static double student( Range r, int n1 ) {
    studentDistribution.get().setDegrees( n1 );
    if ( n1 < 1 )
      return 0;

    double right = studentDistribution.get().getCDF( r.getUpperBound() );
    double left = studentDistribution.get().getCDF( r.getLowerBound() );
    if ( Double.isNaN( right ) ) right = 1.0;
    if ( Double.isNaN( left ) ) left = 0.0;
    if ( ( right - left ) < 0 ) {
        left = right;
    }
    return right - left;
  }

  @Override
  public String toString() {
    return "Student(" + expressions[0] + ")";
  }

  // *****************************************************************************************************************
  // GETTERS
  // *****************************************************************************************************************

  public String getDisplayName() {
    return displayName;
  }

  public String[] getParameterDisplayNames() {
    return parameterDisplayNames;
  }

  // get mean
  public double calculateMean( DataSet ds ) throws NPTGeneratorException {
    int n1 = 0;
    try {
      n1 = (int) evaluateExpressionAsDouble( ds, 0 );
      // The mean is 0 only from 2 degrees; fewer give NaN.
      if ( n1 >= 2 )
        return 0;
      else
        return java.lang.Double.NaN;
    } catch ( Exception e ) {
      // A failure is logged to Logger.err, not rethrown, even though the method declares
      // NPTGeneratorException.
      e.printStackTrace( Logger.err() );
    }

    return 0;
  }

  // get variance
  public double calculateVariance( DataSet ds ) throws NPTGeneratorException {
    int n1 = 0;
    try {
      n1 = (int) evaluateExpressionAsDouble( ds, 0 );
      if ( n1 < 3 ) return java.lang.Double.NaN;
    } catch ( Exception e ) {
      e.printStackTrace( Logger.err() );
    }

    // Example: 5 degrees give 5 / 3 ≈ 1.667, and 3 degrees give exactly 3.
    return (double) n1 / ( n1 - 2 );
  }

  // get mean
  public double calculateMeanFromParameter( double[] parameters ) throws NPTGeneratorException {
    // Uses the same thresholds as calculateMean, but takes a ready parameter array with no
    // expression evaluation and no catching. 2.5 truncates to 2 and gives 0.
    int n1 = (int) parameters[0];
    if ( n1 < 2 )
      return java.lang.Double.NaN;
    else
      return 0;
  }

  // get variance
  public double calculateVarianceFromParameter( double[] parameters ) throws NPTGeneratorException {
    // Example: {10.0} gives 10 / 8 = 1.25, while {2.0} gives NaN.
    int n1 = (int) parameters[0];
    if ( n1 < 3 )
      return java.lang.Double.NaN;
    else
      return (double) n1 / ( n1 - 2 );
  }

}
