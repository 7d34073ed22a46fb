package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Negative binomial distribution over integer-valued states. Each state's range [lower, upper] is
 * turned into a CDF difference.
 */
public class NegativeBinomial extends Function {
	public static String displayName = "Negative Binomial";

	public static String[] parameterDisplayNames = {
	        "Number of Successes",
	        "Probability of Failure"};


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
	public static NegativeBinomial NegativeBinomial(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {
		//retrieve the function parameters from the list
		String n = (String) functionParams.get(0);
		// Parameters are read by position: index 0 is the number of successes and index 1 the
		// probability. Callers must supply at least two entries.
		String p = (String) functionParams.get(1);
		String[] expressions = {n,p};
		return new NegativeBinomial(extendedNode, parents, expressions);
	}

	/**
	 * Private constructor which adds the relevant parameters to the possible instantiation
	 * variables (in order to account for scenarios where the discretisations of the parents
	 * change)
	 * 
	 * @param extendedNode
	 * @param parents
	 * @param expressions
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	private NegativeBinomial(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);

		// Probabilities come straight from CDF differences per state, so no sampling is requested.
		setForceSampling(false);
	}

	/**
	 * Calculates the probabilities based on the sum of negative Bionomial functions and adds
	 * the results to the single-column NPT (singleColumnNPT)
	 * 
	 * @throws NPTGeneratorException
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		// Calculate the parameter value (a double, as it may be used for calculating probabilities)
		double n = evaluateExpressionAsDouble(values, 0);
		// The successes count is truncated toward zero, so 2.9 becomes 2 before it reaches the
		// distribution.
		int intN = (int)n;
		double p = evaluateExpressionAsDouble(values, 1);
		
    List extendedStates = extendedFunctionNode.getExtendedStates();
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = (ExtendedState) extendedStates.get(i);

			Range range = (Range) es.getRange();
			// Bounds are truncated to int. A state [0.5, 3.7] is therefore treated as the integers
			// 0 to 3.
			int lower = (int) range.getLowerBound();
			int upper = (int) range.getUpperBound();

			if (lower < 0)
				lower = 0;
			
			// The clamp above means a state straddling zero, such as [-2, 3], is scored as [0, 3].
			double probabilityForValues = negativeBinomial(lower, upper, intN, p);
			
			if ((lower <= 0)  && (upper<0))
				probabilityForValues = 0;

			// A state lying wholly below zero can hold no negative binomial mass. This already
			// covers the check just above.
			if (upper <0)
				probabilityForValues = 0;

			setPossibleMaxOrMinVaule(probabilityForValues);

			// The value is added with += rather than assigned, so repeated calls for several
			// parent values accumulate into the column.
			singleColumnNPT[i] += probabilityForValues;

		}
		//check for zero values in the diagonal, and replace with interpolated value
		checkDiscontinuityAndInterpolate();

	}

	/**
	 * Calculates the probability that occurs within a range
	 * 
	 * @param lower
	 * @param upper
	 * @param n
	 * @param p
	 * @return
	 */
	public static double negativeBinomial(int lower, int upper, int n, double p) {
	  // The helper checks are applied before the range tests below. The p < 0 and p > 1 returns
	  // therefore only take effect if those helpers let such values through.
	  n = MathsHelper.checkPositiveParameter(n);
		p = MathsHelper.checkProbabilityParameter(p);
		
		double upperProbability = 1.0;
		double lowerProbability = 0.0;

		//both bounds negative: no probability mass
		if (lower<0 && upper<0) return 0;
		
		//deal with negative input
		if (lower<0) lower = 0;
		if (upper<0) return 0;
		
		if (p < 0) return 0;
		if (p > 1) return 0;
		
		try {
			// If the library throws, the CDF at upper stays 1.0, so the state takes all mass above
			// lower.
			upperProbability = Probability.negativeBinomial(upper,n,p);
		} catch (ArithmeticException ae) {}

		try {
			if (lower > 0) {
				int tempLower = (int)lower;
				// P(lower <= X <= upper) = F(upper) - F(lower - 1). For example, [2, 4] gives F(4)
				// - F(1).
				tempLower--;
				lowerProbability = Probability.negativeBinomial(tempLower, n, p);
			}
		} catch (ArithmeticException ae) {
		}

		return upperProbability - lowerProbability;

	}

	/**
	 * Returns a probability distribution for the negative Binomial function based on the specified bounds
	 * 
	 * @param ranges
	 * @param n
	 * @param p
	 * @return
	 * @throws NPTGeneratorException
	 */
	public static double[] NegativeBinomial(List ranges, int n, double p) throws NPTGeneratorException {

		double[] negativebinomialDistribution = new double[ranges.size()];
		for (int i=0; i < negativebinomialDistribution.length; i++) {
			Range range = (Range) ranges.get(i);
			int lower = (int)range.getLowerBound();
			int upper = (int)range.getUpperBound();

			negativebinomialDistribution[i] = negativeBinomial(lower, upper, n, p);
			
			// A probability outside [0, 1] zeroes every state, whatever negativeBinomial returned.
			if (p < 0) negativebinomialDistribution[i] = 0;
			if (p > 1) negativebinomialDistribution[i] = 0;
		}
		
		try {
			negativebinomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, negativebinomialDistribution);
		} catch (NPTGeneratorException e) {
			// Any interpolation failure is rewrapped, so callers see a single exception type.
			throw new NPTGeneratorException(e);
		}
		
		return negativebinomialDistribution;

	}

  public String toString() {
		return displayName + "(" + expressions[0] + "," +
		expressions[1] + ")";
	}
	
	public String getDisplayName () {
		return displayName; 
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
}
