/*
 * Turns a generalised Pareto distribution, given by threshold, scale and shape, into probabilities
 * over a node's state ranges. It follows the same pattern as GEV and shares its SHAPE_ZERO
 * tolerance. Static cdf, quantile, logpdf and moments functions do the maths, and mass turns cdf
 * differences into per-interval probabilities for both the list-based builder and
 * calculateProbability. The reported mean and variance are the true moments when they exist, and
 * quantile-based seeds otherwise.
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
 * Generalised Pareto distribution
 *
 * Parameters: Threshold (u), Scale (sigma), Shape (xi)
 *
 * In the notation used here, the distribution has the following cumulative distribution function (cdf):
 *   <p><code>cdf = (x,u,s,xi) = 1 - (1 + xi(x - u)/s )_+^(minus 1/xi)</code></p>
 *
 * for (x - u) > 0, s > 0, and 1 + xi(x - u)/s > 0. Special case xi = 0 reduces to:
 *   <p><code>1 minus exp{minus ({x - u})/s} </code></p>
 *
 */
public class GeneralisedPareto extends Function
{

  /** The function name to be displayed in menus, etc. */
  public static final String displayName = "GeneralisedPareto";

  public static final String[] parameterDisplayNames =
  { "Threshold", "Scale", "Shape" };

  /** CDF. */
  public static double cdf(double x, double threshold, double scale, double shape)
  {
    // A scale that is not positive, NaN included, makes the cdf a step at the threshold.
    if (!(scale > 0.0))
    {
      return (x < threshold) ? 0.0 : 1.0;
    }
    // The support starts above the threshold, so at or below it the cdf is 0.
    if (x <= threshold)
    {
      return 0.0;
    }
    double z = (x - threshold) / scale;
    if (Math.abs(shape) < GEV.SHAPE_ZERO)
    {
      return 1.0 - Math.exp(-z);
    }
    double t = 1.0 + shape * z;
    // For a negative shape the support ends at threshold - scale/shape. With shape -0.5, scale 1
    // and x - u = 3, t is -0.5, so x is past the end and the cdf is 1.
    if (t <= 0.0)
    {
      return 1.0;
    }
    return 1.0 - Math.pow(t, -1.0 / shape);
  }

  /** Quantile function. */
  public static double quantile(double p, double threshold, double scale, double shape)
  {
    // For p 0.5 and shape 0 this gives threshold + scale*ln 2, about threshold + 0.693*scale.
    if (Math.abs(shape) < GEV.SHAPE_ZERO)
    {
      return threshold - scale * Math.log(1.0 - p);
    }
    return threshold + scale * (Math.pow(1.0 - p, -shape) - 1.0) / shape;
  }

  /** Log-density. */
  public static double logpdf(double x, double threshold, double scale, double shape)
  {
    // The log-density is minus infinity below the threshold or for a non-positive scale. At
    // exactly the threshold it is -log(scale).
    if (!(scale > 0.0) || x < threshold)
    {
      return Double.NEGATIVE_INFINITY;
    }
    double z = (x - threshold) / scale;
    if (Math.abs(shape) < GEV.SHAPE_ZERO)
    {
      return -Math.log(scale) - z;
    }
    double t = 1.0 + shape * z;
    if (t <= 0.0)
    {
      return Double.NEGATIVE_INFINITY;
    }
    return -Math.log(scale) - (1.0 / shape + 1.0) * Math.log(t);
  }

  /** Moments for moment-matching: [mean, variance], or null when they do not exist. */
  public static double[] moments(double threshold, double scale, double shape)
  {
    // Both moments exist only for shape below 0.5. For threshold 0, scale 1 and shape 0.25 the
    // mean is 1/0.75, about 1.333, and the variance is 1/(0.5625*0.5), about 3.556.
    if (!(scale > 0.0) || !(shape < 0.5))
    {
      return null;
    }
    double m = threshold + scale / (1 - shape);
    double v = scale * scale / ((1 - shape) * (1 - shape) * (1 - 2 * shape));
    return new double[]
    { m, v };
  }

