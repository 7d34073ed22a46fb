package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.model.Range;

/**
 * Contains a static method for calculating the probability of a range under a normal distribution.
 *
 */
public class ProbabilityCalculator {

	/**
	 * Despite its name, this is the smallest negative double, very close to zero, not negative
	 * infinity. Both constants are unused here.
	 */
	private static double NEGATIVE_INFINITY = -Double.MIN_VALUE;	
	private static double POSITIVE_INFINITY = Double.MAX_VALUE;

	public static void main(String args[]) {
		try {
			List l = new ArrayList();
			l.add(new Range(0,0.2));
			l.add(new Range(0.2,0.4));
			l.add(new Range(0.4,0.6));
			l.add(new Range(0.6,0.8));
			l.add(new Range(0.8,1));
			// This runs a Beta example over five equal bins of [0, 1] and prints the values
			// normalised to sum to 1.
			double[] array = Beta.Beta(l, 0.1, 0.2, 0, 1);
			
			double total = 0;
			for (int i = 0; i < array.length; i++) {
				double v = array[i];
				total += v;
			}
			
			for (int i = 0; i < array.length; i++) {
				array[i]  = array[i] / total;
				System.out.println(array[i]+"  ");
			}
			
			System.out.println("");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the probability that occurs within a range  (lower, upper), for a normal distribution
	 * @param lower
	 * @param upper
	 * @param mean
	 * @param sd
	 * @return
	 */
  public static double normal(double lower, double upper, double mean, double sd) {
    // This method takes a standard deviation and squares it, unlike Normal.normal, which takes a
    // variance.
    double variance = sd * sd;

        double upperProbability = Probability.normal(mean,variance,upper);
        double lowerProbability = Probability.normal(mean, variance, lower);

        // Both CDF values are printed to standard output on every call.
        System.out.println(upperProbability + "   " + lowerProbability);
       
        return upperProbability - lowerProbability;
    
    }
	}
