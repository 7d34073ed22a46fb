/*
 * Turns a generalised extreme value distribution, given by location, scale and shape, into
 * probabilities over a node's state ranges. The static cdf, quantile, logpdf and moments functions
 * do the maths. mass turns two cdf values into the probability of one interval, and both the
 * static list-based GEV method and calculateProbability call it for each range. The parameters
 * come from three expressions evaluated in the order location, scale, shape. The reported mean and
 * variance come from the quantile-based seeds, not from moments.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Generalised Extreme Value distribution
 *
 * Parameters: Location (u), Scale (sigma), Shape (xi)
 *
 * In the notation used here, the distribution has the following cumulative distribution function (cdf), where:
 *   <p><code>cdf = (x,u,s,xi) = exp{minus (1 + xi(x - u)/s )_+^(minus 1/xi)}</code></p>
 *
 * for s > 0, and minus infinity < x, u < infinity, and 1 + xi(x - u)/s > 0. Special case xi = 0 reduces to:
 *
 * <p><code>exp{minus exp{minus ({x - u})/s }}</code></p>
 *
 */
public class GEV extends Function
{

  /** The function name to be displayed in menus, etc. */
  public static final String displayName = "GEV";

  public static final String[] parameterDisplayNames =
  { "Location", "Scale", "Shape" };

  /**
   * Any shape whose magnitude is below this is treated as exactly zero, so the code uses the
   * exponential-type formulas and avoids dividing by a near-zero shape.
   */
  static final double SHAPE_ZERO = 1.0e-9;

  /** CDF. */
  public static double cdf(double x, double loc, double scale, double shape)
  {
    // A scale that is not positive, NaN included, turns the cdf into a step at loc: 0 below it and
    // 1 at or above it.
    if (!(scale > 0.0))
    {
      return (x < loc) ? 0.0 : 1.0;
    }
    double z = (x - loc) / scale;
    // Zero-shape case: for loc 0, scale 1 and x 0, z is 0 and the cdf is exp(-1), about 0.368.
    if (Math.abs(shape) < SHAPE_ZERO)
    {
      return Math.exp(-Math.exp(-z));
    }
    double t = 1.0 + shape * z;
    // A non-positive t means x lies outside the support. For shape 0.5 and z -3, t is -0.5 and x
    // is below the lower end, so the result is 0; for a negative shape x is past the upper end, so
    // the result is 1.
    if (t <= 0.0)
    {
      return (shape > 0.0) ? 0.0 : 1.0;
    }
    return Math.exp(-Math.pow(t, -1.0 / shape));
  }

  /** Quantile function. */
  public static double quantile(double p, double loc, double scale, double shape)
  {
    // For p 0.5 and shape 0 this gives loc - scale*ln(ln 2), about loc + 0.367*scale, which is the
    // median.
    if (Math.abs(shape) < SHAPE_ZERO)
    {
      return loc - scale * Math.log(-Math.log(p));
    }
    return loc + scale * (Math.pow(-Math.log(p), -shape) - 1.0) / shape;
  }

  /** Log-density. */
  public static double logpdf(double x, double loc, double scale, double shape)
  {
    // The log-density is minus infinity for a non-positive scale, and also outside the support
    // where t <= 0.
    if (!(scale > 0.0))
    {
      return Double.NEGATIVE_INFINITY;
    }
    double z = (x - loc) / scale;
    if (Math.abs(shape) < SHAPE_ZERO)
    {
      return -Math.log(scale) - z - Math.exp(-z);
    }
    double t = 1.0 + shape * z;
    if (t <= 0.0)
    {
      return Double.NEGATIVE_INFINITY;
    }
    double lt = Math.log(t);
    // With lt = log t, exp(-lt/shape) equals t^(-1/shape), so the term is the same power that the
    // cdf uses.
    return -Math.log(scale) - (1.0 / shape + 1.0) * lt - Math.exp(-lt / shape);
  }