  /**
   * Builds one mass per range in list order and passes the array to the inherited interpolation
   * step, wrapping any NPTGeneratorException it throws.
   */
  public static double[] GeneralisedPareto(List ranges, double threshold,
      double scale, double shape) throws NPTGeneratorException
  {
    double[] dist = new double[ranges.size()];

    for (int i = 0; i < dist.length; i++)
    {
      Range range = (Range) ranges.get(i);
      dist[i] = mass(range, threshold, scale, shape);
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
   * functionParams must begin with the threshold, scale and shape expression strings, in that
   * order, matching indexes 0 to 2 used below.
   */
  public static GeneralisedPareto GeneralisedPareto(ExtendedNode extendedNode,
      List parents, List functionParams) throws NPTGeneratorException,
          InconsistentEvidenceException
  {
    String[] expressions =
    { (String) functionParams.get(0), (String) functionParams.get(1),
        (String) functionParams.get(2) };
    return new GeneralisedPareto(extendedNode, parents, expressions);
  }

  public GeneralisedPareto(ExtendedNode extendedNode, List parents,
      String[] expressions) throws NPTGeneratorException,
          InconsistentEvidenceException
  {
    super(extendedNode, parents, expressions, displayName);

    setForceSampling(false);
  }

  /**
   * Accumulates each state's mass into singleColumnNPT in state order. An evaluation failure is
   * printed and swallowed.
   */
  public void calculateProbability(DataSet values) throws NPTGeneratorException
  {
    try
    {
      double u = evaluateExpressionAsDouble(values, 0);
      double scale = evaluateExpressionAsDouble(values, 1);
      double shape = evaluateExpressionAsDouble(values, 2);

      List extendedStates = extendedFunctionNode.getExtendedStates();

      for (int i = 0; i < extendedStates.size(); i++)
      {
        Range range = ((ExtendedState) extendedStates.get(i)).getRange();
        double p = mass(range, u, scale, shape);
        setPossibleMaxOrMinVaule(p);
        singleColumnNPT[i]+=p;
      }

    }
    catch (Exception e)
    {
      e.printStackTrace(Logger.err());
    }

    // This runs even when the loop above failed, on the column as filled so far.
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
   * params is [threshold, scale, shape] from evaluateParams. A scale not above 1.0e-38 gives 0 for
   * every bin, and a negative cdf difference is clamped to 0.
   */
  public double computeForChildState(double lb, double ub, double[] params,
      boolean isIntegerInterval)
  {
    // Degenerate: scale <= 0 → mass concentrated at threshold point.
    if (!(params[1] > 1.0e-38))
    {
      return 0.0;
    }
    // Continuous internal bin: use CDF difference.
    return Math.max(0.0, cdf(ub, params[0], params[1], params[2])
        - cdf(lb, params[0], params[1], params[2]));
  }

  /**
   * A NaN cdf at an end is read as a full tail: 1 at the upper bound and 0 at the lower bound.
   */
  private static double mass(Range range, double u, double scale, double shape)
  {
    if (!(scale > 1.0e-38))
    {
      return 0.0;
    }
    double hi = cdf(range.getUpperBound(), u, scale, shape);
    double lo = cdf(range.getLowerBound(), u, scale, shape);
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
   * When moments is null this gives the median as the mean and ((q95 - q05)/3.29)^2 as the
   * variance. A non-positive scale gives [u, 0].
   */
  static double[] seeds(double u, double scale, double shape)
  {
    if (!(scale > 0.0))
    {
      return new double[]
      { u, 0.0 };
    }
    double q05 = quantile(0.05, u, scale, shape);
    double q95 = quantile(0.95, u, scale, shape);
    double sd  = (q95 - q05) / 3.29; // 3.29 = 2×1.645 (standard normal 5th/95th percentiles)
    return new double[]
    { quantile(0.5, u, scale, shape), sd * sd };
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
   * Prefers the exact moments and falls back to the seeds when they do not exist. For example,
   * shape 0.6 fails the shape < 0.5 test and takes the seeds branch.
   */
  private static double[] meanAndVariance(double u, double scale, double shape)
  {
    double[] m = moments(u, scale, shape);
    return (m != null) ? m : seeds(u, scale, shape);
  }

  /**
   * With threshold 0, scale 1 and shape 0 the moments exist and the mean is 1. Any evaluation
   * failure is printed and gives 0.
   */
  public double calculateMean(DataSet values) throws NPTGeneratorException
  {
    try
    {
      double[] p = meanAndVariance(evaluateExpressionAsDouble(values, 0),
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
      double[] p = meanAndVariance(evaluateExpressionAsDouble(values, 0),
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
   * values is read as [threshold, scale, shape]; element [1] of the pair is the variance, which is
   * 1 for threshold 0, scale 1 and shape 0.
   */
  public double calculateMeanFromParameter(double[] values)
      throws NPTGeneratorException
  {
    return meanAndVariance(values[0], values[1], values[2])[0];
  }

  public double calculateVarianceFromParameter(double[] values)
      throws NPTGeneratorException
  {
    return meanAndVariance(values[0], values[1], values[2])[1];
  }
}
