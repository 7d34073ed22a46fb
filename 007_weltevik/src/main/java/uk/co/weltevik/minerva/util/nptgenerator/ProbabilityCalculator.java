package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.Range;

/** Calculates probabilities for the distributions in NPTGenerator class using
 * the COLT open-source package.
 */
public class ProbabilityCalculator {
  /**
   * Double.MIN_VALUE is the smallest positive double, so this constant is a tiny negative number,
   * not minus infinity.
   */
  private static double NEGATIVE_INFINITY = -Double.MIN_VALUE;
  private static double POSITIVE_INFINITY = Double.MAX_VALUE;

  /**
   * Prints a Beta(0.1, 0.2) distribution over five equal bins of [0, 1], normalised so that the
   * printed values sum to 1.
   */
  public static void main(String[] args) {
    try {

        List l = new ArrayList();
        l.add(new Range(0.d, .2d));
        l.add(new Range(.2d, .4d));
        l.add(new Range(.4d, .6d));
        l.add(new Range(.6d, .8d));
        l.add(new Range(.8d, 1d));

      double[] array = Beta.Beta(l,.1d,.2d, 0d, 1d);

      double total = 0d;
      for (int i = 0; i < array.length; i++) {
        double v = array[i];
        total = total + v;
      }
      for (int i = 0; i < array.length; i++) {
        // Divides by the raw total; an all-zero result from Beta would make every entry NaN.
        array[i] = array[i] / total;
        Environment.out().println(array[i] + "  ");
      }
      Environment.out().println("");
    }
    catch (Exception e) {
      e.printStackTrace(Environment.err());
    }
  }

  /** Calculates the Normal distribution for the given parameters for a defined range.
   * @param lower double
   * @param upper double
   * @param mean double
   * @param sd double
   * @return double
   */
  public static double normal(double lower, double upper, double mean, double sd) {
    // Probability.normal takes a variance rather than a standard deviation, so sd is squared
    // first.
    double variance = sd * sd;
    double upperProbability = Probability.normal(mean,
        variance,
        upper);
    double lowerProbability = Probability.normal(mean,
        variance,
        lower);
    // Every call also writes both cumulative values to the output stream.
    Environment.out().println(upperProbability + "   " + lowerProbability);
    return upperProbability - lowerProbability;
  }
}
