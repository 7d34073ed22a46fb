package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

// Binomial distribution with parameters n (the number of trials)
// and p (the probability of success)

public class Binomial extends Function {
	public static final String displayName = "Binomial";
	public static final String[] parameterDisplayNames = new String[] { "Number of Trials", "Probability of Success" };
	
	
	/**
	 * Builds a Binomial function from the number of trials and probability
	 * of success expressions in functionParams
	 */
	public static Binomial Binomial(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		// Exactly two expressions are expected, trials then probability; fewer throws
		// IndexOutOfBoundsException.
		String n = (String)functionParams.get(0);
		String p = (String)functionParams.get(1);
		String[] expressions = new String[] { n, p };
		return new Binomial(extendedNode, parents, expressions);
	}
	
	public Binomial(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "Binomial");
		setForceSampling(false);
	}
	
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		try {
			double n = evaluateExpressionAsDouble(values, 0);
			// Truncates toward zero, so 4.9 trials becomes 4.
			int intN = (int) n;
			double p = evaluateExpressionAsDouble(values, 1);
			
			List extendedStates = extendedFunctionNode.getExtendedStates();
			
			// Calculate the likelihood of getting the actual value of the node
			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
				
				// State bounds are cast to int, so a range 2.0..3.0 covers counts 2 and 3
				// inclusive.
				int lower = (int) range.getLowerBound();
				int upper = (int) range.getUpperBound();
				
				double probabilityForValues = binomial(lower, upper, intN, p);
				setPossibleMaxOrMinVaule(probabilityForValues);
				singleColumnNPT[i] += probabilityForValues;
			}
			
			// this function checks and interpolates if needed
			checkDiscontinuityAndInterpolate();
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
	}
	
	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double n = evaluateExpressionAsDouble(values, 0);
			double p = evaluateExpressionAsDouble(values, 1);
			
			return new double[]{ n, p };
		} catch (Exception e) {
			return null;
		}
	}
	
	public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
		int n = (int)params[0];
		double p = params[1];
		
		return binomial((int)lb, (int) ub, n, p);
	}
	
	private static double binomial(int lower, int upper, int n, double p) {
		// Normalises n before any range checks rely on it.
		n = MathsHelper.checkPositiveParameter(n);
		
		// a probability outside [0, 1] gives no mass
		if  (p<0) return 0.0;	
		if  (p>1.0) return 0.0;
		
		
		// check for ranges outside function
		if (lower<0 && upper<0) return 0.0;
		// A state spanning every count from below zero to past n takes all the mass.
		if (lower<0 && upper>n) return 1.0d;
		
		
		// Clamps the state to 0..n so the cumulative calls stay in the valid domain.
		if (upper>n) upper = n;
		if (lower<0) lower = 0;
		
		// Checked after clamping, so a state starting beyond n gets zero.
		if (lower > n) return 0.0;
		
		double probability = 0;
		
		if (n < 0) return 0.0;
		if (upper<0) return 0.0;
//		 Calculate the likelihood of getting the actual value of the node
		double upperProbability = 0;
		try {
			// Cumulative P(X <= upper); a failure is logged and treated as zero mass.
			upperProbability = (Probability.binomial(upper, n, p));
		} catch (Exception e) {
			Logger.out().println(upper+":"+n+":"+p);
			e.printStackTrace(Logger.err());
		}

		if (Double.isNaN(upperProbability)) {
			upperProbability = 0;
		}
		
		// With upper at zero the state holds only count 0, so nothing is subtracted.
		if (upper == 0) return upperProbability;

		double lowerProbability = 0;
		if (lower>0) {
			// Subtracts P(X <= lower-1) to make the mass for lower..upper inclusive; e.g. n=4,
			// state 1..2 gives P(X<=2)-P(X<=0).
			lowerProbability = (Probability.binomial(lower-1, n, p));
		}
		
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0;
		}
		
		probability = 0;
		probability = (upperProbability - lowerProbability);
				
		return probability;
	}
	
	
	/**
	 * Returns a vector containing the probabilities that the Binomial
	 * Distribution specified by n and p will generate the values
	 * specified by the child ranges.
	 * 
	 * @param ranges
	 *            The child ranges
	 * @param n
	 *            The number of trials
	 * @param p
	 *            The probability of success
	 */
	public static double[] Binomial(List ranges, int n, double p) throws NPTGeneratorException {
		// the child values of the distributon are passed in
		// as ranges rather than individual values
		
		int lower = 0;
		int upper = 0;
		
		// Initialise distribution to a vector of correct size
		double[] binomialDistribution = new double[ranges.size()];
		
		// Calculate the probability for each value
		for (int i = 0; i < ranges.size(); i++) {
			Range range = (Range) ranges.get(i);

			lower = (int) range.getLowerBound();
			upper = (int) range.getUpperBound();

			// This assignment is overwritten below; binomial itself returns zero for p outside
			// 0..1.
			if (p < 0 || p > 1) {
				binomialDistribution[i] = 0.0;
			}
		
			binomialDistribution[i] = binomial(lower, upper, n, p);
		}
		
		// if the child node is a continuous or integer interval node then we
		// have to check for discontinuity between bins and adjust the NPT
		// accordingly
		try {
			binomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, binomialDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
		
		return binomialDistribution;
	}
	
	public String toString() {
		return "Binomial(" + expressions[0] + "," + expressions[1] + ")";
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	public double[] setBounds(DataSet values) throws NPTGeneratorException {
		double lower = 0;
		double upper = 0;
		try {
			lower = 0;
			// Bounds are 0..n from the trials expression; a non-integer n is kept as given.
			upper = evaluateExpressionAsDouble(values, 0);
			
			bounds[0] = lower;
			bounds[1] = upper;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		
		return bounds;
	}
	
	public double[] getBounds() {
		return bounds;
	}
	
	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException { 
		double mean = 0;
		
		try {
			double n = (double) evaluateExpressionAsDouble(values, 0);
			double p = evaluateExpressionAsDouble(values, 1);
			
			// A p below 1e-38 is treated as invalid and returns NaN, not zero.
			if (p < 1e-38 || p > 1.0) {
				return Double.NaN;
			}
			if (n < 0.0) {
				return Double.NaN;
			}
			
			mean = n * p;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		
		return mean;
	}
	
	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException { 
		double variance = 0;
		
		try {
			double n = evaluateExpressionAsDouble(values, 0);
			double p = evaluateExpressionAsDouble(values, 1);
			
			if (p < 1e-38 || p > 1.0) {
				return Double.NaN;
			}
			if (n < 0.0) {
				return Double.NaN;
			}
			
			double mean = n * p;
			variance = mean * (1 - p);
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		
		return variance;
	}
	
	@Override
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		double n = values[0];
		double p = values[1];
		
		double mean = n * p;
		
		// Negative results from negative inputs are reported as zero instead of NaN.
		if (mean < 0.0) {
			return 0.0;
		}
		
		return mean;
	}
	
	@Override
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double n = values[0];
		double p = values[1];
		
		double mean = n * p;
		double variance = mean * (1 - p);
		
		if (variance < 0.0) {
			return 0.0;
		}
		
		return variance;
	}
	
}