  /** Moments for moment-matching: [mean, variance], or null when they do not exist. */
  public static double[] moments(double loc, double scale, double shape)
  {
    // The variance exists only for shape below 0.5, and a NaN shape or scale fails these tests
    // too, so null is returned.
    if (!(scale > 0.0) || !(shape < 0.5))
    {
      return null;
    }
    if (Math.abs(shape) < SHAPE_ZERO)
    {
      // Zero-shape case: for loc 0 and scale 1 the mean is about 0.577 and the variance is pi^2/6,
      // about 1.645.
      final double eulerMascheroni = 0.5772156649015329;
      double m = loc + eulerMascheroni * scale;
      double v = Math.PI * Math.PI * scale * scale / 6.0;
      return new double[]
      { m, v };
    }
    double g1 = Math.exp(cern.jet.stat.Gamma.logGamma(1 - shape));
    double g2 = Math.exp(cern.jet.stat.Gamma.logGamma(1 - 2 * shape));
    double mean = loc + scale * (g1 - 1) / shape;
    double var = scale * scale * (g2 - g1 * g1) / (shape * shape);
    // Rounding can leave g2 - g1*g1 slightly negative, so the variance is clamped at zero.
    return new double[]
    { mean, Math.max(0.0, var) };
  }

  /**
   * Builds one probability per range, in list order, then passes the array to the inherited
   * discontinuity and interpolation step. Any NPTGeneratorException from that step is wrapped in a
   * new one.
   */
  public static double[] GEV(List ranges, double loc, double scale, double shape) throws NPTGeneratorException
  {
    double[] dist = new double[ranges.size()];

    for (int i = 0; i < dist.length; i++)
    {
      Range range = (Range) ranges.get(i);
      dist[i] = mass(range, loc, scale, shape);
    }

    try
    {
      dist = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, dist);
    }
    catch (NPTGeneratorException e)
    {
      throw new NPTGeneratorException(e);
    }
    return dist;
  }

  /**
   * The first three entries of functionParams must be the location, scale and shape expression
   * strings, in that order. This order matches parameterDisplayNames and the indexes 0 to 2 used
   * by evaluateExpressionAsDouble.
   */
  public static GEV GEV(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException
  {
    String[] expressions =
    { (String) functionParams.get(0), (String) functionParams.get(1), (String) functionParams.get(2) };
    return new GEV(extendedNode, parents, expressions);
  }

  public GEV(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException
  {
    super(extendedNode, parents, expressions, displayName);

    setForceSampling(false);
  }

  public void calculateProbability(DataSet values) throws NPTGeneratorException
  {
    try
    {
      double loc = evaluateExpressionAsDouble(values, 0);
      double scale = evaluateExpressionAsDouble(values, 1);
      double shape = evaluateExpressionAsDouble(values, 2);

      // One mass is computed per extended state, in index order. Each is added into
      // singleColumnNPT[i], so the column accumulates whatever it already holds.
      List extendedStates = extendedFunctionNode.getExtendedStates();

      for (int i = 0; i < extendedStates.size(); i++)
      {
        Range range = ((ExtendedState) extendedStates.get(i)).getRange();
        double p = mass(range, loc, scale, shape);
        setPossibleMaxOrMinVaule(p);
        singleColumnNPT[i]+=p;
      }

    }
    catch (Exception e)
    {
      // Exceptions are printed here and not rethrown. Execution then goes on to the interpolation
      // step with the column as filled so far.
      e.printStackTrace(Logger.err());
    }

    checkDiscontinuityAndInterpolate();

  }

  public double[] evaluateParams(DataSet values) throws NPTGeneratorException
  {
    try
    {
      return new double[]
      {
          evaluateExpressionAsDouble(values, 0),
          evaluateExpressionAsDouble(values, 1),
          evaluateExpressionAsDouble(values, 2) };
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * params is laid out as [location, scale, shape], as evaluateParams returns it. A scale that is
   * not above 1.0e-38 gives 0 for every bin. The max clamps a negative difference, such as one
   * from lb greater than ub, to 0.
   */
  public double computeForChildState(double lb, double ub, double[] params,
      boolean isIntegerInterval)
  {
    // Degenerate: scale <= 0 → mass concentrated at point loc.
    if (!(params[1] > 1.0e-38))
    {
      return 0.0;
    }
    // Continuous internal bin: use CDF difference
    return Math.max(0.0, cdf(ub, params[0], params[1], params[2])
        - cdf(lb, params[0], params[1], params[2]));
  }

  /**
   * Shared by both the list-based builder and calculateProbability, so the two produce the same
   * per-interval mass for the same parameters.
   */
  private static double mass(Range range, double loc, double scale, double shape)
  {
    if (!(scale > 1.0e-38))
    {
      // Degenerate distribution: probability concentrated at loc
      return 0.0;
    }
    double hi = cdf(range.getUpperBound(), loc, scale, shape);
    double lo = cdf(range.getLowerBound(), loc, scale, shape);
    // A NaN cdf at an end is read as a full tail: 1 at the upper bound and 0 at the lower bound.
    if (Double.isNaN(hi))
    {
      hi = 1.0;
    }
    if (Double.isNaN(lo))
    {
      lo = 0.0;
    }
    return Math.max(0.0, hi - lo);
  }

  /**
   * Moment-of-quantiles seeds for the GEV distribution.
   * Uses the median for location and 5th/95th percentile spread for variance:
   *   mean ≈ median = quantile(0.5, ...), variance ≈ ((q_95 − q_05) / 3.29)².
   */
  static double[] seeds(double loc, double scale, double shape)
  {
    if (!(scale > 0.0))
    {
      return new double[]
      { loc, 0.0 };
    }
    // Worked case with loc 0, scale 1 and shape 0: q05 is about -1.097 and q95 about 2.970. sd is
    // then about 4.067/3.29 = 1.236, giving a variance of about 1.53, and the median is about
    // 0.367.
    double q05 = quantile(0.05, loc, scale, shape);
    double q95 = quantile(0.95, loc, scale, shape);
    double sd  = (q95 - q05) / 3.29; // 3.29 = 2×1.645 (standard normal 5th/95th percentiles)
    return new double[]
    { quantile(0.5, loc, scale, shape), sd * sd };
  }

  public String toString()
  {
    return displayName + "(" + expressions[0] + "," + expressions[1] + ","
        + expressions[2] + ")";
  }

  /**
   * Allows other Methods to reference the full function name without turning changing the value in toString().
   * @return public String
   */
  public String getDisplayName()
  {
    return displayName;
  }

  public String[] getParameterDisplayNames()
  {
    return parameterDisplayNames;
  }

  /**
   * The mean is the median from seeds, not the moment mean. Any evaluation failure is printed and
   * gives 0.
   */
  public double calculateMean(DataSet values) throws NPTGeneratorException
  {
    try
    {
      double[] p = seeds(evaluateExpressionAsDouble(values, 0),
          evaluateExpressionAsDouble(values, 1),
          evaluateExpressionAsDouble(values, 2));
      return p[0];
    }
    catch (Exception e)
    {
      e.printStackTrace(Logger.err());
    }
    return 0;
  }

  public double calculateVariance(DataSet values) throws NPTGeneratorException
  {
    try
    {
      double[] p = seeds(evaluateExpressionAsDouble(values, 0),
          evaluateExpressionAsDouble(values, 1),
          evaluateExpressionAsDouble(values, 2));
      return p[1];
    }
    catch (Exception e)
    {
      e.printStackTrace(Logger.err());
    }
    return 0;
  }

  /**
   * values is read as [location, scale, shape]; element [0] of seeds is the median and element [1]
   * is the spread-based variance.
   */
  public double calculateMeanFromParameter(double[] values)
      throws NPTGeneratorException
  {
    return seeds(values[0], values[1], values[2])[0];
  }

  public double calculateVarianceFromParameter(double[] values)
      throws NPTGeneratorException
  {
    return seeds(values[0], values[1], values[2])[1];
  }
}
